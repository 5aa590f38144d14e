/*
 * Holds the id and name of one category on a breadcrumb path, with value equality over both
 * fields. Either field may be null. The Builder copies its two values into a new instance on each
 * build.
 */
package io.moderne.dx.types;

import java.util.Objects;

@SuppressWarnings("unused")
public class RecipeCategoryBreadcrumb {
    private String id;
    private String name;

    public RecipeCategoryBreadcrumb() {
    }

    public RecipeCategoryBreadcrumb(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return """
                RecipeCategoryBreadcrumb{id='%s',name='%s'}\
                """
                .formatted(id, name);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RecipeCategoryBreadcrumb recipeCategoryBreadcrumb = (RecipeCategoryBreadcrumb) o;
        // Two nulls count as equal, so empty breadcrumbs compare equal. Order inside a breadcrumb
        // list matters because RecipeCategory compares those lists with List.equals.
        return
                Objects.equals(id, recipeCategoryBreadcrumb.id) && Objects.equals(name, recipeCategoryBreadcrumb.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private String id;

        private String name;

        /**
         * Each call returns a fresh instance, so reusing the builder after a build leaves earlier
         * results unchanged.
         */
        public RecipeCategoryBreadcrumb build() {
            RecipeCategoryBreadcrumb value = new RecipeCategoryBreadcrumb();
            value.id = this.id;
            value.name = this.name;
            return value;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }
    }
}
