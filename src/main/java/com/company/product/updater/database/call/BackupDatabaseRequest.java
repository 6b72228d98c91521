/*
 * Request of an upgrade backup with chained setters: the database to back up and the folder that
 * receives the copy or dump.
 */
package com.company.product.updater.database.call;

import com.company.product.updater.database.DatabaseConfiguration;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class BackupDatabaseRequest {
    private DatabaseConfiguration configuration;
    private String backupFolder;
}
