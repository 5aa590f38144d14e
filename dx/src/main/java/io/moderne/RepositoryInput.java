package io.moderne;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Identifies a repository by origin, path and branch. It is the GraphQL input of the same name and
 * the JSON key of the stores, so equal inputs serialize alike.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class RepositoryInput {
    private String origin;
    private String path;
    private String branch;
}
