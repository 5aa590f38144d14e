/*
 * Turns the configured repositories CSV into a map from organization name to
 * OrganizationWithRepositories. Each row's repository is built by the typed repository builder,
 * using whatever the artifact store finds for that repository. readOrganizationStructure reads the
 * whole file, skips the header, and creates each named organization the first time it appears.
 * buildRepository is the per-row step it calls, and it is public so it can also be called on its
 * own.
 */
package io.moderne.dx.organization;

import io.moderne.RepositoryInput;
import io.moderne.dx.artifacts.AstArtifactStore;
import io.moderne.dx.artifacts.TypedRepositoryBuilder;
import io.moderne.dx.config.DxConfiguration;
import io.moderne.dx.types.Repository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Reads the organizations from the repositories CSV (moderne.dx.organization.reposCsv). After a
 * header line, each line is {@code origin,path,branch,organization[,parent organization...]}: the
 * repository's own organization first, then each next column the parent of the one before. An
 * organization's id is its name.
 */
@Service
@RequiredArgsConstructor
public class OrganizationStructureService {
    private final DxConfiguration configuration;
    private final TypedRepositoryBuilder typedRepositoryBuilder;
    private final AstArtifactStore astArtifactStore;

    public Map<String, OrganizationWithRepositories> readOrganizationStructure() {
        List<String> lines;
        try {
            // Reads the whole file into memory at once; an I/O failure is rethrown as an
            // UncheckedIOException that names the path.
            lines = Files.readAllLines(configuration.getOrganization().getReposCsv());
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to read " + configuration.getOrganization().getReposCsv(), e);
        }
        Map<String, OrganizationWithRepositories> organizations = new LinkedHashMap<>();
        // Starts at index 1 to skip the header. Math.min keeps an empty file from failing, because
        // the range then becomes subList(0, 0), which is empty.
        for (String line : lines.subList(Math.min(1, lines.size()), lines.size())) {
            if (line.isBlank()) {
                continue;
            }
            // Plain split on commas, so a field that contains a comma becomes two columns;
            // String.split also drops trailing empty columns before the length check.
            String[] columns = line.split(",");
            if (columns.length < 4) {
                throw new IllegalArgumentException("Expected origin,path,branch and at least one organization in line: " + line);
            }
            Repository repository = buildRepository(new RepositoryInput(columns[0].trim(), columns[1].trim(), columns[2].trim()));
            for (int i = 3; i < columns.length; i++) {
                String name = columns[i].trim();
                // The parent is the next column, and the last column gets null. For example, with
                // r,p,main,team,dept,corp, team's parent is dept, dept's parent is corp, and corp
                // has none.
                String parentId = i + 1 < columns.length ? columns[i + 1].trim() : null;
                // computeIfAbsent keeps the first record made for a name, so a different parent
                // given for the same organization in a later row is ignored. The map's order
                // follows each name's first appearance in the file.
                OrganizationWithRepositories organization = organizations.computeIfAbsent(name,
                        id -> new OrganizationWithRepositories(id, id, null, parentId, new LinkedHashSet<>()));
                // Only the first organization column owns the repository; the parent organizations
                // are created but receive no repository from this row.
                if (i == 3) {
                    organization.repositories().add(repository);
                }
            }
        }
        return organizations;
    }

    /**
     * Types the repository by its SCM, with its synced build when there is one.
     */
    public Repository buildRepository(RepositoryInput input) {
        return typedRepositoryBuilder.buildRepository(input, astArtifactStore.find(input));
    }
}
