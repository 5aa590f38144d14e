package io.moderne.dx.config;

import java.time.Duration;
import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ArtifactSync {
    static final Duration DEFAULT_INTERVAL = Duration.ofMinutes(10);
    /**
     * Epoch day zero, the earliest date a null since falls back to.
     */
    static final LocalDate DEFAULT_SINCE = LocalDate.ofEpochDay(0);

    /**
     * The date to start syncing artifacts from.
     * Defaults to {@link #DEFAULT_SINCE}.
     */
    private LocalDate since;

    /**
     * The interval between syncs.
     * Defaults to {@link #DEFAULT_INTERVAL}.
     */
    private Long intervalSeconds;

    /**
     * A null interval means ten minutes; an intervalSeconds of 90 gives 1m30s.
     */
    public Duration interval() {
        return intervalSeconds == null ? DEFAULT_INTERVAL : Duration.ofSeconds(intervalSeconds);
    }

    public LocalDate since() {
        return since == null ? DEFAULT_SINCE : since;
    }
}
