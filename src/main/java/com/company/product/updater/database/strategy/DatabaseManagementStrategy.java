/*
 * Each strategy supplies the disk check before creation and the upgrade and scheduled backups,
 * while the default methods share session creation and the product version bookkeeping.
 * finishUpdateDatabase writes the build under product.version, and doesRequireUpdate reads it back
 * and compares it by VersionComparator, so a build recorded by the first counts as done for the
 * second. Both open their own JDBC connection on the resolved URL and close it before returning.
 */
package com.company.product.updater.database.strategy;

import com.company.product.services.settings.VersionComparator;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.DatabaseManagementServiceException;
import com.company.product.updater.database.DatabaseNotEnoughFreeSpace;
import com.company.product.updater.database.call.BackupDatabaseRequest;
import com.company.product.updater.database.call.RunPeriodicDatabaseBackupRequest;
import com.company.product.updater.database.call.UpdateCheckResponse;
import com.company.product.utils.hibernate.HibernateUtils;

import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.hibernate.SessionFactory;

/**
 * What differs between the embedded and the remote database; the update bookkeeping is the same
 * for both. The product configuration table that the initial schema creates holds one value per
 * name; the queries below read and write it.
 */
public interface DatabaseManagementStrategy {
    /**
     * The same name is written literally into PRODUCT_VERSION_QUERY, so renaming it means changing
     * both.
     */
    String PRODUCT_VERSION = "product.version";
    /**
     * Takes the config name as its one parameter; doesRequireUpdate and H2CacheSizeSettings bind
     * it.
     */
    String PRODUCT_CONFIGURATION_QUERY = "select config_value from product_configuration where config_name = ?";
    String PRODUCT_VERSION_QUERY = "select config_value from product_configuration where config_name = 'product.version'";
    String MULTITENANCY_MODE_QUERY = "select config_value from product_configuration where config_name = 'multitenancy.mode'";
    String DB_ENCRYPTION_QUERY = "select config_value from product_configuration where config_name = 'database.encryption.check'";
    /**
     * The database's time and the running product's last heartbeat, both in epoch seconds.
     */
    String PRODUCT_ALIVE_QUERY = "select cast(extract(epoch from current_timestamp) as bigint), cast(config_value as bigint) from product_configuration where config_name = 'product.alive'";
    /**
     * The pattern for DatabaseManagementService.saveProductConfiguration: {0} is the quoted name,
     * {1} the quoted value.
     */
    String PRODUCT_CONFIGURATION_SAVE_SQL = "merge into product_configuration c using (select {0} as config_name, {1} as config_value) s on c.config_name = s.config_name"
            + " when matched then update set config_value = s.config_value when not matched then insert (config_name, config_value) values (s.config_name, s.config_value)";

    /**
     * Throws when the local disk lacks room for the database; the remote strategy checks nothing.
     */
    void checkCreateDatabasePrerequisites(DatabaseConfiguration dc) throws DatabaseNotEnoughFreeSpace;

    void runDatabaseBackupOnUpgrade(BackupDatabaseRequest request) throws DatabaseManagementServiceException;

    void runDatabaseBackupOnSchedule(RunPeriodicDatabaseBackupRequest request, DatabaseManagementService service) throws DatabaseManagementServiceException;

    /**
     * Strategies that need other session settings for an update can override this; both shown here
     * keep the plain HibernateUtils factory.
     */
    default SessionFactory createSessionFactoryOnUpdateDb(URL configurationFile, DatabaseConfiguration dc) {
        return HibernateUtils.create(configurationFile, dc);
    }

    /**
     * Records currentBuild as the database's product version.
     */
    default void finishUpdateDatabase(String currentBuild, DatabaseConfiguration dc) throws SQLException {
        // The try closes the statement and the connection even when the update or the insert
        // throws; under JDBC's default auto-commit each statement commits on its own.
        try (Connection connection = DriverManager.getConnection(dc.getUrl(), dc.getUser(), dc.getPassword());
             PreparedStatement update = connection.prepareStatement("update product_configuration set config_value = ? where config_name = ?")) {
            update.setString(1, currentBuild);
            update.setString(2, PRODUCT_VERSION);
            // No updated row means no product.version row yet, so the value is inserted on the
            // same connection instead.
            if (update.executeUpdate() == 0) {
                try (PreparedStatement insert = connection.prepareStatement("insert into product_configuration (config_name, config_value) values (?, ?)")) {
                    insert.setString(1, PRODUCT_VERSION);
                    insert.setString(2, currentBuild);
                    insert.executeUpdate();
                }
            }
        }
    }

    /**
     * An update is required when the database records no build or an older one than currentBuild.
     */
    default UpdateCheckResponse doesRequireUpdate(String currentBuild, DatabaseConfiguration dc) throws DatabaseManagementServiceException {
        try (Connection connection = DriverManager.getConnection(dc.getUrl(), dc.getUser(), dc.getPassword());
             PreparedStatement select = connection.prepareStatement(PRODUCT_CONFIGURATION_QUERY)) {
            select.setString(1, PRODUCT_VERSION);
            try (ResultSet rs = select.executeQuery()) {
                // A missing row and a row with a null value both give null.
                String databaseBuild = rs.next() ? rs.getString(1) : null;
                // For build 1.10.0 against a recorded 1.9.5, the second parts compare as 10 > 9,
                // compare is positive and an update is required; against 1.10 it is 0 and against
                // 2.0 negative, both meaning no update.
                return new UpdateCheckResponse(databaseBuild == null || VersionComparator.compare(currentBuild, databaseBuild) > 0, databaseBuild);
            }
        } catch (SQLException e) {
            // SQL failures, from the connection to the query, reach callers as the one checked
            // type of this API.
            throw new DatabaseManagementServiceException(e);
        }
    }
}
