/*
 * Holds the names of a query schema's types, fields and field arguments as string constants, so
 * other code can refer to them without typing literals. Each schema type gets two static nested
 * holder classes with identical values. The camel-case holder (e.g. RecipeKeys) has typeName plus
 * one lower-camel field per schema field. The upper-case holder (e.g. RECIPE) has TYPE_NAME plus
 * capitalized fields. Fields that take arguments get one more nested holder inside each of the
 * pair, and there is no state or behaviour beyond the literals, so no call order applies.
 */
package io.moderne.dx;

/**
 * The outer class only groups holders. Every constant in it is a public static final String set
 * from a literal, so the Java compiler inlines its value into each class that reads it. Changing a
 * value therefore takes a recompile of every user, or their bytecode keeps the old string.
 */
public class DgsConstants {
    /**
     * Same text as QueryKeys.typeName and QUERY.TYPE_NAME, but held as a separate literal, so
     * renaming the root query type means editing all three.
     */
    public static final String QUERY_TYPE = "Query";
    /**
     * Same text as MutationKeys.typeName and MUTATION.TYPE_NAME. Nothing links the three literals,
     * so they have to be changed together.
     */
    public static final String MUTATION_TYPE = "Mutation";

    /**
     * Its first four field names (groupId, artifactId, version, datedSnapshotVersion) come back as
     * the loadRecipes arguments in MutationKeys.LoadRecipesInputKeys. repositoryUrl and
     * snapshotTime have no matching argument.
     */
    public static class RecipeArtifactKeys {
        public static final String typeName = "RecipeArtifact";
        public static final String groupId = "groupId";
        public static final String artifactId = "artifactId";
        public static final String version = "version";
        public static final String datedSnapshotVersion = "datedSnapshotVersion";
        public static final String repositoryUrl = "repositoryUrl";
        public static final String snapshotTime = "snapshotTime";
    }

    /**
     * TYPE_NAME here is "RecipeArtifact" with a capital R. That differs from
     * RECIPE.RecipeArtifact, which is the field name "recipeArtifact", so type lookups and field
     * lookups must take their constant from the right holder.
     */
    public static class RECIPEARTIFACT {
        public static final String TYPE_NAME = "RecipeArtifact";
        public static final String GroupId = "groupId";
        public static final String ArtifactId = "artifactId";
        public static final String Version = "version";
        public static final String DatedSnapshotVersion = "datedSnapshotVersion";
        public static final String RepositoryUrl = "repositoryUrl";
        public static final String SnapshotTime = "snapshotTime";
    }

    /**
     * The field names dataTables, options, maintainers and contributors read like the DataTable,
     * Option, Maintainer and Contributor holders below, but nothing in this class ties a field to
     * a type. Fourteen constants in all: typeName plus thirteen fields.
     */
    public static class RecipeKeys {
        public static final String typeName = "Recipe";
        public static final String id = "id";
        public static final String name = "name";
        public static final String description = "description";
        public static final String yaml = "yaml";
        public static final String tags = "tags";
        public static final String dataTables = "dataTables";
        public static final String options = "options";
        public static final String recipeList = "recipeList";
        public static final String totalRecipes = "totalRecipes";
        public static final String recipeArtifact = "recipeArtifact";
        public static final String timeSavings = "timeSavings";
        public static final String maintainers = "maintainers";
        public static final String contributors = "contributors";
    }

    /**
     * A worked case of field versus type: RECIPE.RecipeArtifact is "recipeArtifact" while
     * RECIPEARTIFACT.TYPE_NAME is "RecipeArtifact". Only the first letter's case tells them apart,
     * so a swap still compiles and only fails where the string is matched.
     */
    public static class RECIPE {
        public static final String TYPE_NAME = "Recipe";
        public static final String Id = "id";
        public static final String Name = "name";
        public static final String Description = "description";
        public static final String Yaml = "yaml";
        public static final String Tags = "tags";
        public static final String DataTables = "dataTables";
        public static final String Options = "options";
        public static final String RecipeList = "recipeList";
        public static final String TotalRecipes = "totalRecipes";
        public static final String RecipeArtifact = "recipeArtifact";
        public static final String TimeSavings = "timeSavings";
        public static final String Maintainers = "maintainers";
        public static final String Contributors = "contributors";
    }

    /**
     * Only two fields, name and logo. Code that reads more than these from a maintainer has no
     * constant here to use.
     */
    public static class MaintainerKeys {
        public static final String typeName = "Maintainer";
        public static final String name = "name";
        public static final String logo = "logo";
    }

    /**
     * Upper-case form of MaintainerKeys. Name and Logo hold the same "name" and "logo" strings as
     * the camel-case fields.
     */
    public static class MAINTAINER {
        public static final String TYPE_NAME = "Maintainer";
        public static final String Name = "name";
        public static final String Logo = "logo";
    }

    /**
     * lineCount is the only field here not also found on Maintainer. The shared name field is the
     * same "name" string in both, so a lookup by that string alone can't tell the two types apart.
     */
    public static class ContributorKeys {
        public static final String typeName = "Contributor";
        public static final String name = "name";
        public static final String email = "email";
        public static final String lineCount = "lineCount";
    }

    /**
     * LineCount is "lineCount" in lower camel. The capital letter belongs only to the Java
     * identifier, not to the value.
     */
    public static class CONTRIBUTOR {
        public static final String TYPE_NAME = "Contributor";
        public static final String Name = "name";
        public static final String Email = "email";
        public static final String LineCount = "lineCount";
    }

    /**
     * Shares name, displayName and description with ColumnKeys below, and adds columns. Each
     * shared string is one value, e.g. "displayName", whichever holder it is read from.
     */
    public static class DataTableKeys {
        public static final String typeName = "DataTable";
        public static final String name = "name";
        public static final String displayName = "displayName";
        public static final String description = "description";
        public static final String columns = "columns";
    }

    /**
     * Columns is the only DataTable field absent from COLUMN, which instead has Type.
     */
    public static class DATATABLE {
        public static final String TYPE_NAME = "DataTable";
        public static final String Name = "name";
        public static final String DisplayName = "displayName";
        public static final String Description = "description";
        public static final String Columns = "columns";
    }

    /**
     * The type field is the plain string "type". It is unrelated to typeName, which holds
     * "Column"; mixing the two resolves the type's own name where a field was meant.
     */
    public static class ColumnKeys {
        public static final String typeName = "Column";
        public static final String name = "name";
        public static final String displayName = "displayName";
        public static final String description = "description";
        public static final String type = "type";
    }

    /**
     * COLUMN.Type ("type") and COLUMN.TYPE_NAME ("Column") differ only by suffix in Java, yet
     * carry different kinds of name: one a field, one a type.
     */
    public static class COLUMN {
        public static final String TYPE_NAME = "Column";
        public static final String Name = "name";
        public static final String DisplayName = "displayName";
        public static final String Description = "description";
        public static final String Type = "type";
    }

    /**
     * Eight field names, the most of the small descriptor types here. example and value are
     * separate fields with separate strings, and required and valid are separate as well.
     */
    public static class OptionKeys {
        public static final String typeName = "Option";
        public static final String name = "name";
        public static final String type = "type";
        public static final String displayName = "displayName";
        public static final String description = "description";
        public static final String example = "example";
        public static final String valid = "valid";
        public static final String required = "required";
        public static final String value = "value";
    }

    /**
     * As with COLUMN, Type is the field name "type", not the type name, which is TYPE_NAME
     * ("Option").
     */
    public static class OPTION {
        public static final String TYPE_NAME = "Option";
        public static final String Name = "name";
        public static final String Type = "type";
        public static final String DisplayName = "displayName";
        public static final String Description = "description";
        public static final String Example = "example";
        public static final String Valid = "valid";
        public static final String Required = "required";
        public static final String Value = "value";
    }

    /**
     * Shares the three names edges, pageInfo and count with every other *ConnectionKeys holder
     * below (Repository, Organization, RepositoryBuild, AstArtifact). Each holder has its own
     * literals, so renaming a paging field means editing all five pairs.
     */
    public static class RecipeConnectionKeys {
        public static final String typeName = "RecipeConnection";
        public static final String edges = "edges";
        public static final String pageInfo = "pageInfo";
        public static final String count = "count";
    }

    /**
     * Upper-case form of the recipe connection. Edges, PageInfo and Count have the same values as
     * in REPOSITORYCONNECTION and the other connection holders.
     */
    public static class RECIPECONNECTION {
        public static final String TYPE_NAME = "RecipeConnection";
        public static final String Edges = "edges";
        public static final String PageInfo = "pageInfo";
        public static final String Count = "count";
    }

    /**
     * node and cursor make up every *EdgeKeys holder here. The node field name is the same for
     * recipe, repository, organization, build and AST edges.
     */
    public static class RecipeEdgeKeys {
        public static final String typeName = "RecipeEdge";
        public static final String node = "node";
        public static final String cursor = "cursor";
    }

    /**
     * Node and Cursor here are the same strings as in REPOSITORYEDGE, ORGANIZATIONEDGE,
     * REPOSITORYBUILDEDGE and ASTARTIFACTEDGE.
     */
    public static class RECIPEEDGE {
        public static final String TYPE_NAME = "RecipeEdge";
        public static final String Node = "node";
        public static final String Cursor = "cursor";
    }

    /**
     * The id and state field names match the query arguments in
     * QueryKeys.RecipeDeploymentIdInputKeys ("id") and RecipeDeploymentsStateInputKeys ("state").
     * Those are separate literals, not references to these.
     */
    public static class RecipeDeploymentResultKeys {
        public static final String typeName = "RecipeDeploymentResult";
        public static final String id = "id";
        public static final String state = "state";
        public static final String stateMessage = "stateMessage";
        public static final String artifact = "artifact";
    }

    /**
     * StateMessage is "stateMessage" and Artifact is "artifact". The latter is a field name, not
     * the RecipeArtifact type name.
     */
    public static class RECIPEDEPLOYMENTRESULT {
        public static final String TYPE_NAME = "RecipeDeploymentResult";
        public static final String Id = "id";
        public static final String State = "state";
        public static final String StateMessage = "stateMessage";
        public static final String Artifact = "artifact";
    }

    /**
     * The six fields here (origin, path, branch, ingested, weight, changeset) also appear in each
     * provider repository holder below. Those holders only add names, so code that reads just
     * these six can use one set of strings for all of them.
     */
    public static class OrphanedRepositoryKeys {
        public static final String typeName = "OrphanedRepository";
        public static final String origin = "origin";
        public static final String path = "path";
        public static final String branch = "branch";
        public static final String ingested = "ingested";
        public static final String weight = "weight";
        public static final String changeset = "changeset";
    }

    /**
     * Upper-case twin with no provider-specific fields. Each of its six values also appears in
     * GITHUBREPOSITORY, GITLABREPOSITORY, BITBUCKETREPOSITORY, BITBUCKETCLOUDREPOSITORY and
     * AZUREDEVOPSREPOSITORY.
     */
    public static class ORPHANEDREPOSITORY {
        public static final String TYPE_NAME = "OrphanedRepository";
        public static final String Origin = "origin";
        public static final String Path = "path";
        public static final String Branch = "branch";
        public static final String Ingested = "ingested";
        public static final String Weight = "weight";
        public static final String Changeset = "changeset";
    }

    /**
     * Adds organization and name to the shared repository fields, for nine constants besides
     * typeName. Spelled "GitHub" with a capital H, while GithubConfigurationKeys uses "Github".
     * These are distinct strings, and a string comparison must use each exactly.
     */
    public static class GitHubRepositoryKeys {
        public static final String typeName = "GitHubRepository";
        public static final String origin = "origin";
        public static final String path = "path";
        public static final String branch = "branch";
        public static final String organization = "organization";
        public static final String name = "name";
        public static final String ingested = "ingested";
        public static final String weight = "weight";
        public static final String changeset = "changeset";
    }

    /**
     * Organization here is the field name "organization". It is unrelated to
     * ORGANIZATION.TYPE_NAME, which is "Organization".
     */
    public static class GITHUBREPOSITORY {
        public static final String TYPE_NAME = "GitHubRepository";
        public static final String Origin = "origin";
        public static final String Path = "path";
        public static final String Branch = "branch";
        public static final String Organization = "organization";
        public static final String Name = "name";
        public static final String Ingested = "ingested";
        public static final String Weight = "weight";
        public static final String Changeset = "changeset";
    }

    /**
     * The only repository holder with projectNamespace. It also keeps organization and name,
     * giving ten field constants, one more than the GitHub holder.
     */
    public static class GitLabRepositoryKeys {
        public static final String typeName = "GitLabRepository";
        public static final String origin = "origin";
        public static final String path = "path";
        public static final String branch = "branch";
        public static final String organization = "organization";
        public static final String projectNamespace = "projectNamespace";
        public static final String name = "name";
        public static final String ingested = "ingested";
        public static final String weight = "weight";
        public static final String changeset = "changeset";
    }

    /**
     * Of all the repository holders, only GITLABREPOSITORY has ProjectNamespace. Code reading it
     * from another repository type finds no constant for it.
     */
    public static class GITLABREPOSITORY {
        public static final String TYPE_NAME = "GitLabRepository";
        public static final String Origin = "origin";
        public static final String Path = "path";
        public static final String Branch = "branch";
        public static final String Organization = "organization";
        public static final String ProjectNamespace = "projectNamespace";
        public static final String Name = "name";
        public static final String Ingested = "ingested";
        public static final String Weight = "weight";
        public static final String Changeset = "changeset";
    }

    /**
     * Field names match BitbucketCloudRepositoryKeys and AzureDevOpsRepositoryKeys one for one
     * (project plus name on top of the shared set). Only typeName tells these three types apart.
     */
    public static class BitbucketRepositoryKeys {
        public static final String typeName = "BitbucketRepository";
        public static final String origin = "origin";
        public static final String path = "path";
        public static final String branch = "branch";
        public static final String project = "project";
        public static final String name = "name";
        public static final String ingested = "ingested";
        public static final String weight = "weight";
        public static final String changeset = "changeset";
    }

    /**
     * Has the same eight field values as BITBUCKETCLOUDREPOSITORY and AZUREDEVOPSREPOSITORY.
     * TYPE_NAME is the only constant that differs.
     */
    public static class BITBUCKETREPOSITORY {
        public static final String TYPE_NAME = "BitbucketRepository";
        public static final String Origin = "origin";
        public static final String Path = "path";
        public static final String Branch = "branch";
        public static final String Project = "project";
        public static final String Name = "name";
        public static final String Ingested = "ingested";
        public static final String Weight = "weight";
        public static final String Changeset = "changeset";
    }

    /**
     * typeName "BitbucketCloudRepository" starts with the whole of "BitbucketRepository". A prefix
     * or contains test on the shorter name would also match this one, so compare type names in
     * full.
     */
    public static class BitbucketCloudRepositoryKeys {
        public static final String typeName = "BitbucketCloudRepository";
        public static final String origin = "origin";
        public static final String path = "path";
        public static final String branch = "branch";
        public static final String project = "project";
        public static final String name = "name";
        public static final String ingested = "ingested";
        public static final String weight = "weight";
        public static final String changeset = "changeset";
    }

    /**
     * Upper-case twin of BitbucketCloudRepositoryKeys. Project and Name are the two fields added
     * to the shared repository set.
     */
    public static class BITBUCKETCLOUDREPOSITORY {
        public static final String TYPE_NAME = "BitbucketCloudRepository";
        public static final String Origin = "origin";
        public static final String Path = "path";
        public static final String Branch = "branch";
        public static final String Project = "project";
        public static final String Name = "name";
        public static final String Ingested = "ingested";
        public static final String Weight = "weight";
        public static final String Changeset = "changeset";
    }

    /**
     * The same field names as the Bitbucket holders, again telling the types apart only by
     * typeName.
     */
    public static class AzureDevOpsRepositoryKeys {
        public static final String typeName = "AzureDevOpsRepository";
        public static final String origin = "origin";
        public static final String path = "path";
        public static final String branch = "branch";
        public static final String project = "project";
        public static final String name = "name";
        public static final String ingested = "ingested";
        public static final String weight = "weight";
        public static final String changeset = "changeset";
    }

    /**
     * Upper-case twin of AzureDevOpsRepositoryKeys, with Project and Name on top of the six shared
     * repository values.
     */
    public static class AZUREDEVOPSREPOSITORY {
        public static final String TYPE_NAME = "AzureDevOpsRepository";
        public static final String Origin = "origin";
        public static final String Path = "path";
        public static final String Branch = "branch";
        public static final String Project = "project";
        public static final String Name = "name";
        public static final String Ingested = "ingested";
        public static final String Weight = "weight";
        public static final String Changeset = "changeset";
    }

    /**
     * repositoriesPages is the one field in this holder with a nested argument holder. parent,
     * statistics and dashboard carry no arguments here.
     */
    public static class OrganizationKeys {
        public static final String typeName = "Organization";
        public static final String id = "id";
        public static final String name = "name";
        public static final String commitOptions = "commitOptions";
        public static final String repositoriesPages = "repositoriesPages";
        public static final String parent = "parent";
        public static final String statistics = "statistics";
        public static final String dashboard = "dashboard";

        /**
         * Argument names for repositoriesPages. This is the only camel-case argument holder here
         * that ends in ArgumentKeys rather than InputKeys, so a search by suffix would miss it.
         */
        public static class RepositoriesPagesArgumentKeys {
            public static final String first = "first";
            public static final String after = "after";
            public static final String filter = "filter";
        }
    }

    /**
     * Id and Name are the same strings ("id", "name") as in ORGANIZATIONSUMMARY. Only TYPE_NAME
     * differs between the two holders.
     */
    public static class ORGANIZATION {
        public static final String TYPE_NAME = "Organization";
        public static final String Id = "id";
        public static final String Name = "name";
        public static final String CommitOptions = "commitOptions";
        public static final String RepositoriesPages = "repositoriesPages";
        public static final String Parent = "parent";
        public static final String Statistics = "statistics";
        public static final String Dashboard = "dashboard";

        /**
         * Follows the upper-case rule: the field name in capitals plus _INPUT_ARGUMENT. first and
         * after repeat across the paged arguments, and filter is the extra one here.
         */
        public static class REPOSITORIESPAGES_INPUT_ARGUMENT {
            public static final String First = "first";
            public static final String After = "after";
            public static final String Filter = "filter";
        }
    }

    /**
     * The field names upgradesAndMigrations and security are the lower-camel forms of the card
     * type names UpgradesAndMigrationsCard and SecurityCard, minus the Card suffix. Nothing here
     * enforces that link.
     */
    public static class DashboardKeys {
        public static final String typeName = "Dashboard";
        public static final String upgradesAndMigrations = "upgradesAndMigrations";
        public static final String security = "security";
    }

    /**
     * Two fields only. Security here is the field "security", distinct from SECURITYCARD.TYPE_NAME
     * ("SecurityCard").
     */
    public static class DASHBOARD {
        public static final String TYPE_NAME = "Dashboard";
        public static final String UpgradesAndMigrations = "upgradesAndMigrations";
        public static final String Security = "security";
    }

    /**
     * This card's heading field is title, whereas SecurityCardKeys uses name. Code handling both
     * cards alike needs a different constant for each.
     */
    public static class UpgradesAndMigrationsCardKeys {
        public static final String typeName = "UpgradesAndMigrationsCard";
        public static final String title = "title";
        public static final String measures = "measures";
    }

    /**
     * Title ("title") has no counterpart in SECURITYCARD, which has Name instead. Measures is the
     * same "measures" string in both.
     */
    public static class UPGRADESANDMIGRATIONSCARD {
        public static final String TYPE_NAME = "UpgradesAndMigrationsCard";
        public static final String Title = "title";
        public static final String Measures = "measures";
    }

    /**
     * The same two field names as SecurityMeasureKeys (name, recipe). Only typeName separates
     * "Measure" from "SecurityMeasure".
     */
    public static class MeasureKeys {
        public static final String typeName = "Measure";
        public static final String name = "name";
        public static final String recipe = "recipe";
    }

    /**
     * Recipe is the field name "recipe", not RECIPE.TYPE_NAME ("Recipe"). The two differ only in
     * the case of the first letter.
     */
    public static class MEASURE {
        public static final String TYPE_NAME = "Measure";
        public static final String Name = "name";
        public static final String Recipe = "recipe";
    }

    /**
     * Shares measures with UpgradesAndMigrationsCardKeys but names its heading field name rather
     * than title.
     */
    public static class SecurityCardKeys {
        public static final String typeName = "SecurityCard";
        public static final String name = "name";
        public static final String measures = "measures";
    }

    /**
     * Upper-case twin of SecurityCardKeys. Name is "name" and Measures is "measures".
     */
    public static class SECURITYCARD {
        public static final String TYPE_NAME = "SecurityCard";
        public static final String Name = "name";
        public static final String Measures = "measures";
    }

    /**
     * Apart from typeName, a field-for-field copy of MeasureKeys.
     */
    public static class SecurityMeasureKeys {
        public static final String typeName = "SecurityMeasure";
        public static final String name = "name";
        public static final String recipe = "recipe";
    }

    /**
     * Same Name and Recipe values as MEASURE. TYPE_NAME is "SecurityMeasure".
     */
    public static class SECURITYMEASURE {
        public static final String TYPE_NAME = "SecurityMeasure";
        public static final String Name = "name";
        public static final String Recipe = "recipe";
    }

    /**
     * A single field, repositories. RepositoryFilterKeys.repositories has the same string, so a
     * bare "repositories" value does not say which type it came from.
     */
    public static class StatisticsKeys {
        public static final String typeName = "Statistics";
        public static final String repositories = "repositories";
    }

    /**
     * Upper-case twin with one field. Repositories is "repositories".
     */
    public static class STATISTICS {
        public static final String TYPE_NAME = "Statistics";
        public static final String Repositories = "repositories";
    }

    /**
     * One of the five connection holders sharing edges, pageInfo and count.
     */
    public static class RepositoryConnectionKeys {
        public static final String typeName = "RepositoryConnection";
        public static final String edges = "edges";
        public static final String pageInfo = "pageInfo";
        public static final String count = "count";
    }

    /**
     * Upper-case repository connection. Values match RECIPECONNECTION field for field, with only
     * TYPE_NAME different.
     */
    public static class REPOSITORYCONNECTION {
        public static final String TYPE_NAME = "RepositoryConnection";
        public static final String Edges = "edges";
        public static final String PageInfo = "pageInfo";
        public static final String Count = "count";
    }

    /**
     * Edge holder for repositories. node and cursor as in every edge pair here.
     */
    public static class RepositoryEdgeKeys {
        public static final String typeName = "RepositoryEdge";
        public static final String node = "node";
        public static final String cursor = "cursor";
    }

    /**
     * Same Node and Cursor values as the other edge holders.
     */
    public static class REPOSITORYEDGE {
        public static final String TYPE_NAME = "RepositoryEdge";
        public static final String Node = "node";
        public static final String Cursor = "cursor";
    }

    /**
     * A two-field subset of OrganizationKeys (id, name). Each of those names is the same literal
     * text in both holders.
     */
    public static class OrganizationSummaryKeys {
        public static final String typeName = "OrganizationSummary";
        public static final String id = "id";
        public static final String name = "name";
    }

    /**
     * Id and Name match ORGANIZATION.Id and ORGANIZATION.Name in value.
     */
    public static class ORGANIZATIONSUMMARY {
        public static final String TYPE_NAME = "OrganizationSummary";
        public static final String Id = "id";
        public static final String Name = "name";
    }

    /**
     * totalRecipeCount is a different string from RecipeKeys.totalRecipes ("totalRecipeCount" vs
     * "totalRecipes"), so the two counts can't be read with one constant. categories also equals
     * QueryKeys.categories.
     */
    public static class RecipeCategoryKeys {
        public static final String typeName = "RecipeCategory";
        public static final String id = "id";
        public static final String name = "name";
        public static final String breadcrumbs = "breadcrumbs";
        public static final String description = "description";
        public static final String tags = "tags";
        public static final String recipes = "recipes";
        public static final String categories = "categories";
        public static final String totalRecipeCount = "totalRecipeCount";
    }

    /**
     * Eight fields besides TYPE_NAME. Recipes and Categories name the nested collections, and
     * Breadcrumbs pairs in name with RECIPECATEGORYBREADCRUMB.
     */
    public static class RECIPECATEGORY {
        public static final String TYPE_NAME = "RecipeCategory";
        public static final String Id = "id";
        public static final String Name = "name";
        public static final String Breadcrumbs = "breadcrumbs";
        public static final String Description = "description";
        public static final String Tags = "tags";
        public static final String Recipes = "recipes";
        public static final String Categories = "categories";
        public static final String TotalRecipeCount = "totalRecipeCount";
    }

    /**
     * Only id and name, the same two field names as OrganizationSummaryKeys, told apart by
     * typeName alone.
     */
    public static class RecipeCategoryBreadcrumbKeys {
        public static final String typeName = "RecipeCategoryBreadcrumb";
        public static final String id = "id";
        public static final String name = "name";
    }

    /**
     * Upper-case twin of RecipeCategoryBreadcrumbKeys. Id is "id" and Name is "name".
     */
    public static class RECIPECATEGORYBREADCRUMB {
        public static final String TYPE_NAME = "RecipeCategoryBreadcrumb";
        public static final String Id = "id";
        public static final String Name = "name";
    }

    /**
     * The four paging flags and cursors used by every connection's pageInfo field. startCursor and
     * endCursor share the "Cursor" suffix with the edge cursor field but are separate names.
     */
    public static class PageInfoKeys {
        public static final String typeName = "PageInfo";
        public static final String hasPreviousPage = "hasPreviousPage";
        public static final String hasNextPage = "hasNextPage";
        public static final String startCursor = "startCursor";
        public static final String endCursor = "endCursor";
    }

    /**
     * HasPreviousPage, HasNextPage, StartCursor and EndCursor. These are the only upper-case
     * constants here whose values start with "has" or end in "Cursor" apart from the edge Cursor.
     */
    public static class PAGEINFO {
        public static final String TYPE_NAME = "PageInfo";
        public static final String HasPreviousPage = "hasPreviousPage";
        public static final String HasNextPage = "hasNextPage";
        public static final String StartCursor = "startCursor";
        public static final String EndCursor = "endCursor";
    }

    /**
     * Sixteen root field names. Only ten of them (latestRecipeDeployments, recipeDeployment,
     * recipeDeployments, organizations, organization, organizationsPages, recipe, searchRecipes,
     * categories, latestBuild) have an argument holder below. The rest have no argument constants
     * here.
     */
    public static class QueryKeys {
        public static final String typeName = "Query";
        public static final String latestRecipeDeployments = "latestRecipeDeployments";
        public static final String recipeDeployment = "recipeDeployment";
        public static final String recipeDeployments = "recipeDeployments";
        public static final String organizations = "organizations";
        public static final String organization = "organization";
        public static final String organizationsPages = "organizationsPages";
        public static final String defaultCommitOptions = "defaultCommitOptions";
        public static final String recipeArtifacts = "recipeArtifacts";
        public static final String recipe = "recipe";
        public static final String searchRecipes = "searchRecipes";
        public static final String categories = "categories";
        public static final String accessTokens = "accessTokens";
        public static final String latestBuild = "latestBuild";
        public static final String license = "license";
        public static final String scmConfigurations = "scmConfigurations";
        public static final String artifactDiagnostics = "artifactDiagnostics";

        /**
         * Arguments for latestRecipeDeployments, the same groupId and artifactId strings that
         * RecipeArtifactKeys uses as field names.
         */
        public static class LatestRecipeDeploymentsInputKeys {
            public static final String groupId = "groupId";
            public static final String artifactId = "artifactId";
        }

        /**
         * Camel-case argument holders for fields with a single argument put that argument in the
         * class name, e.g. RecipeDeploymentIdInputKeys holds "id".
         */
        public static class RecipeDeploymentIdInputKeys {
            public static final String id = "id";
        }

        public static class RecipeDeploymentsStateInputKeys {
            public static final String state = "state";
        }

        /**
         * organizations and organization each get their own holder, though both contain just "id".
         * Either holder gives the same value.
         */
        public static class OrganizationsIdInputKeys {
            public static final String id = "id";
        }

        public static class OrganizationIdInputKeys {
            public static final String id = "id";
        }

        /**
         * after is declared before first here, the reverse of the search arguments. Declaration
         * order has no effect on the values.
         */
        public static class OrganizationsPagesInputKeys {
            public static final String after = "after";
            public static final String first = "first";
        }

        public static class RecipeIdInputKeys {
            public static final String id = "id";
        }

        /**
         * Five arguments. first and after are the paging pair also used by repositoriesPages,
         * organizationsPages and the ArtifactDiagnostics fields. sortOrder and sortBy reappear as
         * RepositoryFilter fields.
         */
        public static class SearchRecipesInputKeys {
            public static final String query = "query";
            public static final String first = "first";
            public static final String after = "after";
            public static final String sortOrder = "sortOrder";
            public static final String sortBy = "sortBy";
        }

        /**
         * The categories field takes categoryId, not id. Its argument name differs from the id
         * used by recipe and organization.
         */
        public static class CategoriesInputKeys {
            public static final String categoryId = "categoryId";
        }

        /**
         * The argument is named repositoryInput, the lower-camel form of the RepositoryInput type
         * name. RepositoryInputKeys lists that type's field names.
         */
        public static class LatestBuildInputKeys {
            public static final String repositoryInput = "repositoryInput";
        }
    }

    /**
     * Argument holders here take the field name in capitals plus _INPUT_ARGUMENT, e.g.
     * searchRecipes gives SEARCHRECIPES_INPUT_ARGUMENT. This differs from the field-plus-argument
     * names of the camel-case holders, so the two styles don't map by a simple rename.
     */
    public static class QUERY {
        public static final String TYPE_NAME = "Query";
        public static final String LatestRecipeDeployments = "latestRecipeDeployments";
        public static final String RecipeDeployment = "recipeDeployment";
        public static final String RecipeDeployments = "recipeDeployments";
        public static final String Organizations = "organizations";
        public static final String Organization = "organization";
        public static final String OrganizationsPages = "organizationsPages";
        public static final String DefaultCommitOptions = "defaultCommitOptions";
        public static final String RecipeArtifacts = "recipeArtifacts";
        public static final String Recipe = "recipe";
        public static final String SearchRecipes = "searchRecipes";
        public static final String Categories = "categories";
        public static final String AccessTokens = "accessTokens";
        public static final String LatestBuild = "latestBuild";
        public static final String License = "license";
        public static final String ScmConfigurations = "scmConfigurations";
        public static final String ArtifactDiagnostics = "artifactDiagnostics";

        /**
         * Upper-case twin of LatestRecipeDeploymentsInputKeys, with GroupId "groupId" and
         * ArtifactId "artifactId".
         */
        public static class LATESTRECIPEDEPLOYMENTS_INPUT_ARGUMENT {
            public static final String GroupId = "groupId";
            public static final String ArtifactId = "artifactId";
        }

        public static class RECIPEDEPLOYMENT_INPUT_ARGUMENT {
            public static final String Id = "id";
        }

        public static class RECIPEDEPLOYMENTS_INPUT_ARGUMENT {
            public static final String State = "state";
        }

        /**
         * ORGANIZATIONS_INPUT_ARGUMENT and ORGANIZATION_INPUT_ARGUMENT differ by one S but both
         * hold Id "id".
         */
        public static class ORGANIZATIONS_INPUT_ARGUMENT {
            public static final String Id = "id";
        }

        public static class ORGANIZATION_INPUT_ARGUMENT {
            public static final String Id = "id";
        }

        public static class ORGANIZATIONSPAGES_INPUT_ARGUMENT {
            public static final String After = "after";
            public static final String First = "first";
        }

        public static class RECIPE_INPUT_ARGUMENT {
            public static final String Id = "id";
        }

        /**
         * Same five argument strings as SearchRecipesInputKeys.
         */
        public static class SEARCHRECIPES_INPUT_ARGUMENT {
            public static final String Query = "query";
            public static final String First = "first";
            public static final String After = "after";
            public static final String SortOrder = "sortOrder";
            public static final String SortBy = "sortBy";
        }

        public static class CATEGORIES_INPUT_ARGUMENT {
            public static final String CategoryId = "categoryId";
        }

        public static class LATESTBUILD_INPUT_ARGUMENT {
            public static final String RepositoryInput = "repositoryInput";
        }
    }

    /**
     * All five provider configuration holders and ToolConfigurationKeys have exactly resourceId
     * and alternateUrls, so code reading only these two fields can use one set of strings for any
     * of them.
     */
    public static class GithubConfigurationKeys {
        public static final String typeName = "GithubConfiguration";
        public static final String resourceId = "resourceId";
        public static final String alternateUrls = "alternateUrls";
    }

    /**
     * TYPE_NAME "GithubConfiguration" uses a lower-case h, unlike GITHUBREPOSITORY.TYPE_NAME
     * "GitHubRepository". An exact-match comparison has to use each spelling as it stands.
     */
    public static class GITHUBCONFIGURATION {
        public static final String TYPE_NAME = "GithubConfiguration";
        public static final String ResourceId = "resourceId";
        public static final String AlternateUrls = "alternateUrls";
    }

    /**
     * Same two field names as the other configuration holders. typeName "GitLabConfiguration" is
     * what sets it apart.
     */
    public static class GitLabConfigurationKeys {
        public static final String typeName = "GitLabConfiguration";
        public static final String resourceId = "resourceId";
        public static final String alternateUrls = "alternateUrls";
    }

    public static class GITLABCONFIGURATION {
        public static final String TYPE_NAME = "GitLabConfiguration";
        public static final String ResourceId = "resourceId";
        public static final String AlternateUrls = "alternateUrls";
    }

    /**
     * Configuration holder whose typeName is a prefix of BitbucketCloudConfigurationKeys.typeName.
     * Compare type names in full.
     */
    public static class BitbucketConfigurationKeys {
        public static final String typeName = "BitbucketConfiguration";
        public static final String resourceId = "resourceId";
        public static final String alternateUrls = "alternateUrls";
    }

    public static class BITBUCKETCONFIGURATION {
        public static final String TYPE_NAME = "BitbucketConfiguration";
        public static final String ResourceId = "resourceId";
        public static final String AlternateUrls = "alternateUrls";
    }

    /**
     * Same two field names as the other configuration holders.
     */
    public static class BitbucketCloudConfigurationKeys {
        public static final String typeName = "BitbucketCloudConfiguration";
        public static final String resourceId = "resourceId";
        public static final String alternateUrls = "alternateUrls";
    }

    public static class BITBUCKETCLOUDCONFIGURATION {
        public static final String TYPE_NAME = "BitbucketCloudConfiguration";
        public static final String ResourceId = "resourceId";
        public static final String AlternateUrls = "alternateUrls";
    }

    /**
     * Same two field names as the other configuration holders. Only typeName differs.
     */
    public static class AzureDevOpsConfigurationKeys {
        public static final String typeName = "AzureDevOpsConfiguration";
        public static final String resourceId = "resourceId";
        public static final String alternateUrls = "alternateUrls";
    }

    public static class AZUREDEVOPSCONFIGURATION {
        public static final String TYPE_NAME = "AzureDevOpsConfiguration";
        public static final String ResourceId = "resourceId";
        public static final String AlternateUrls = "alternateUrls";
    }

    /**
     * id, description and created. description is the same string as the description fields of
     * Recipe, DataTable, Column, Option and RecipeCategory.
     */
    public static class AccessTokenKeys {
        public static final String typeName = "AccessToken";
        public static final String id = "id";
        public static final String description = "description";
        public static final String created = "created";
    }

    public static class ACCESSTOKEN {
        public static final String TYPE_NAME = "AccessToken";
        public static final String Id = "id";
        public static final String Description = "description";
        public static final String Created = "created";
    }

    /**
     * A single field, key. Nothing else in this class uses that name.
     */
    public static class LicenseKeys {
        public static final String typeName = "License";
        public static final String key = "key";
    }

    public static class LICENSE {
        public static final String TYPE_NAME = "License";
        public static final String Key = "key";
    }

    /**
     * Two root mutation fields. Only loadRecipes gets an argument holder, so refreshOrganizations
     * has no argument constants here.
     */
    public static class MutationKeys {
        public static final String typeName = "Mutation";
        public static final String loadRecipes = "loadRecipes";
        public static final String refreshOrganizations = "refreshOrganizations";

        /**
         * Four arguments that match the first four RecipeArtifactKeys field names exactly, in the
         * same order.
         */
        public static class LoadRecipesInputKeys {
            public static final String groupId = "groupId";
            public static final String artifactId = "artifactId";
            public static final String version = "version";
            public static final String datedSnapshotVersion = "datedSnapshotVersion";
        }
    }

    /**
     * Upper-case twin of MutationKeys. LoadRecipes is "loadRecipes" and RefreshOrganizations is
     * "refreshOrganizations".
     */
    public static class MUTATION {
        public static final String TYPE_NAME = "Mutation";
        public static final String LoadRecipes = "loadRecipes";
        public static final String RefreshOrganizations = "refreshOrganizations";

        public static class LOADRECIPES_INPUT_ARGUMENT {
            public static final String GroupId = "groupId";
            public static final String ArtifactId = "artifactId";
            public static final String Version = "version";
            public static final String DatedSnapshotVersion = "datedSnapshotVersion";
        }
    }

    /**
     * url, location and timestamp. None of these field names is used by another holder here.
     */
    public static class AstArtifactKeys {
        public static final String typeName = "AstArtifact";
        public static final String url = "url";
        public static final String location = "location";
        public static final String timestamp = "timestamp";
    }

    public static class ASTARTIFACT {
        public static final String TYPE_NAME = "AstArtifact";
        public static final String Url = "url";
        public static final String Location = "location";
        public static final String Timestamp = "timestamp";
    }

    /**
     * Ten field names. origin, path, branch, weight, changeset and ingested match the repository
     * holders, and buildId, buildPluginName, buildPluginVersion and asts are its own. So the
     * shared six can be read the same way from a build as from a repository.
     */
    public static class RepositoryBuildKeys {
        public static final String typeName = "RepositoryBuild";
        public static final String origin = "origin";
        public static final String path = "path";
        public static final String branch = "branch";
        public static final String buildId = "buildId";
        public static final String weight = "weight";
        public static final String buildPluginName = "buildPluginName";
        public static final String buildPluginVersion = "buildPluginVersion";
        public static final String changeset = "changeset";
        public static final String ingested = "ingested";
        public static final String asts = "asts";
    }

    /**
     * Upper-case twin of RepositoryBuildKeys. Asts is the field "asts", distinct from
     * ASTARTIFACT.TYPE_NAME ("AstArtifact").
     */
    public static class REPOSITORYBUILD {
        public static final String TYPE_NAME = "RepositoryBuild";
        public static final String Origin = "origin";
        public static final String Path = "path";
        public static final String Branch = "branch";
        public static final String BuildId = "buildId";
        public static final String Weight = "weight";
        public static final String BuildPluginName = "buildPluginName";
        public static final String BuildPluginVersion = "buildPluginVersion";
        public static final String Changeset = "changeset";
        public static final String Ingested = "ingested";
        public static final String Asts = "asts";
    }

    /**
     * Connection holder for organizations, with the same three names as the other connection
     * holders.
     */
    public static class OrganizationConnectionKeys {
        public static final String typeName = "OrganizationConnection";
        public static final String edges = "edges";
        public static final String pageInfo = "pageInfo";
        public static final String count = "count";
    }

    public static class ORGANIZATIONCONNECTION {
        public static final String TYPE_NAME = "OrganizationConnection";
        public static final String Edges = "edges";
        public static final String PageInfo = "pageInfo";
        public static final String Count = "count";
    }

    /**
     * Edge holder for organizations, with node and cursor as in the others.
     */
    public static class OrganizationEdgeKeys {
        public static final String typeName = "OrganizationEdge";
        public static final String node = "node";
        public static final String cursor = "cursor";
    }

    public static class ORGANIZATIONEDGE {
        public static final String TYPE_NAME = "OrganizationEdge";
        public static final String Node = "node";
        public static final String Cursor = "cursor";
    }

    /**
     * repositoryCount has no arguments, while listUpdates and ingestedRepositories each have an
     * InputKeys holder nested here rather than in QueryKeys.
     */
    public static class ArtifactDiagnosticsKeys {
        public static final String typeName = "ArtifactDiagnostics";
        public static final String listUpdates = "listUpdates";
        public static final String repositoryCount = "repositoryCount";
        public static final String ingestedRepositories = "ingestedRepositories";

        /**
         * Arguments of listUpdates. modifiedAfter is the only name not shared with other paged
         * arguments.
         */
        public static class ListUpdatesInputKeys {
            public static final String modifiedAfter = "modifiedAfter";
            public static final String first = "first";
            public static final String after = "after";
        }

        /**
         * Arguments of ingestedRepositories. repositoryFilter is the lower-camel form of the
         * RepositoryFilter type, and olderThan is used nowhere else.
         */
        public static class IngestedRepositoriesInputKeys {
            public static final String repositoryFilter = "repositoryFilter";
            public static final String olderThan = "olderThan";
            public static final String first = "first";
            public static final String after = "after";
        }
    }

    /**
     * Upper-case form, with argument holders named LISTUPDATES_INPUT_ARGUMENT and
     * INGESTEDREPOSITORIES_INPUT_ARGUMENT after the same capitals-plus-suffix rule.
     */
    public static class ARTIFACTDIAGNOSTICS {
        public static final String TYPE_NAME = "ArtifactDiagnostics";
        public static final String ListUpdates = "listUpdates";
        public static final String RepositoryCount = "repositoryCount";
        public static final String IngestedRepositories = "ingestedRepositories";

        public static class LISTUPDATES_INPUT_ARGUMENT {
            public static final String ModifiedAfter = "modifiedAfter";
            public static final String First = "first";
            public static final String After = "after";
        }

        public static class INGESTEDREPOSITORIES_INPUT_ARGUMENT {
            public static final String RepositoryFilter = "repositoryFilter";
            public static final String OlderThan = "olderThan";
            public static final String First = "first";
            public static final String After = "after";
        }
    }

    /**
     * Connection holder for repository builds.
     */
    public static class RepositoryBuildConnectionKeys {
        public static final String typeName = "RepositoryBuildConnection";
        public static final String edges = "edges";
        public static final String pageInfo = "pageInfo";
        public static final String count = "count";
    }

    public static class REPOSITORYBUILDCONNECTION {
        public static final String TYPE_NAME = "RepositoryBuildConnection";
        public static final String Edges = "edges";
        public static final String PageInfo = "pageInfo";
        public static final String Count = "count";
    }

    /**
     * Edge holder for repository builds.
     */
    public static class RepositoryBuildEdgeKeys {
        public static final String typeName = "RepositoryBuildEdge";
        public static final String node = "node";
        public static final String cursor = "cursor";
    }

    public static class REPOSITORYBUILDEDGE {
        public static final String TYPE_NAME = "RepositoryBuildEdge";
        public static final String Node = "node";
        public static final String Cursor = "cursor";
    }

    /**
     * Connection holder for AST artifacts. edges, pageInfo and count as in the other four.
     */
    public static class AstArtifactConnectionKeys {
        public static final String typeName = "AstArtifactConnection";
        public static final String edges = "edges";
        public static final String pageInfo = "pageInfo";
        public static final String count = "count";
    }

    public static class ASTARTIFACTCONNECTION {
        public static final String TYPE_NAME = "AstArtifactConnection";
        public static final String Edges = "edges";
        public static final String PageInfo = "pageInfo";
        public static final String Count = "count";
    }

    /**
     * Edge holder for AST artifacts.
     */
    public static class AstArtifactEdgeKeys {
        public static final String typeName = "AstArtifactEdge";
        public static final String node = "node";
        public static final String cursor = "cursor";
    }

    public static class ASTARTIFACTEDGE {
        public static final String TYPE_NAME = "AstArtifactEdge";
        public static final String Node = "node";
        public static final String Cursor = "cursor";
    }

    /**
     * Seven field names. sortOrder, sortBy and query are the same strings as the searchRecipes
     * arguments, and repositories matches StatisticsKeys.repositories.
     */
    public static class RepositoryFilterKeys {
        public static final String typeName = "RepositoryFilter";
        public static final String showOrphaned = "showOrphaned";
        public static final String showMissing = "showMissing";
        public static final String repositories = "repositories";
        public static final String sortOrder = "sortOrder";
        public static final String sortBy = "sortBy";
        public static final String filterBy = "filterBy";
        public static final String query = "query";
    }

    /**
     * ShowOrphaned and ShowMissing are unique to this type. The remaining five values also occur
     * in other holders.
     */
    public static class REPOSITORYFILTER {
        public static final String TYPE_NAME = "RepositoryFilter";
        public static final String ShowOrphaned = "showOrphaned";
        public static final String ShowMissing = "showMissing";
        public static final String Repositories = "repositories";
        public static final String SortOrder = "sortOrder";
        public static final String SortBy = "sortBy";
        public static final String FilterBy = "filterBy";
        public static final String Query = "query";
    }

    /**
     * path is declared before origin here, unlike RepositoryKeys. Order has no effect, and the
     * three values are the same strings as RepositoryKeys and the shared repository fields.
     */
    public static class RepositoryInputKeys {
        public static final String typeName = "RepositoryInput";
        public static final String path = "path";
        public static final String origin = "origin";
        public static final String branch = "branch";
    }

    public static class REPOSITORYINPUT {
        public static final String TYPE_NAME = "RepositoryInput";
        public static final String Path = "path";
        public static final String Origin = "origin";
        public static final String Branch = "branch";
    }

    /**
     * The three identity fields (origin, path, branch) that RepositoryInput, RepositoryBuild and
     * each repository holder also carry.
     */
    public static class RepositoryKeys {
        public static final String typeName = "Repository";
        public static final String origin = "origin";
        public static final String path = "path";
        public static final String branch = "branch";
    }

    public static class REPOSITORY {
        public static final String TYPE_NAME = "Repository";
        public static final String Origin = "origin";
        public static final String Path = "path";
        public static final String Branch = "branch";
    }

    /**
     * Declared before its camel-case twin, reversing the order used everywhere else. Java nested
     * class order has no effect on the values.
     */
    public static class TOOLCONFIGURATION {
        public static final String TYPE_NAME = "ToolConfiguration";
        public static final String ResourceId = "resourceId";
        public static final String AlternateUrls = "alternateUrls";
    }

    /**
     * Camel-case twin of TOOLCONFIGURATION, with the same resourceId and alternateUrls fields as
     * the provider configuration holders.
     */
    public static class ToolConfigurationKeys {
        public static final String typeName = "ToolConfiguration";
        public static final String resourceId = "resourceId";
        public static final String alternateUrls = "alternateUrls";
    }
}
