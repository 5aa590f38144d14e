/*
 * Holds an organization's settings: whether repositories come from a CSV file or a URL, how often
 * to sync, and which commit options are offered, with defaults for unset values.
 */
package io.moderne.dx.config;

import io.moderne.dx.types.CommitOption;

import jakarta.validation.constraints.AssertTrue;

import java.net.URL;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.openrewrite.internal.lang.Nullable;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class OrganizationConfiguration {
    static Duration DEFAULT_SYNC_INTERVAL = Duration.ofMinutes(10);

    @Nullable
    private URL url;

    @Nullable
    private Long syncIntervalSeconds;

    private List<CommitOption> defaultCommitOptions;

    private boolean skipSsl;

    @Nullable
    private Path reposCsv;

    public List<CommitOption> getDefaultCommitOptions() {
        // A null list falls back to all five commit options, while an explicitly empty list is
        // returned as is.
        if (defaultCommitOptions == null ) {
            return List.of(CommitOption.Direct, CommitOption.Branch, CommitOption.Fork, CommitOption.PullRequest, CommitOption.ForkAndPullRequest);
        }
        return defaultCommitOptions;
    }

    public Duration syncIntervalDuration() {
        // Unset means ten minutes; 90 seconds gives 1m30s.
        if (this.syncIntervalSeconds == null) {
            return DEFAULT_SYNC_INTERVAL;
        }
        return Duration.ofSeconds(syncIntervalSeconds);
    }

    @AssertTrue(message = "Either reposCsv or url must be set exclusively.")
    public boolean isSingleSourceAvailable() {
        // Passes only when exactly one is set, so both null or both present fail.
        return (reposCsv == null) != (url == null);
    }
}
