/*
 * Checks that a recipe artifact's snapshot time is read from the timestamp in a dated snapshot
 * version, and is null for a release that has no dated version.
 */
package io.moderne.dx.recipe;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import org.junit.jupiter.api.Test;
import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;

import static org.assertj.core.api.Assertions.assertThat;

class RecipeConverterTest {
    @Test
    void snapshotTimeIsTheTimestampOfTheDatedSnapshotVersion() {
        // 20240102.030405 in the dated version reads as yyyyMMdd.HHmmss, giving
        // 2024-01-02T03:04:05 in UTC.
        assertThat(RecipeConverter.toRecipeArtifact(new ResolvedGroupArtifactVersion("http://localhost",
                "com.example", "text-recipes", "1.0-beta-SNAPSHOT", "1.0-beta-20240102.030405-7")).getSnapshotTime())
                .isEqualTo(OffsetDateTime.of(2024, 1, 2, 3, 4, 5, 0, ZoneOffset.UTC));
        assertThat(RecipeConverter.toRecipeArtifact(new ResolvedGroupArtifactVersion("http://localhost",
                "com.example", "text-recipes", "1.0.0", null)).getSnapshotTime()).isNull();
    }
}
