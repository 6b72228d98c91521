/*
 * What a caller of the library writes: the service from a Spring context, an embedded H2 database
 * under ./userdata, and each job's result in a line. Run it twice: the second run finds the
 * database no longer empty and syncs the initial schema instead of creating it.
 */
import com.company.product.PlatformConstants;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.call.BackupDatabaseRequest;
import com.company.product.updater.database.call.CreateDatabaseRequest;
import com.company.product.updater.database.call.OverwriteDatabaseSettingsRequest;

import java.io.File;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static com.company.product.updater.database.strategy.DatabaseManagementStrategy.*;

/**
 * Runs the whole flow once from main: configure, check, create, record a setting, check again,
 * then back up.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        String config = "hibernate.cfg.xml";
        String build = "1.0.0";
        // Scanning the product's root package finds the service bean; try-with-resources closes
        // the context, and the beans in it, once the last step has printed or any step has thrown.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.company.product")) {
            DatabaseManagementService service = context.getBean(DatabaseManagementService.class);
            // The URL holds DB_URL_PATH_TOKEN, which DatabaseConfiguration.getUrl replaces by the
            // absolute userdata/db path set here, so the database file lies in that folder
            // whatever the working directory.
            service.overwriteDatabaseSettings(new OverwriteDatabaseSettingsRequest().setDriverClass("org.h2.Driver")
                    .setDialect("org.hibernate.dialect.H2Dialect").setUrl("jdbc:h2:" + PlatformConstants.DB_URL_PATH_TOKEN + "/" + PlatformConstants.FILE_TENANT_DB)
                    .setPath(new File(PlatformConstants.PATH_USERDATA, PlatformConstants.PATH_DB).getAbsolutePath())
                    .setUsername("sa").setPassword(""));
            // The configuration of the master tenant, with true as the master flag; every later
            // call uses this same dc.
            DatabaseConfiguration dc = service.getConfigurationFor(PlatformConstants.MASTER_TENANT_UUID, true);
            System.out.println("configuration: " + dc);
            // Only the empty flag is printed here; the full response comes after creation, where
            // the emptiness, version and multitenancy answers reflect the created schema.
            System.out.println("empty before createDatabase: " + service.checkCompatibleDatabaseDetailed(dc, config, build, false,
                    PRODUCT_VERSION_QUERY, MULTITENANCY_MODE_QUERY, PlatformConstants.EMPTY_CHECK_QUERY,
                    service.getDatabaseEncryptionKey(), DB_ENCRYPTION_QUERY).isEmptyDatabase());

            // The request repeats the master tenant and flag of dc and the same config and build,
            // so the database created here is the one the later checks open.
            service.createDatabase(new CreateDatabaseRequest().setTid(PlatformConstants.MASTER_TENANT_UUID).setIsMaster(true)
                    .setDbConfigPath(config).setDbEmptyCheckQuery(PlatformConstants.EMPTY_CHECK_QUERY).setCurrentBuild(build)
                    .setDbInitialSchemaPath("db/initial-schema.xml").setDbChangelogSchemaPath("db/changelog.xml"));
            System.out.println("createDatabase: done");
            // PRODUCT_CONFIGURATION_SAVE_SQL merges one row per map entry, inserting
            // multitenancy.mode = false when absent and updating it otherwise, so the row is there
            // for MULTITENANCY_MODE_QUERY in the check at 46.
            service.saveProductConfiguration(dc, config, PRODUCT_CONFIGURATION_SAVE_SQL, Map.of("multitenancy.mode", "false"));
            System.out.println("saveProductConfiguration: multitenancy.mode=false");
            System.out.println("checkDatabaseConnection: " + service.checkDatabaseConnection(dc, config, 5));
            // PRODUCT_ALIVE_QUERY returns the database's time and the last heartbeat in epoch
            // seconds, and DB_ALIVE_IN_SECONDS is passed beside them; the label expects no running
            // product to hold the database.
            System.out.println("checkDatabaseBeingUsed (free): " + service.checkDatabaseBeingUsed(dc, config,
                    PRODUCT_ALIVE_QUERY, PlatformConstants.EMPTY_CHECK_QUERY, PlatformConstants.DB_ALIVE_IN_SECONDS));
            System.out.println("checkCompatibleDatabaseDetailed: " + service.checkCompatibleDatabaseDetailed(dc, config, build, false,
                    PRODUCT_VERSION_QUERY, MULTITENANCY_MODE_QUERY, PlatformConstants.EMPTY_CHECK_QUERY,
                    service.getDatabaseEncryptionKey(), DB_ENCRYPTION_QUERY));
            // Under DatabaseManagementStrategy.doesRequireUpdate, for example, a recorded build of
            // 1.0.0 compares as 0 against build 1.0.0 and gives updateRequired false, while no
            // recorded build gives true.
            System.out.println("doesRequireUpdate: " + service.doesRequireUpdate(build, dc));
            // The backup folder is relative to PATH_USERDATA, beside the database folder rather
            // than inside it.
            File backupFolder = new File(PlatformConstants.PATH_USERDATA, "backup");
            service.runDatabaseBackupOnUpgrade(new BackupDatabaseRequest().setConfiguration(dc).setBackupFolder(backupFolder.getPath()));
            // Listing the folder after the backup shows every file it holds, backups of earlier
            // runs included.
            System.out.println("runDatabaseBackupOnUpgrade: " + String.join(", ", backupFolder.list()));
        }
    }
}
