/*
 * Builds a Maven repository layout on disk for the one artifact com.example:text-recipes:1.0.0: a
 * POM, and a jar whose only entry, META-INF/rewrite/text.yml, holds the RECIPES YAML. It then
 * serves the folder over HTTP with RepositoryServer. All of this happens in the constructor, so
 * the repository is already serving when it returns. url gives the address to configure as a Maven
 * repository, and close stops the server.
 */
package io.moderne.dx;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import stubs.RepositoryServer;

/**
 * A Maven repository in a temporary folder, served by the stand-in repository server, that holds
 * one recipe jar, com.example:text-recipes:1.0.0, with declarative recipes built on recipes of
 * rewrite-core.
 */
public class RecipeRepository implements AutoCloseable {
    /**
     * Four YAML documents separated by "---": three recipes and one category. FindTodoAndReplace
     * lists ReplaceHello, which makes a tree of four recipes. The category's packageName becomes
     * the category id and its name the display name that the tests assert.
     */
    static final String RECIPES = """
            ---
            type: specs.openrewrite.org/v1beta/recipe
            name: com.example.recipes.text.ReplaceHello
            displayName: Replace hello
            description: Replaces the whole text with a greeting.
            recipeList:
              - org.openrewrite.text.ChangeText:
                  toText: Hello
            ---
            type: specs.openrewrite.org/v1beta/recipe
            name: com.example.recipes.text.FindTodoAndReplace
            displayName: Find todo and replace
            description: Marks TODO, then replaces the text.
            recipeList:
              - org.openrewrite.text.Find:
                  find: TODO
              - com.example.recipes.text.ReplaceHello
            ---
            type: specs.openrewrite.org/v1beta/recipe
            name: com.example.recipes.text.Zap
            displayName: Zap find
            description: Finds zap and zip.
            recipeList:
              - org.openrewrite.text.Find:
                  find: zap
              - org.openrewrite.text.Find:
                  find: zip
            ---
            type: specs.openrewrite.org/v1beta/category
            name: Example texts
            packageName: com.example.recipes.text
            description: Text recipes of the example.
            """;

    private final HttpServer server;

    public RecipeRepository(Path folder) {
        try {
            // The Maven path puts the groupId with its dots turned into slashes, then the
            // artifactId, then the version.
            Path version = Files.createDirectories(folder.resolve("com/example/text-recipes/1.0.0"));
            Files.writeString(version.resolve("text-recipes-1.0.0.pom"), """
                    <project xmlns="http://maven.apache.org/POM/4.0.0">
                        <modelVersion>4.0.0</modelVersion>
                        <groupId>com.example</groupId>
                        <artifactId>text-recipes</artifactId>
                        <version>1.0.0</version>
                    </project>
                    """);
            // try-with-resources closes the jar, which writes its central directory, before the
            // server starts serving the file.
            try (OutputStream out = Files.newOutputStream(version.resolve("text-recipes-1.0.0.jar"));
                 JarOutputStream jar = new JarOutputStream(out)) {
                jar.putNextEntry(new ZipEntry("META-INF/rewrite/text.yml"));
                jar.write(RECIPES.getBytes(StandardCharsets.UTF_8));
            }
            // url reads the port the server is actually bound to, rather than the 0 passed here.
            server = RepositoryServer.start(folder, 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        // HttpServer.stop(0) stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }
}
