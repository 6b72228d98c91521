/*
 * Handles the embedded H2 database, whose file it looks for in the configuration's path under
 * either of two extensions. Creation and both backups first check the free disk space against a
 * minimum in megabytes. The upgrade backup copies the file directly, while the scheduled backup
 * looks up the master configuration and has the open database write a zip of itself through the
 * service's runCustomUpdate. checkFreeSpace climbs to the nearest existing folder, so a backup
 * folder that does not exist yet can still be measured.
 */
package com.company.product.updater.database.strategy;

import com.company.product.PlatformConstants;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.DatabaseManagementServiceException;
import com.company.product.updater.database.DatabaseNotEnoughFreeSpace;
import com.company.product.updater.database.call.BackupDatabaseRequest;
import com.company.product.updater.database.call.RunPeriodicDatabaseBackupRequest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.PreparedStatement;

import org.joda.time.DateTime;

/**
 * The embedded H2 database, whose files lie in the configuration's path.
 */
public class EmbeddedDatabaseManagementStrategy implements DatabaseManagementStrategy {
    @Override
    public void checkCreateDatabasePrerequisites(DatabaseConfiguration dc) throws DatabaseNotEnoughFreeSpace {
        // Measures the disk of the database path, which may not exist yet before creation.
        checkFreeSpace(new File(dc.getPath()), PlatformConstants.DB_MINIMUM_LOCAL_DISK_FREE_SPACE_MB);
    }

    /**
     * Copies the database file into the backup folder.
     */
    @Override
    public void runDatabaseBackupOnUpgrade(BackupDatabaseRequest request) throws DatabaseManagementServiceException {
        File databaseFile = databaseFile(request.getConfiguration());
        File backupFolder = new File(request.getBackupFolder());
        // The needed room is the file size in whole megabytes, rounded down, plus a fixed margin:
        // a file of 250.7 MB counts as 250 plus DB_BACKUP_MIN_ADDITIONAL_FREE_SPACE_MB, and a
        // missing file counts as 0.
        checkFreeSpace(backupFolder, databaseFile.length() / PlatformConstants.SIZE_MB + PlatformConstants.DB_BACKUP_MIN_ADDITIONAL_FREE_SPACE_MB);
        try {
            // Creates the folder first, since Files.copy does not create the target's parent.
            Files.createDirectories(backupFolder.toPath());
            // The copy keeps the database file's name, so each upgrade backup replaces the one
            // before it.
            Files.copy(databaseFile.toPath(), new File(backupFolder, databaseFile.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new DatabaseManagementServiceException(e);
        }
    }

    /**
     * Lets the open master database write a zip of itself into the backup folder.
     */
    @Override
    public void runDatabaseBackupOnSchedule(RunPeriodicDatabaseBackupRequest request, DatabaseManagementService service) throws DatabaseManagementServiceException {
        DatabaseConfiguration dc = service.getConfigurationFor(request.getMasterTenantUuid(), true);
        File backupFolder = new File(request.getBackupFolder());
        // The same sum as the upgrade backup, with the periodic margin instead.
        checkFreeSpace(backupFolder, databaseFile(dc).length() / PlatformConstants.SIZE_MB + PlatformConstants.DB_PERIODIC_BACKUP_MIN_ADDITIONAL_FREE_SPACE_MB);
        // The timestamp to the second gives each scheduled run its own zip instead of replacing
        // the last.
        File backupFile = new File(backupFolder, PlatformConstants.FILE_TENANT_DB + "-" + DateTime.now().toString("yyyyMMdd-HHmmss") + ".zip");
        // The BACKUP TO statement runs on the connection that runCustomUpdate hands to the lambda,
        // so the database writes the zip while it is open.
        service.runCustomUpdate(dc, null, request.getDbConfigPath(), connection -> {
            try (PreparedStatement statement = connection.prepareStatement("BACKUP TO ?")) {
                // Bound as a parameter, the path needs no quoting inside the SQL.
                statement.setString(1, backupFile.getAbsolutePath());
                statement.execute();
            }
        });
    }

    private static File databaseFile(DatabaseConfiguration dc) {
        File databaseFile = new File(dc.getPath(), PlatformConstants.FILE_TENANT_DB + PlatformConstants.FILE_H2_DB_EXT);
        // Prefers the first extension and otherwise returns the alternative file, whether or not
        // it exists; a missing file then has length 0.
        return databaseFile.exists() ? databaseFile : new File(dc.getPath(), PlatformConstants.FILE_TENANT_DB + PlatformConstants.FILE_H2_ALTERNATIVE_DB_EXT);
    }

    /**
     * Measures the free space on the disk of the folder, or of its nearest existing parent.
     */
    private static void checkFreeSpace(File folder, long neededMb) throws DatabaseNotEnoughFreeSpace {
        // The absolute form gives a parent chain up to the root, so the loop climbs from a
        // relative name to an existing ancestor.
        File existing = folder.getAbsoluteFile();
        while (!existing.exists()) {
            existing = existing.getParentFile();
        }
        // Usable space on the ancestor's disk in whole megabytes, rounded down.
        long freeMb = existing.getUsableSpace() / PlatformConstants.SIZE_MB;
        // For 300 MB needed and 299 free, this throws with both figures.
        if (freeMb < neededMb) {
            throw new DatabaseNotEnoughFreeSpace(neededMb, freeMb);
        }
    }
}
