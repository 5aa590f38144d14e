package io.moderne.dx.graphql;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.graphql.server.WebGraphQlHandler;
import org.springframework.graphql.server.webflux.GraphQlHttpHandler;
import org.springframework.http.codec.ServerCodecConfigurer;

/**
 * GraphQL answers are written with a plain JSON codec, so that a null field is sent as null
 * (as GraphQL requires) although the application's own ObjectMapper leaves nulls out.
 */
@Configuration
class GraphQlHttpConfiguration {
    @Bean
    GraphQlHttpHandler graphQlHttpHandler(WebGraphQlHandler webGraphQlHandler) {
        return new GraphQlHttpHandler(webGraphQlHandler, ServerCodecConfigurer.create());
    }
}
