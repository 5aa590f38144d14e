/*
 * Converts between java.time.Duration values and the ISO-8601 strings GraphQL carries for the
 * Duration scalar. serialize turns a resolver's Duration into text on the way out, while
 * parseValue reads a String variable and parseLiteral reads a string literal in the query, both
 * through Duration.parse. Any other input type, and any string Duration.parse rejects, fails with
 * the matching graphql-java coercing exception.
 */
package io.moderne.dx.graphql;

import com.netflix.graphql.dgs.DgsScalar;

import graphql.GraphQLContext;
import graphql.execution.CoercedVariables;
import graphql.language.StringValue;
import graphql.language.Value;
import graphql.schema.Coercing;
import graphql.schema.CoercingParseLiteralException;
import graphql.schema.CoercingParseValueException;
import graphql.schema.CoercingSerializeException;

import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * The schema's Duration scalar: a {@link Duration} written as an ISO-8601 string, such as "PT5M".
 */
@DgsScalar(name = "Duration")
public class DurationScalar implements Coercing<Duration, String> {

    @Override
    public @Nullable String serialize(Object dataFetcherResult, GraphQLContext graphQLContext, Locale locale) {
        // Duration.toString gives the ISO form, so 90 seconds is sent as "PT1M30S".
        if (dataFetcherResult instanceof Duration duration) {
            return duration.toString();
        }
        // A null result also lands here, because instanceof is false for null.
        throw new CoercingSerializeException("Not a Duration: " + dataFetcherResult);
    }

    @Override
    public @Nullable Duration parseValue(Object input, GraphQLContext graphQLContext, Locale locale) {
        if (input instanceof String s) {
            try {
                return Duration.parse(s);
            } catch (DateTimeParseException e) {
                // The parse failure stays attached as the cause of the coercing error.
                throw new CoercingParseValueException("Not an ISO-8601 duration: " + s, e);
            }
        }
        throw new CoercingParseValueException("Expected a String for a Duration, not: " + input);
    }

    @Override
    public @Nullable Duration parseLiteral(Value<?> input, CoercedVariables variables, GraphQLContext graphQLContext, Locale locale) {
        // Only a quoted string literal is accepted; an integer or object literal falls through to
        // the error below.
        if (input instanceof StringValue stringValue) {
            try {
                return Duration.parse(stringValue.getValue());
            } catch (DateTimeParseException e) {
                throw new CoercingParseLiteralException("Not an ISO-8601 duration: " + stringValue.getValue(), e);
            }
        }
        throw new CoercingParseLiteralException("Expected a StringValue for a Duration, not: " + input);
    }
}
