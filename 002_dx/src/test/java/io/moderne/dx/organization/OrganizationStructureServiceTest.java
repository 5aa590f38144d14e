/*
 * Tests how OrganizationStructureService reads organizations from a repositories CSV file. The
 * service is built with a mocked DxConfiguration that returns only an organization configuration
 * naming the file, and with a mocked AstArtifactStore. Each row gives origin, path and branch,
 * then one or more organization columns. The repository goes to the first organization, each
 * further column is the parent of the one before it, and a row without an organization is refused.
 */
package io.moderne.dx.organization;

import io.moderne.dx.artifacts.AstArtifactStore;
import io.moderne.dx.artifacts.TypedRepositoryBuilder;
import io.moderne.dx.config.DxConfiguration;
import io.moderne.dx.config.OrganizationConfiguration;
import io.moderne.dx.types.GitLabRepository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class OrganizationStructureServiceTest {

    private static OrganizationStructureService service(Path csv) {
        OrganizationConfiguration organization = new OrganizationConfiguration();
        organization.setReposCsv(csv);
        // Only getOrganization is stubbed; Mockito answers null for the other object getters.
        DxConfiguration configuration = mock(DxConfiguration.class);
        when(configuration.getOrganization()).thenReturn(organization);
        return new OrganizationStructureService(configuration, new TypedRepositoryBuilder(configuration), mock(AstArtifactStore.class));
    }

    @Test
    void eachColumnAfterTheRepositoryIsTheParentOfTheOneBefore(@TempDir Path folder) throws Exception {
        // The header names one organization column, but rows carry more. The blank line between
        // the rows does not stop the read.
        Path csv = Files.writeString(folder.resolve("repos.csv"), """
                origin,path,branch,organization
                gitlab.com,team/app,main,Team,Division,Company

                gitlab.com,team/lib,dev,Division,Company
                """);
        // Row one gives Team under Division under Company, with team/app in Team. Row two gives
        // Division under Company, with team/lib@dev in Division. Company therefore has no parent
        // and no repository.
        Map<String, OrganizationWithRepositories> organizations = service(csv).readOrganizationStructure();
        assertThat(organizations.get("Team").parentId()).isEqualTo("Division");
        assertThat(organizations.get("Division").parentId()).isEqualTo("Company");
        assertThat(organizations.get("Company").parentId()).isNull();
        // The gitlab.com origin makes TypedRepositoryBuilder produce a GitLabRepository.
        assertThat(organizations.get("Team").repositories()).singleElement().isInstanceOf(GitLabRepository.class);
        assertThat(organizations.get("Division").repositories()).extracting(r -> r.getPath() + "@" + r.getBranch()).containsExactly("team/lib@dev");
        assertThat(organizations.get("Company").repositories()).isEmpty();
    }

    @Test
    void aLineWithoutAnOrganizationIsRefused(@TempDir Path folder) throws Exception {
        // The row ends after the branch column, so it names no organization.
        Path csv = Files.writeString(folder.resolve("repos.csv"), "origin,path,branch,organization\ngitlab.com,team/app,main\n");
        assertThatThrownBy(() -> service(csv).readOrganizationStructure())
                .hasMessageContaining("at least one organization");
    }
}
