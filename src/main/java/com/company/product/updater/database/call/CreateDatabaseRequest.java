/*
 * Request to create a tenant's database, with chained setters; isMaster is a Boolean and so stays
 * null when never set.
 */
package com.company.product.updater.database.call;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CreateDatabaseRequest {
    private String tid;
    private Boolean isMaster;
    private String dbConfigPath;
    private String dbEmptyCheckQuery;
    private String currentBuild;
    private String dbInitialSchemaPath;
    private String dbChangelogSchemaPath;
}
