/*
 * Immutable holder of the skipSsl flag, which RecipeResolver passes on to its HTTP sender.
 */
package io.moderne.dx;

import lombok.Value;

@Value
public class SslSkipOptions {
    boolean skipSsl;
}
