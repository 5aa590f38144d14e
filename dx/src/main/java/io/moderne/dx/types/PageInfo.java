/*
 * Holds two flags, one for a previous page and one for a next page, plus a start cursor and an end
 * cursor. It is a mutable value with equality and hashing over all four fields, built through
 * constructors, setters or the nested Builder.
 */
package io.moderne.dx.types;

import java.util.Objects;

@SuppressWarnings("unused")
public class PageInfo {
    /**
     * Both flags are boxed Booleans, so each can be null as well as true or false. A caller that
     * tests one with if or ! unboxes it and gets a NullPointerException when it is null.
     */
    private Boolean hasPreviousPage;
    private Boolean hasNextPage;
    private String startCursor;
    private String endCursor;

    public PageInfo() {
    }

    public PageInfo(Boolean hasPreviousPage, Boolean hasNextPage, String startCursor, String endCursor) {
        this.hasPreviousPage = hasPreviousPage;
        this.hasNextPage = hasNextPage;
        this.startCursor = startCursor;
        this.endCursor = endCursor;
    }

    public Boolean getHasPreviousPage() {
        return hasPreviousPage;
    }

    public void setHasPreviousPage(Boolean hasPreviousPage) {
        this.hasPreviousPage = hasPreviousPage;
    }

    public Boolean getHasNextPage() {
        return hasNextPage;
    }

    public void setHasNextPage(Boolean hasNextPage) {
        this.hasNextPage = hasNextPage;
    }

    public String getStartCursor() {
        return startCursor;
    }

    public void setStartCursor(String startCursor) {
        this.startCursor = startCursor;
    }

    public String getEndCursor() {
        return endCursor;
    }

    public void setEndCursor(String endCursor) {
        this.endCursor = endCursor;
    }

    @Override
    public String toString() {
        // A null flag prints as hasNextPage='null', which reads differently from
        // hasNextPage='false'.
        return """
                PageInfo{hasPreviousPage='%s',hasNextPage='%s',startCursor='%s',endCursor='%s'}\
                """
                .formatted(hasPreviousPage, hasNextPage, startCursor, endCursor);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PageInfo pageInfo = (PageInfo) o;
        // Objects.equals treats null as equal only to null, so a page with hasNextPage unset never
        // equals one where it is false.
        return
                Objects.equals(hasPreviousPage, pageInfo.hasPreviousPage) && Objects.equals(hasNextPage, pageInfo.hasNextPage) && Objects.equals(startCursor, pageInfo.startCursor) && Objects.equals(endCursor, pageInfo.endCursor);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares. Objects.hash gives each null field a
        // hash of 0 within the combined result.
        return Objects.hash(hasPreviousPage, hasNextPage, startCursor, endCursor);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private Boolean hasPreviousPage;

        private Boolean hasNextPage;

        private String startCursor;

        private String endCursor;

        /**
         * A Builder with nothing set yields a PageInfo whose four fields are all null, not false.
         */
        public PageInfo build() {
            PageInfo value = new PageInfo();
            value.hasPreviousPage = this.hasPreviousPage;
            value.hasNextPage = this.hasNextPage;
            value.startCursor = this.startCursor;
            value.endCursor = this.endCursor;
            return value;
        }

        public Builder hasPreviousPage(Boolean hasPreviousPage) {
            this.hasPreviousPage = hasPreviousPage;
            return this;
        }

        public Builder hasNextPage(Boolean hasNextPage) {
            this.hasNextPage = hasNextPage;
            return this;
        }

        public Builder startCursor(String startCursor) {
            this.startCursor = startCursor;
            return this;
        }

        public Builder endCursor(String endCursor) {
            this.endCursor = endCursor;
            return this;
        }
    }
}
