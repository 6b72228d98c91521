/*
 * Gives the database tests a ready service and direct JDBC access. service stores H2 or PostgreSQL
 * settings for a new DatabaseManagementService, and create brings the master tenant's database to
 * a build. connect, execute and query then work on that database without going through the
 * service. service must run before create, because create relies on the configuration that the
 * stored settings produce.
 */
package com.company.product.updater.database;

import com.company.product.PlatformConstants;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.updater.database.call.CreateDatabaseRequest;
import com.company.product.updater.database.call.OverwriteDatabaseSettingsRequest;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Services on a fresh database: embedded H2 under a temporary userdata folder, or the PostgreSQL
 * database named by BACKEND_PG_URL, BACKEND_PG_USER and BACKEND_PG_PASSWORD (.ci/run starts it),
 * emptied first.
 */
final class TestDatabases {
    /**
     * Classpath name of the Hibernate configuration passed wherever a config path is needed.
     */
    static final String CONFIG = "hibernate.cfg.xml";
    /**
     * Environment variables override these defaults, which point at a local server with user and
     * password "backend".
     */
    static final String PG_URL = System.getenv().getOrDefault("BACKEND_PG_URL", "jdbc:postgresql://localhost:5432/backend");
    static final String PG_USER = System.getenv().getOrDefault("BACKEND_PG_USER", "backend");
    static final String PG_PASSWORD = System.getenv().getOrDefault("BACKEND_PG_PASSWORD", "backend");

    static DatabaseManagementService service(Path userdata, boolean postgres) throws Exception {
        DatabaseManagementService service = new DatabaseManagementService(new UserdataSettingsService(userdata.toFile()));
        // The H2 URL keeps the _PATH_ placeholder and the path is userdata/db, so the database
        // file lands inside the temporary folder as db/product01.mv.db.
        OverwriteDatabaseSettingsRequest settings = postgres
                ? new OverwriteDatabaseSettingsRequest().setDriverClass("org.postgresql.Driver")
                .setDialect("org.hibernate.dialect.PostgreSQL10Dialect").setUrl(PG_URL).setUsername(PG_USER).setPassword(PG_PASSWORD)
                : new OverwriteDatabaseSettingsRequest().setDriverClass("org.h2.Driver").setDialect("org.hibernate.dialect.H2Dialect")
                .setUrl("jdbc:h2:_PATH_/product01").setPath(userdata.resolve("db").toString()).setUsername("sa").setPassword("");
        service.overwriteDatabaseSettings(settings);
        // Only PostgreSQL outlives a test; dropping and recreating the public schema removes
        // whatever earlier runs left, while H2 starts empty in each new folder.
        if (postgres) {
            execute(service.getConfigurationFor("0", true), "drop schema public cascade; create schema public");
        }
        return service;
    }

    static DatabaseConfiguration create(DatabaseManagementService service, String build) throws Exception {
        // Creates the master tenant "0" with the regular schema files and records build as its
        // version.
        service.createDatabase(new CreateDatabaseRequest().setTid("0").setIsMaster(true).setDbConfigPath(CONFIG)
                .setDbEmptyCheckQuery(PlatformConstants.EMPTY_CHECK_QUERY).setCurrentBuild(build)
                .setDbInitialSchemaPath("db/initial-schema.xml").setDbChangelogSchemaPath("db/changelog.xml"));
        // Returns the configuration the service now resolves, with _PATH_ already replaced for H2.
        return service.getConfigurationFor("0", true);
    }

    /**
     * Opens a new connection on every call; the caller must close it.
     */
    static Connection connect(DatabaseConfiguration dc) throws SQLException {
        return DriverManager.getConnection(dc.getUrl(), dc.getUser(), dc.getPassword());
    }

    static void execute(DatabaseConfiguration dc, String sql) throws SQLException {
        try (Connection connection = connect(dc); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /**
     * The first column of the query's first row, or null when there is none.
     */
    static String query(DatabaseConfiguration dc, String sql) throws SQLException {
        try (Connection connection = connect(dc); Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(sql)) {
            // Only the first column of the first row is read; any further rows are ignored.
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
