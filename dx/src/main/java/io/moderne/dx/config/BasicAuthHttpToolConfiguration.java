/*
 * Extends the HTTP tool settings with a username and a password.
 */
package io.moderne.dx.config;

public interface BasicAuthHttpToolConfiguration extends HttpToolConfiguration {
    String getUsername();

    String getPassword();
}
