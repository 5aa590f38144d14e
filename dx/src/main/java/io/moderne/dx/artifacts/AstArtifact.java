/*
 * Names one LST artifact: its source URI, coordinates there and last-modified time.
 */
package io.moderne.dx.artifacts;

import java.net.URI;

public record AstArtifact(URI uri, String coordinates, long lastModified) {
}
