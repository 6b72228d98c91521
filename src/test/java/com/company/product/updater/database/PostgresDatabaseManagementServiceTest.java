/*
 * Runs backup, connection and use checks against the PostgreSQL database that TestDatabases
 * empties first, so these tests need that server to be reachable. Backups are judged by reading
 * the dump as text and looking for the multitenancy.mode key that database creation stores.
 */
package com.company.product.updater.database;

import static com.company.product.PlatformConstants.EMPTY_CHECK_QUERY;
import static com.company.product.updater.database.TestDatabases.CONFIG;
import static com.company.product.updater.database.TestDatabases.create;
import static com.company.product.updater.database.TestDatabases.execute;
import static com.company.product.updater.database.TestDatabases.service;
import static com.company.product.updater.database.strategy.DatabaseManagementStrategy.PRODUCT_ALIVE_QUERY;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.updater.database.call.BackupDatabaseRequest;
import com.company.product.updater.database.call.RunPeriodicDatabaseBackupRequest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The remote database jobs, on the PostgreSQL server that .ci/run starts.
 */
class PostgresDatabaseManagementServiceTest {
    /**
     * A fresh folder per test, used as userdata and as the parent of the backup folders.
     */
    @TempDir
    Path dir;

    @Test
    void backsUpWithPgDump() throws Exception {
        DatabaseManagementService service = service(dir, true);
        DatabaseConfiguration dc = create(service, "1.0.0");
        File upgradeFolder = dir.resolve("upgrade").toFile();
        // On PostgreSQL the upgrade backup writes one text dump, which must contain the
        // multitenancy.mode row inserted at creation.
        service.runDatabaseBackupOnUpgrade(new BackupDatabaseRequest().setConfiguration(dc).setBackupFolder(upgradeFolder.getPath()));
        assertTrue(Files.readString(upgradeFolder.listFiles()[0].toPath()).contains("multitenancy.mode"));

        File scheduleFolder = dir.resolve("schedule").toFile();
        // The scheduled backup takes no configuration object; it resolves the database from tenant
        // "0" and the config path.
        service.runDatabaseBackupOnSchedule(new RunPeriodicDatabaseBackupRequest().setMasterTenantUuid("0")
                .setDbConfigPath(CONFIG).setBackupFolder(scheduleFolder.getPath()));
        assertTrue(Files.readString(scheduleFolder.listFiles()[0].toPath()).contains("multitenancy.mode"));
    }

    @Test
    void failingPgDumpCarriesItsError() throws Exception {
        DatabaseManagementService service = service(dir, true);
        DatabaseConfiguration dc = service.getConfigurationFor("0", true);
        // Same URL, driver, dialect and user as the working configuration, with a wrong password
        // and a null path.
        DatabaseConfiguration wrong = DatabaseConfiguration.create("0", true, dc.getUrl(), null, dc.getDriverClass(),
                dc.getDialect(), dc.getUser(), "wrong");
        DatabaseManagementServiceException e = assertThrows(DatabaseManagementServiceException.class, () -> service
                .runDatabaseBackupOnUpgrade(new BackupDatabaseRequest().setConfiguration(wrong).setBackupFolder(dir.toString())));
        // The exception message must carry the server's own error text, so the dump tool's error
        // output reaches the caller; the message is also passed to the assertion for diagnosis.
        assertTrue(e.getMessage().contains("password authentication failed"), e.getMessage());
    }

    @Test
    void checksConnectionAndUse() throws Exception {
        DatabaseManagementService service = service(dir, true);
        DatabaseConfiguration dc = create(service, "1.0.0");
        assertTrue(service.checkDatabaseConnection(dc, CONFIG, 5));
        // Points at port 1 on localhost, where the test expects no server, so the check must
        // return false rather than throw.
        DatabaseConfiguration refused = DatabaseConfiguration.create("0", true, "jdbc:postgresql://localhost:1/backend", null,
                dc.getDriverClass(), dc.getDialect(), dc.getUser(), dc.getPassword());
        assertFalse(service.checkDatabaseConnection(refused, CONFIG, 5));

        // A heartbeat of epoch second 0 is far older than the 30 passed in, and
        // checkDatabaseBeingUsed returns true for it.
        execute(dc, "insert into product_configuration values ('product.alive', '0')");
        assertTrue(service.checkDatabaseBeingUsed(dc, CONFIG, PRODUCT_ALIVE_QUERY, EMPTY_CHECK_QUERY, 30));
    }
}
