package io.moderne.metrics;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;

import java.util.function.Function;

import org.openrewrite.internal.MetricsHelper;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Times a reactive pipeline: the sample is stopped when the publisher completes or fails, tagged
 * with the outcome, and registered in the global registry.
 */
public final class ReactorMetrics {

    private ReactorMetrics() {
    }

    public static <T> Function<Mono<T>, Mono<T>> recordMonoMetrics(Timer.Sample sample, Timer.Builder timer) {
        return mono -> mono
                .doOnSuccess(t -> sample.stop(MetricsHelper.successTags(timer).register(Metrics.globalRegistry)))
                .doOnError(e -> sample.stop(MetricsHelper.errorTags(timer, e).register(Metrics.globalRegistry)));
    }

    public static <T> Function<Flux<T>, Flux<T>> recordFluxMetrics(Timer.Sample sample, Timer.Builder timer) {
        return flux -> flux
                .doOnComplete(() -> sample.stop(MetricsHelper.successTags(timer).register(Metrics.globalRegistry)))
                .doOnError(e -> sample.stop(MetricsHelper.errorTags(timer, e).register(Metrics.globalRegistry)));
    }
}
