/*
 * Declares a Bean Validation constraint whose Validator checks that the URL of an
 * HttpToolConfiguration answers over HTTP. The validator opens a connection with bounded timeouts
 * and treats any response as success. On failure it replaces the default message with one that
 * names the URL and the error.
 */
package io.moderne.dx.validators.connectivity;

import io.moderne.dx.config.HttpToolConfiguration;

import jakarta.validation.Constraint;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.Payload;

import java.io.IOException;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.net.HttpURLConnection;

/**
 * The configured URL must answer an HTTP request, unless the configuration sets
 * skipValidateConnectivity.
 */
@Documented
@Constraint(validatedBy = CanConnect.Validator.class)
@Target({ElementType.TYPE_USE, ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface CanConnect {
    String message() default "Unable to connect to the configured URL. Set skipValidateConnectivity to skip this check.";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    class Validator implements ConstraintValidator<CanConnect, HttpToolConfiguration> {
        @Override
        public boolean isValid(HttpToolConfiguration configuration, ConstraintValidatorContext context) {
            // A null configuration passes, leaving null checks to other constraints. The skip flag
            // avoids any network call.
            if (configuration == null || configuration.isSkipValidateConnectivity()) {
                return true;
            }
            try {
                // If the URL's scheme does not give an HttpURLConnection, as with file:, this cast
                // throws ClassCastException, and the RuntimeException branch reports it as a
                // failed connection.
                HttpURLConnection connection = (HttpURLConnection) configuration.getUrl().openConnection();
                // Both timeouts are 10,000 ms, so a silent host can take about ten seconds to
                // connect plus up to ten more waiting for a reply.
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(10_000);
                // Any HTTP answer, even an error status, shows that the server is reachable.
                connection.getResponseCode();
                connection.disconnect();
                return true;
            } catch (IOException | RuntimeException e) {
                // Suppresses the annotation's fixed message so that only the detailed one below,
                // which includes the exception message, is reported.
                context.disableDefaultConstraintViolation();
                context.buildConstraintViolationWithTemplate("Unable to connect to " + configuration.getUrl() + ": " + e.getMessage() +
                                                             ". Set skipValidateConnectivity to skip this check.")
                        .addConstraintViolation();
                return false;
            }
        }
    }
}
