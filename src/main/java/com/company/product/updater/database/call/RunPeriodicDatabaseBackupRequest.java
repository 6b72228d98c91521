/*
 * Request of a scheduled backup; both strategies look up the master configuration by
 * masterTenantUuid.
 */
package com.company.product.updater.database.call;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class RunPeriodicDatabaseBackupRequest {
    private String masterTenantUuid;
    private String dbConfigPath;
    private String backupFolder;
}
