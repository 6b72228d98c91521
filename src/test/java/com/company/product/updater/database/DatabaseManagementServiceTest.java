/*
 * Exercises DatabaseManagementService against real databases built through TestDatabases, covering
 * stored settings, creation, Liquibase upgrades, connection and use checks, compatibility checks,
 * configuration saves, custom updates and backups. JUnit gives each test a fresh temporary
 * userdata folder, so the settings and embedded H2 files written by one test never reach another.
 * The parameterized tests run once on embedded H2 and once on PostgreSQL, whose public schema
 * TestDatabases empties first. Most tests follow the same order: build a service, create the
 * database at some build, call the method under test, then inspect the tables directly with query
 * or execute, bypassing the service.
 */
package com.company.product.updater.database;

import static com.company.product.PlatformConstants.EMPTY_CHECK_QUERY;
import static com.company.product.updater.database.TestDatabases.CONFIG;
import static com.company.product.updater.database.TestDatabases.connect;
import static com.company.product.updater.database.TestDatabases.create;
import static com.company.product.updater.database.TestDatabases.execute;
import static com.company.product.updater.database.TestDatabases.query;
import static com.company.product.updater.database.TestDatabases.service;
import static com.company.product.updater.database.strategy.DatabaseManagementStrategy.DB_ENCRYPTION_QUERY;
import static com.company.product.updater.database.strategy.DatabaseManagementStrategy.MULTITENANCY_MODE_QUERY;
import static com.company.product.updater.database.strategy.DatabaseManagementStrategy.PRODUCT_ALIVE_QUERY;
import static com.company.product.updater.database.strategy.DatabaseManagementStrategy.PRODUCT_CONFIGURATION_SAVE_SQL;
import static com.company.product.updater.database.strategy.DatabaseManagementStrategy.PRODUCT_VERSION_QUERY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.PlatformConstants;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.updater.database.DatabaseManagementService.DatabaseUseState;
import com.company.product.updater.database.call.BackupDatabaseRequest;
import com.company.product.updater.database.call.CheckCompatibleDatabaseResponse;
import com.company.product.updater.database.call.CheckCompatibleDatabaseResponse.COMPATIBLE_TYPE;
import com.company.product.updater.database.call.OverwriteDatabaseSettingsRequest;
import com.company.product.updater.database.call.ReadDatabaseSettingsResponse;
import com.company.product.updater.database.call.RunPeriodicDatabaseBackupRequest;
import com.company.product.updater.database.call.RunScriptsRequest;
import com.company.product.updater.database.call.UpdateCheckResponse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class DatabaseManagementServiceTest {
    /**
     * JUnit creates and deletes this folder around each test method; it serves as the userdata
     * folder that holds the saved settings and, for H2, the database under db.
     */
    @TempDir
    Path dir;

    @Test
    void settingsLastAcrossRuns() throws Exception {
        // A second service built on the same folder at the end must read back what this one wrote,
        // so the settings have to be stored in the folder and not only kept in this object.
        DatabaseManagementService service = new DatabaseManagementService(new UserdataSettingsService(dir.toFile()));
        service.overwriteDatabaseSettings(new OverwriteDatabaseSettingsRequest().setDriverClass("org.h2.Driver")
                .setDialect("H2").setUrl("jdbc:h2:_PATH_/old").setPath("/data/db").setUsername("sa").setPassword("secret"));
        // These single-field overwrites replace only the URL and dialect; the driver, path,
        // username and password from the full request survive, as the expected response below
        // shows.
        service.overwriteDatabaseUrl("jdbc:h2:_PATH_/product01");
        service.overwriteDatabaseDialect("org.hibernate.dialect.H2Dialect");

        DatabaseManagementService next = new DatabaseManagementService(new UserdataSettingsService(dir.toFile()));
        assertEquals(new ReadDatabaseSettingsResponse("org.h2.Driver", "org.hibernate.dialect.H2Dialect",
                "jdbc:h2:_PATH_/product01", "/data/db", "sa", "secret"), next.readDatabaseSettings());
        // The concatenation shows that getDatabasePath returns the stored "/data/db" and that the
        // encryption key was never set, so it prints as "null".
        assertEquals("jdbc:h2:_PATH_/product01/data/dborg.hibernate.dialect.H2Dialectnull",
                next.getDatabaseUrl() + next.getDatabasePath() + next.getDatabaseDialect() + next.getDatabaseEncryptionKey());
        DatabaseConfiguration dc = next.getConfigurationFor("0", true);
        // For tenant "0" the _PATH_ placeholder in "jdbc:h2:_PATH_/product01" is replaced by the
        // stored path, giving "jdbc:h2:/data/db/product01".
        assertEquals("jdbc:h2:/data/db/product01", dc.getUrl());
        assertTrue(dc.isEmbedded());
        // The configuration's string form must not expose the stored password.
        assertFalse(dc.toString().contains("secret"));
        // With an explicit URL the long overload returns that URL unchanged, here for tenant "1"
        // with false as its second argument and empty path and dialect.
        assertEquals("jdbc:postgresql://h:5432/db", next.getConfigurationFor("1", false, "jdbc:postgresql://h:5432/db",
                "", "org.postgresql.Driver", "", "u", "p").getUrl());
    }

    @ParameterizedTest(name = "postgres={0}")
    @ValueSource(booleans = {false, true})
    void createsDatabaseAndTellsWhetherABuildNeedsAnUpdate(boolean postgres) throws Exception {
        // Runs once with H2 and once with PostgreSQL, so both strategies must give the same
        // answers.
        DatabaseManagementService service = service(dir, postgres);
        DatabaseConfiguration dc = create(service, "1.2.0");

        // A freshly created database reports multitenancy as "false", has an empty events table
        // and records InsertProductConfiguration as an applied changeset.
        assertEquals("false", query(dc, MULTITENANCY_MODE_QUERY));
        assertEquals("0", query(dc, "select count(*) from events"));
        assertEquals("InsertProductConfiguration", query(dc, PlatformConstants.DB_CHANGESET_APPLIED_QUERY));
        // The stored version is 1.2.0: asking with the same build needs no update, while 1.10.0
        // does, so builds are not compared as plain strings, where "1.10.0" would sort before
        // "1.2.0". The second value in both responses is the stored version, not the build asked
        // about.
        assertEquals(new UpdateCheckResponse(false, "1.2.0"), service.doesRequireUpdate("1.2.0", dc));
        assertEquals(new UpdateCheckResponse(true, "1.2.0"), service.doesRequireUpdate("1.10.0", dc));
    }

    @ParameterizedTest(name = "postgres={0}")
    @ValueSource(booleans = {false, true})
    void upgradeSyncsInitialSchemaAndRunsOnlyNewChangesets(boolean postgres) throws Exception {
        DatabaseManagementService service = service(dir, postgres);
        // The database starts at 1.0.0 with the regular changelog and is then upgraded with the
        // test-only schema files.
        DatabaseConfiguration dc = create(service, "1.0.0");
        // Stores the value 3 under the master cache size setting so that, on H2, the upgrade can
        // be seen turning it into CACHE_SIZE 3 * 1024 = 3072.
        execute(dc, "insert into product_configuration values ('" + PlatformConstants.SETTING_DB_H2_MASTER_CACHE_SIZE_MB + "', '3')");

        // Tracking update changesets makes the response count how many changesets ran as an
        // update.
        int count = service.runLiquibaseScripts(new RunScriptsRequest().setDc(dc).setTrackUpdateChangesets(true)
                .setConfigPath(CONFIG).setEmptyCheckQuery(EMPTY_CHECK_QUERY).setCurrentBuild("1.1.0")
                .setInitialDbSchemaPath("db/test-initial-schema.xml").setChangelogDbSchemaPath("db/test-changelog.xml"))
                .getUpdateChangesetRunCount();

        // Exactly one changeset counts as an update run.
        assertEquals(1, count);
        assertEquals("2", query(dc, "select count(*) from events"));
        // CreateNeverRun is recorded in databasechangelog although no never_run table exists, so
        // that changeset is marked as applied without being executed.
        assertEquals("1", query(dc, "select count(*) from databasechangelog where id = 'CreateNeverRun'"));
        assertEquals("0", query(dc, "select count(*) from information_schema.tables where lower(table_name) = 'never_run'"));
        // After the run the stored version is the build passed in, 1.1.0.
        assertEquals("1.1.0", query(dc, PRODUCT_VERSION_QUERY));
        // information_schema.settings with CACHE_SIZE is specific to H2, so the check is skipped
        // on PostgreSQL.
        if (!postgres) {
            assertEquals(String.valueOf(3 * 1024), query(dc, "select value from information_schema.settings where name = 'CACHE_SIZE'"));
        }
        // CHANGESET_CONTEXT must be empty again once the run returns, so no changeset state
        // outlives the run.
        assertNull(DatabaseManagementService.CHANGESET_CONTEXT.get());
    }

    @Test
    void failingUpgradeIsWrapped() throws Exception {
        DatabaseManagementService service = service(dir, false);
        DatabaseConfiguration dc = create(service, "1.0.0");
        // The changelog path names a file that does not exist, so the run fails; the failure must
        // surface as DatabaseManagementServiceException.
        assertThrows(DatabaseManagementServiceException.class, () -> service.runLiquibaseScripts(new RunScriptsRequest()
                .setDc(dc).setConfigPath(CONFIG).setEmptyCheckQuery(EMPTY_CHECK_QUERY).setCurrentBuild("1.1.0")
                .setInitialDbSchemaPath("db/initial-schema.xml").setChangelogDbSchemaPath("db/missing.xml")));
        // A failed upgrade leaves the stored version at 1.0.0 instead of moving it to the
        // requested 1.1.0.
        assertEquals("1.0.0", query(dc, PRODUCT_VERSION_QUERY));
    }

    @Test
    void checksConnection() throws Exception {
        DatabaseManagementService service = service(dir, false);
        DatabaseConfiguration dc = service.getConfigurationFor("0", true);
        // With the real Hibernate configuration the check returns true; an unknown configuration
        // file makes it return false rather than throw.
        assertTrue(service.checkDatabaseConnection(dc, CONFIG, 5));
        assertFalse(service.checkDatabaseConnection(dc, "missing.cfg.xml", 5));
    }

    @Test
    void emptyDatabaseIsNotUsed() throws Exception {
        DatabaseManagementService service = service(dir, false);
        DatabaseConfiguration dc = service.getConfigurationFor("0", true);
        // No schema exists here because create never ran, and checkDatabaseBeingUsed returns true
        // for such a database.
        assertTrue(service.checkDatabaseBeingUsed(dc, CONFIG, PRODUCT_ALIVE_QUERY, EMPTY_CHECK_QUERY, 30));
    }

    @Test
    void heartbeatDecidesWhetherDatabaseIsUsed() throws Exception {
        DatabaseManagementService service = service(dir, false);
        DatabaseConfiguration dc = create(service, "1.0.0");
        // Writes product.alive as the current epoch second minus ago seconds, then waits on a
        // sampler that reads that heartbeat. The merge ... key syntax is H2's, which is why this
        // test uses H2 only.
        Function<String, DatabaseUseState> waitWithHeartbeatAgo = ago -> {
            try (Connection connection = connect(dc)) {
                connection.createStatement().execute("merge into product_configuration key (config_name) values ('product.alive', "
                        + "cast(extract(epoch from current_timestamp) as bigint) - " + ago + ")");
                return service.waitUntilDatabaseNotUsed(() -> service.sampleProductAlive(connection, PRODUCT_ALIVE_QUERY, EMPTY_CHECK_QUERY, 30),
                        () -> false, 30, 300, 1000, 50, 10);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };

        // A heartbeat 5 seconds old gives USED and one 31 seconds old gives NOT_USED, on either
        // side of the 30 passed to sampleProductAlive.
        assertEquals(DatabaseUseState.USED, waitWithHeartbeatAgo.apply("5"));
        assertEquals(DatabaseUseState.NOT_USED, waitWithHeartbeatAgo.apply("31"));
        AtomicInteger polls = new AtomicInteger();
        // The stop supplier returns true from its fourth call, and the wait then ends with STOPPED
        // even though the sample never changes.
        assertEquals(DatabaseUseState.STOPPED, service.waitUntilDatabaseNotUsed(
                () -> new DatabaseManagementService.ProductAliveSample(false, 1L), () -> polls.incrementAndGet() > 3, 30, 5000, 1000, 50, 10));
        // An exception thrown by the sampler is wrapped in DatabaseManagementServiceException with
        // the original kept as the cause.
        DatabaseManagementServiceException failure = assertThrows(DatabaseManagementServiceException.class, () -> service.waitUntilDatabaseNotUsed(
                () -> { throw new IllegalStateException("down"); }, () -> false, 30, 200, 1000, 50, 10));
        assertEquals("down", failure.getCause().getMessage());
    }

    @Test
    void checksCompatibility() throws Exception {
        DatabaseManagementService service = service(dir, false);
        DatabaseConfiguration dc = service.getConfigurationFor("0", true);
        // Each check opens its own connection and asks for build 1.2.0 with the given multitenancy
        // flag, the same key string and the encryption query.
        Function<Boolean, CheckCompatibleDatabaseResponse> check = multitenancy -> {
            try (Connection connection = connect(dc)) {
                return service.checkCompatibleDatabase(connection, "1.2.0", multitenancy, PRODUCT_VERSION_QUERY,
                        MULTITENANCY_MODE_QUERY, EMPTY_CHECK_QUERY, "a2V5", DB_ENCRYPTION_QUERY);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };

        // Before any script runs, the detailed check reports the database as empty.
        assertTrue(service.checkCompatibleDatabaseDetailed(dc, CONFIG, "1.2.0", false, PRODUCT_VERSION_QUERY,
                MULTITENANCY_MODE_QUERY, EMPTY_CHECK_QUERY, "a2V5", DB_ENCRYPTION_QUERY).isEmptyDatabase());
        // The regular schema is created directly through runLiquibaseScripts, without a current
        // build or update tracking.
        service.runLiquibaseScripts(new RunScriptsRequest().setDc(dc).setConfigPath(CONFIG).setEmptyCheckQuery(EMPTY_CHECK_QUERY)
                .setInitialDbSchemaPath("db/initial-schema.xml").setChangelogDbSchemaPath("db/changelog.xml"));
        try (Connection connection = connect(dc)) {
            assertFalse(service.checkDatabaseEmpty(connection, EMPTY_CHECK_QUERY));
        }
        // With the version row gone but the changeset record still there, the response still
        // reports the product configuration changeset as applied.
        execute(dc, "delete from product_configuration where config_name = 'product.version'");
        assertTrue(check.apply(false).isProductConfigurationChangeSetApplied());
        // Once the changeset record is deleted too, the database is neither compatible nor marked
        // as having that changeset.
        execute(dc, "delete from databasechangelog where id = 'InsertProductConfiguration'");
        CheckCompatibleDatabaseResponse noVersion = check.apply(false);
        assertFalse(noVersion.isCompatible() || noVersion.isProductConfigurationChangeSetApplied());

        // A stored version of 1.10.0, newer than the running 1.2.0, gives a response whose third
        // value carries the stored 1.10.0.
        execute(dc, "insert into product_configuration values ('product.version', '1.10.0')");
        assertEquals(new CheckCompatibleDatabaseResponse(false, false, "1.10.0"), check.apply(false));
        execute(dc, "update product_configuration set config_value = '1.2.0' where config_name = 'product.version'");
        // The versions match and the database is single-tenant; asking for multitenancy gives
        // MULTI_TO_SINGLE.
        assertEquals(COMPATIBLE_TYPE.MULTI_TO_SINGLE, check.apply(true).getCompatibleType());
        execute(dc, "update product_configuration set config_value = 'true' where config_name = 'multitenancy.mode'");
        // With the database switched to multitenancy, asking for single-tenant mode gives
        // SINGLE_TO_MULTI.
        assertEquals(COMPATIBLE_TYPE.SINGLE_TO_MULTI, check.apply(false).getCompatibleType());
        // Both sides are multitenant, yet without an encryption check row the response is (false,
        // false, "").
        assertEquals(new CheckCompatibleDatabaseResponse(false, false, ""), check.apply(true));
        // Adding a database.encryption.check row turns the second value of the response to true.
        execute(dc, "insert into product_configuration values ('database.encryption.check', 'AAAAAAAAAAAAAAAAAAAAAA==')");
        assertEquals(new CheckCompatibleDatabaseResponse(false, true, ""), check.apply(true));
        // The overload that takes a configuration and config path reduces the same state to a
        // plain false.
        assertFalse(service.checkCompatibleDatabase(dc, CONFIG, "1.2.0", true, PRODUCT_VERSION_QUERY,
                MULTITENANCY_MODE_QUERY, EMPTY_CHECK_QUERY, "a2V5", DB_ENCRYPTION_QUERY));
    }

    @Test
    void savesProductConfigurationInOneTransaction() throws Exception {
        DatabaseManagementService service = service(dir, false);
        DatabaseConfiguration dc = create(service, "1.0.0");
        // A LinkedHashMap keeps insertion order, so "company" is written before "too.long" in the
        // failing save below.
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("multitenancy.mode", "true");
        // The apostrophe in the value must be stored verbatim, so values cannot be pasted into the
        // SQL unquoted.
        properties.put("company", "O'Brien");
        service.saveProductConfiguration(dc, CONFIG, PRODUCT_CONFIGURATION_SAVE_SQL, properties);
        assertEquals("true", query(dc, MULTITENANCY_MODE_QUERY));
        assertEquals("O'Brien", query(dc, "select config_value from product_configuration where config_name = 'company'"));

        properties.put("company", "Other");
        // A 5000-character value makes the second save fail. "company" was already changed to
        // "Other" earlier in that same save, yet it still reads "O'Brien" afterwards, showing that
        // all entries of one call commit together or not at all.
        properties.put("too.long", "x".repeat(5000));
        assertThrows(DatabaseManagementServiceException.class,
                () -> service.saveProductConfiguration(dc, CONFIG, PRODUCT_CONFIGURATION_SAVE_SQL, properties));
        assertEquals("O'Brien", query(dc, "select config_value from product_configuration where config_name = 'company'"));
    }

    @Test
    void runsCustomUpdate() throws Exception {
        DatabaseManagementService service = service(dir, false);
        DatabaseConfiguration dc = create(service, "1.0.0");
        // The closure receives a connection to the configured database, and its insert is still
        // visible after the call returns.
        service.runCustomUpdate(dc, "event", CONFIG, connection -> connection.createStatement().execute("insert into events (message) values ('custom')"));
        assertEquals("custom", query(dc, "select message from events"));
    }

    @Test
    void backsUpEmbeddedDatabase() throws Exception {
        DatabaseManagementService service = service(dir, false);
        DatabaseConfiguration dc = create(service, "1.0.0");
        File upgradeFolder = dir.resolve("upgrade").toFile();
        // On H2 the upgrade backup copies the database file, so the copy in the backup folder must
        // have the same size as db/product01.mv.db.
        service.runDatabaseBackupOnUpgrade(new BackupDatabaseRequest().setConfiguration(dc).setBackupFolder(upgradeFolder.getPath()));
        assertEquals(Files.size(dir.resolve("db/product01.mv.db")), Files.size(upgradeFolder.toPath().resolve("product01.mv.db")));

        File scheduleFolder = dir.resolve("schedule").toFile();
        // The scheduled backup resolves the database itself from master tenant "0" and the config
        // path, and writes a .zip file into the folder.
        service.runDatabaseBackupOnSchedule(new RunPeriodicDatabaseBackupRequest().setMasterTenantUuid("0")
                .setDbConfigPath(CONFIG).setBackupFolder(scheduleFolder.getPath()));
        assertTrue(scheduleFolder.listFiles()[0].getName().endsWith(".zip"));
    }
}
