/*
 * Request to run the schema scripts on one database, with chained setters: its configuration,
 * whether to track update changesets, the configuration path, the empty-check query, the build and
 * the initial and changelog schema paths.
 */
package com.company.product.updater.database.call;

import com.company.product.updater.database.DatabaseConfiguration;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class RunScriptsRequest {
    private DatabaseConfiguration dc;
    private boolean trackUpdateChangesets;
    private String configPath;
    private String emptyCheckQuery;
    private String currentBuild;
    private String initialDbSchemaPath;
    private String changelogDbSchemaPath;
}
