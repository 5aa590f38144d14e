/*
 * Binds one page of an Artifactory AQL search response: the matched items plus the range metadata
 * that callers use to decide whether to request another page.
 */
package io.moderne.dx.artifacts.artifactory;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.Value;

import org.jfrog.artifactory.client.model.AqlItem;

@Value
@AllArgsConstructor
@NoArgsConstructor(force = true, access = AccessLevel.PRIVATE)
public class AqlSearchResultsPage {
    Range range;
    List<AqlItem> results;

    /**
     * Position data for the page; end_pos serves as the offset of the next query, and limit and
     * total decide whether one is sent.
     */
    @Value
    @AllArgsConstructor
    @NoArgsConstructor(force = true, access = AccessLevel.PRIVATE)
    public static class Range {
        @JsonProperty("start_pos")
        int startPos;

        @JsonProperty("end_pos")
        int endPos;

        int limit;
        int total;
    }
}
