/*
 * New connection settings with chained setters; the URL may hold the path token that
 * DatabaseConfiguration.getUrl replaces by path.
 */
package com.company.product.updater.database.call;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class OverwriteDatabaseSettingsRequest {
    private String driverClass;
    private String dialect;
    private String url;
    private String path;
    private String username;
    private String password;
}
