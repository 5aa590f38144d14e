/*
 * Checks that getAqlQuery places the configured filters and a modified-greater-than clause in one
 * items.find object, keeps the given time's offset as written, and includes name, repo, path and
 * modified for each item.
 */
package io.moderne.dx.config;

import java.time.ZonedDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class ArtifactoryConfigurationTest {
    @Test
    void aqlQueryFindsItemsOfTheFiltersModifiedAfterTheTime() {
        ArtifactoryConfiguration configuration = new ArtifactoryConfiguration();
        configuration.setAstQueryFilters(List.of("\"repo\":\"lst-local\"", "\"name\":{\"$match\":\"*-ast.jar\"}"));
        // The filters are joined with commas in list order, and the modified clause comes after
        // them.
        assertThat(configuration.getAqlQuery(ZonedDateTime.parse("2024-03-01T10:00:00+01:00")))
                .isEqualTo("items.find({\"repo\":\"lst-local\",\"name\":{\"$match\":\"*-ast.jar\"}," +
                           "\"modified\":{\"$gt\":\"2024-03-01T10:00:00+01:00\"}}).include(\"name\",\"repo\",\"path\",\"modified\")");
    }
}
