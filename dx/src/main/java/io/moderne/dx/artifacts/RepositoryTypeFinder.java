package io.moderne.dx.artifacts;

import io.moderne.RepositoryInput;

import lombok.RequiredArgsConstructor;

import org.openrewrite.GitRemote;
import org.springframework.stereotype.Component;

/**
 * Tells which SCM serves a repository, from its origin and the configured SCM servers.
 */
@Component
@RequiredArgsConstructor
public class RepositoryTypeFinder {
    private final GitRemote.Parser gitRemoteParser;

    public GitRemote.Service findService(RepositoryInput input) {
        return gitRemoteParser.findRemoteServer(input.getOrigin()).getService();
    }
}
