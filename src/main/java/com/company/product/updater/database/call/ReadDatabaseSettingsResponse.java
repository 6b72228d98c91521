/*
 * Immutable value of the stored connection settings, the same six fields as the overwrite request.
 */
package com.company.product.updater.database.call;

import lombok.Value;

@Value
public class ReadDatabaseSettingsResponse {
    String driverClass;
    String dialect;
    String url;
    String path;
    String username;
    String password;
}
