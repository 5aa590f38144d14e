/*
 * Reports one recipe deployment: an id, its RecipeDeploymentState, an optional message about that
 * state, and the RecipeArtifact deployed. All four fields are mutable and may be null. equals,
 * hashCode and toString delegate to the artifact's own methods, so two results match only when
 * their artifacts match field by field.
 */
package io.moderne.dx.types;

import java.util.Objects;

@SuppressWarnings("unused")
public class RecipeDeploymentResult {
    private String id;
    private RecipeDeploymentState state;
    /**
     * Free text beside state; nothing here ties its presence to any particular state, and it is
     * null unless set.
     */
    private String stateMessage;
    private RecipeArtifact artifact;

    public RecipeDeploymentResult() {
    }

    public RecipeDeploymentResult(String id, RecipeDeploymentState state, String stateMessage, RecipeArtifact artifact) {
        this.id = id;
        this.state = state;
        this.stateMessage = stateMessage;
        this.artifact = artifact;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public RecipeDeploymentState getState() {
        return state;
    }

    public void setState(RecipeDeploymentState state) {
        this.state = state;
    }

    public String getStateMessage() {
        return stateMessage;
    }

    public void setStateMessage(String stateMessage) {
        this.stateMessage = stateMessage;
    }

    public RecipeArtifact getArtifact() {
        return artifact;
    }

    public void setArtifact(RecipeArtifact artifact) {
        this.artifact = artifact;
    }

    @Override
    public String toString() {
        // The nested artifact prints its full RecipeArtifact{...} form inside the quotes, and a
        // null state or artifact prints as null.
        return """
                RecipeDeploymentResult{id='%s',state='%s',stateMessage='%s',artifact='%s'}\
                """
                .formatted(id, state, stateMessage, artifact);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RecipeDeploymentResult recipeDeploymentResult = (RecipeDeploymentResult) o;
        // state is an enum, so Objects.equals reduces to identity. The artifact comparison runs
        // RecipeArtifact.equals over all six of its fields.
        return
                Objects.equals(id, recipeDeploymentResult.id) && Objects.equals(state, recipeDeploymentResult.state) && Objects.equals(stateMessage, recipeDeploymentResult.stateMessage) && Objects.equals(artifact, recipeDeploymentResult.artifact);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, state, stateMessage, artifact);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private String id;

        private RecipeDeploymentState state;

        private String stateMessage;

        private RecipeArtifact artifact;

        /**
         * Copies the artifact reference, so a result built here shares its artifact with the
         * builder and with any other result built from it.
         */
        public RecipeDeploymentResult build() {
            RecipeDeploymentResult value = new RecipeDeploymentResult();
            value.id = this.id;
            value.state = this.state;
            value.stateMessage = this.stateMessage;
            value.artifact = this.artifact;
            return value;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder state(RecipeDeploymentState state) {
            this.state = state;
            return this;
        }

        public Builder stateMessage(String stateMessage) {
            this.stateMessage = stateMessage;
            return this;
        }

        public Builder artifact(RecipeArtifact artifact) {
            this.artifact = artifact;
            return this;
        }
    }
}
