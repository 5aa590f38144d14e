/*
 * Wraps a single int count of repositories, with a constructor, a setter, a Builder and
 * value-based equals and hashCode.
 */
package io.moderne.dx.types;

import java.util.Objects;

public class Statistics {

    /**
     * A primitive int, so an unset count and a true zero both read 0.
     */
    private int repositories;

    public Statistics() {}

    public Statistics(int repositories) {
        this.repositories = repositories;
    }

    public int getRepositories() {
        return repositories;
    }

    public void setRepositories(int repositories) {
        this.repositories = repositories;
    }

    @Override
    public String toString() {
        // The number is printed inside quotes, for example Statistics{repositories='3'}.
        return "Statistics{" +
                "repositories='" + repositories + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Statistics statistics = (Statistics) o;
        // Plain int comparison, so two instances are equal exactly when their counts match.
        return repositories == statistics.repositories;
    }

    @Override
    public int hashCode() {
        // Objects.hash over one int gives 31 + value; a count of 5 hashes to 36.
        return Objects.hash(repositories);
    }

    public static Builder newBuilder() {
        return new Builder();
    }


    public static class Builder {

        private int repositories;

        /**
         * Each call returns a new instance, so changing the builder afterward does not affect one
         * already built.
         */
        public Statistics build() {
            Statistics statistics = new Statistics();
            statistics.repositories = repositories;
            return statistics;
        }

        public Builder repositories(int repositories) {
            this.repositories = repositories;
            return this;
        }
    }

}
