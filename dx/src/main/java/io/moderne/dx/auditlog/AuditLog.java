package io.moderne.dx.auditlog;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;

import java.time.OffsetDateTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.openrewrite.internal.MetricsHelper;
import org.openrewrite.internal.PropertyPlaceholderHelper;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * Service for rudimentary audit logging.
 */
@Service
public class AuditLog {

    /**
     * Completes empty right away, so the chain in auditWith moves straight on to the audited Mono.
     */
    private Mono<?> startAudit(String userId, String target, String action, AuditAction actionType, String description, AtomicLong auditKey) {
        return Mono.fromRunnable(() -> {
            // Intentionally empty
        });
    }

    /**
     * Audit each element of the provided Flux.
     *
     * @param userId      ID of the user performing the action
     * @param target      Target of the action
     * @param action      Action being performed
     * @param actionType  Type of action being performed
     * @param description A brief description of the action being performed.
     * @param auditables  The Flux being used by the user
     * @return Audited Flux
     */
    public <T> Flux<T> auditEach(String userId, String target, String action, AuditAction actionType, String description, Flux<T> auditables) {
        // Each element gets its own timer sample and tags. Inner Monos are subscribed eagerly, but
        // results come out in source order.
        return auditables.flatMapSequential(o -> auditMono(userId, target, action, actionType, description, Mono.just(o)));
    }

    /**
     * Audit the provided Mono.
     *
     * @param userId      ID of the user performing the action
     * @param target      Target of the action
     * @param action      Action being performed
     * @param actionType  Type of action being performed
     * @param description A brief description of the action being performed.
     * @param auditable   The Mono being used by the user
     * @return The audited Mono
     */
    public <T> Mono<T> auditMono(String userId, String target, String action, AuditAction actionType, String description, Mono<T> auditable) {
        // The LogArguments handed to the function are ignored here, so callers of this overload
        // cannot add arguments.
        return auditWith(userId, target, action, actionType, description, logArguments -> auditable);
    }

    /**
     * Audit the provided Mono.
     *
     * @param userId      ID of the user performing the action
     * @param target      Target of the action
     * @param action      Action being performed
     * @param actionType  Type of action being performed
     * @param description A brief description of the action being performed.
     * @param auditable   The Mono wrapper being used by the user
     * @return The audited Mono
     */
    public <T> Mono<T> auditWith(String userId, String target, String action, AuditAction actionType, String description, Function<LogArguments, Mono<T>> auditable) {
        // The sample starts when auditWith is called, not on subscribe. Any delay before
        // subscription is counted in the timing.
        Timer.Sample sample = Timer.start();
        // Each distinct user, target, type and action combination registers a separate timer in
        // the global registry.
        Timer.Builder builder = Timer.builder("user.action")
                .tag("user", userId)
                .tag("target", target)
                .tag("action.type", actionType.toString())
                .tag("action", action)
                .description(description);
        AtomicLong auditKey = new AtomicLong();
        LogArguments logArguments = new LogArguments();

        // auditable.apply runs now, at assembly; only the Mono it returns waits for startAudit.
        // doOnSuccess also fires with null when the source is empty. The sample is stopped on
        // completion or error, not on cancellation, and the timer is registered with whatever
        // outcome tags were set by then. subscribeOn moves the work off the caller's thread.
        return startAudit(userId, target, action, actionType, description, auditKey)
                .then(auditable.apply(logArguments))
                .doOnSuccess(o -> MetricsHelper.successTags(builder))
                .doOnError(e -> MetricsHelper.errorTags(builder, e))
                .switchIfEmpty(Mono.fromRunnable(() -> MetricsHelper.successTags(builder)))
                .doOnTerminate(() -> sample.stop(builder.register(Metrics.globalRegistry)))
                .subscribeOn(Schedulers.boundedElastic());
    }


    /**
     * Build a single audit event.
     *
     * @param userId      ID of the user performing the action
     * @param target      Target of the action
     * @param action      Action being performed
     * @param actionType  Type of action being performed
     * @param description A brief description of the action being performed.
     * @param outcome     The outcome of the action being performed.
     */
    public void logEvent(String userId, String target, String action, AuditAction actionType, String description, String outcome) {
        // The timestamp uses the system clock and default offset. The action "repo.sync" becomes
        // "REPO_SYNC"; toUpperCase follows the default locale.
        OffsetDateTime time = OffsetDateTime.now();
        AuditLogEvent event = new AuditLogEvent(
                userId,
                target,
                action.replace(".", "_").toUpperCase(),
                actionType,
                description,
                time,
                outcome
        );
    }

    /**
     * Every instance starts with "stack" set to "dx", which addArgument may overwrite.
     * ConcurrentHashMap rejects null names and values with NullPointerException.
     */
    static public final class LogSupport {
        private final Map<String, String> arguments = new ConcurrentHashMap<>();

        private LogSupport() {
            arguments.put("stack", "dx");
        }

        /**
         * Add an argument to the arguments in the description or measure.
         *
         * @param argument The name of the argument.
         * @param value    The value of the argument.
         */
        public void addArgument(String argument, String value) {
            this.arguments.put(argument, value);
        }

        /**
         * Replaces "${name}" with the matching argument, so "Synced ${repo}" with repo=a gives
         * "Synced a". There is no default-value separator.
         */
        private String populateDescription(String baseDescription) {
            return new PropertyPlaceholderHelper("${", "}", null)
                    .replacePlaceholders(baseDescription, arguments::get);
        }
    }

    /**
     * Starts with "stack" set to "dx". A null argument or value throws NullPointerException, since
     * ConcurrentHashMap allows neither.
     */
    static public final class LogArguments {
        private final Map<String, String> arguments = new ConcurrentHashMap<>();

        private LogArguments() {
            arguments.put("stack", "dx");
        }

        /**
         * Add an argument to the arguments in the description or measure.
         *
         * @param argument The name of the argument.
         * @param value    The value of the argument.
         */
        public void addArgument(String argument, String value) {
            this.arguments.put(argument, value);
        }

        /**
         * "${name}" placeholders are filled from arguments; with no separator, "${a:b}" is looked
         * up as the name "a:b".
         */
        private String populateDescription(String baseDescription) {
            return new PropertyPlaceholderHelper("${", "}", null)
                    .replacePlaceholders(baseDescription, arguments::get);
        }
    }
}
