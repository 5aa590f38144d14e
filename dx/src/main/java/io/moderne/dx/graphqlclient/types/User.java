/*
 * Wraps a single email value as mutable plain data, with a getter, setter, a Builder, and equals,
 * hashCode and toString based on that email.
 */
package io.moderne.dx.graphqlclient.types;

import java.util.Objects;

/**
 * The user whose organizations are asked for; sent as a query variable.
 */
public class User {
    private String email;

    public User() {
    }

    public User(String email) {
        this.email = email;
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("User{");
        builder.append("email='").append(email).append("'");
        return builder.append("}").toString();
    }

    /**
     * Two users are equal exactly when their emails are equal under String.equals, which is
     * case-sensitive, so emails differing only in letter case give different users.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        User user = (User) o;
        return Objects.equals(this.email, user.email);
    }

    @Override
    public int hashCode() {
        return Objects.hash(email);
    }

    public static Builder newBuilder() {
        return new Builder();
    }
    public static class Builder {
        private String email;

        /**
         * Returns a new User on each call; an email that was never set stays null.
         */
        public User build() {
            User user = new User();
            user.email = email;
            return user;
        }

        public Builder email(String email) {
            this.email = email;
            return this;
        }
    }
}
