package com.company.product.updater.database;

import com.company.product.PlatformConstants;
import com.company.product.updater.database.strategy.DatabaseManagementStrategy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Applies the H2 cache size that the product configuration sets for the master database.
 */
public class H2CacheSizeSettings {
    /**
     * Reads SETTING_DB_H2_MASTER_CACHE_SIZE_MB and, when it is set, gives the open H2 database
     * that many megabytes of cache; unset changes nothing.
     */
    public static void loadOverrides(Connection connection) throws SQLException {
        try (PreparedStatement select = connection.prepareStatement(DatabaseManagementStrategy.PRODUCT_CONFIGURATION_QUERY)) {
            select.setString(1, PlatformConstants.SETTING_DB_H2_MASTER_CACHE_SIZE_MB);
            try (ResultSet rs = select.executeQuery()) {
                if (!rs.next() || rs.getString(1) == null) {
                    return;
                }
                try (PreparedStatement set = connection.prepareStatement("SET CACHE_SIZE ?")) {
                    set.setLong(1, Long.parseLong(rs.getString(1).trim()) * PlatformConstants.SIZE_KB);
                    set.execute();
                }
            }
        }
    }
}
