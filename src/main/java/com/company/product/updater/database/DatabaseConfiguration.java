/*
 * Immutable connection settings of one tenant's database, built by the static create factory with
 * its arguments in field order. toString leaves out the password so the object can be printed, as
 * the example does. The raw URL is exposed only through getUrl, while isEmbedded and
 * isPostgresqlDatabase test the stored URL.
 */
package com.company.product.updater.database;

import com.company.product.PlatformConstants;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The connection settings of one tenant's database. The stored URL may hold
 * PlatformConstants.DB_URL_PATH_TOKEN, which getUrl replaces by the path.
 */
@Getter
@ToString(exclude = "password")
@AllArgsConstructor(staticName = "create")
public class DatabaseConfiguration {
    private final String tid;
    private final boolean master;
    @Getter(AccessLevel.NONE)
    private final String url;
    private final String path;
    private final String driverClass;
    private final String dialect;
    private final String user;
    private final String password;

    /**
     * With url "jdbc:h2:" + DB_URL_PATH_TOKEN + "/x" and path "/data/db", this gives
     * "jdbc:h2:/data/db/x"; a null path returns the URL unchanged, token included.
     */
    public String getUrl() {
        return path == null ? url : url.replace(PlatformConstants.DB_URL_PATH_TOKEN, path);
    }

    public boolean isEmbedded() {
        return url.startsWith("jdbc:h2:");
    }

    public boolean isPostgresqlDatabase() {
        return url.contains(PlatformConstants.POSTGRESQL_TXT);
    }
}
