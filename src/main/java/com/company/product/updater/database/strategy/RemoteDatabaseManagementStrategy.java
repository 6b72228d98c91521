/*
 * Handles a remote PostgreSQL database: creation checks nothing on the local disk, and both
 * backups run pg_dump on the configuration, the scheduled one after looking up the master
 * configuration through the service. Each dump writes a new timestamped .sql file and turns a
 * non-zero exit into an exception carrying pg_dump's error output.
 */
package com.company.product.updater.database.strategy;

import com.company.product.PlatformConstants;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.DatabaseManagementServiceException;
import com.company.product.updater.database.call.BackupDatabaseRequest;
import com.company.product.updater.database.call.RunPeriodicDatabaseBackupRequest;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.joda.time.DateTime;

/**
 * The remote PostgreSQL database, backed up with pg_dump.
 */
public class RemoteDatabaseManagementStrategy implements DatabaseManagementStrategy {
    /**
     * The database lies on another machine, so the local disk sets no condition.
     */
    @Override
    public void checkCreateDatabasePrerequisites(DatabaseConfiguration dc) {
    }

    @Override
    public void runDatabaseBackupOnUpgrade(BackupDatabaseRequest request) throws DatabaseManagementServiceException {
        dump(request.getConfiguration(), request.getBackupFolder());
    }

    @Override
    public void runDatabaseBackupOnSchedule(RunPeriodicDatabaseBackupRequest request, DatabaseManagementService service) throws DatabaseManagementServiceException {
        dump(service.getConfigurationFor(request.getMasterTenantUuid(), true), request.getBackupFolder());
    }

    /**
     * Runs pg_dump on the URL without "jdbc:" and its parameters, into a new file of the folder.
     */
    private static void dump(DatabaseConfiguration dc, String backupFolder) throws DatabaseManagementServiceException {
        String url = dc.getUrl().replaceFirst("^jdbc:", "").replaceFirst("\\?.*$", "");
        File backupFile = new File(backupFolder, PlatformConstants.FILE_TENANT_DB + "-" + DateTime.now().toString("yyyyMMdd-HHmmss") + ".sql");
        try {
            // Creates the backup folder; the mkdirs result is not checked, and pg_dump reports a
            // folder it cannot write to.
            backupFile.getParentFile().mkdirs();
            // --no-password stops pg_dump from prompting, so the only password it gets comes from
            // PGPASSWORD.
            ProcessBuilder builder = new ProcessBuilder("pg_dump", "--no-password", "--username", dc.getUser(),
                    "--file", backupFile.getAbsolutePath(), "--dbname", url);
            // Passing the password through the environment keeps it off the command line.
            builder.environment().put("PGPASSWORD", dc.getPassword());
            // The dump goes to --file, so the standard output is thrown away and only the error
            // stream is read.
            builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            Process process = builder.start();
            // The error stream is read to its end before waitFor, so a full pipe cannot stall
            // pg_dump while this thread waits.
            String error = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new DatabaseManagementServiceException(error.trim());
            }
        } catch (IOException e) {
            throw new DatabaseManagementServiceException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the caught exception cleared, so callers further up
            // can still see it.
            Thread.currentThread().interrupt();
            throw new DatabaseManagementServiceException(e);
        }
    }
}
