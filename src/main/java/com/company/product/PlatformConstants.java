/*
 * Gathers the product's shared constant values in one place: byte-size multipliers, log names,
 * relative paths, configuration keys, JDBC URL pattern parts, built-in tenant and user
 * identifiers, SQL probe queries, certificate and keystore locations, timeouts and encryption
 * settings. The class holds no mutable logic. A few strings are built from other constants at
 * class initialization, and other code reads the values directly; for example, HibernateUtils
 * takes the database probe timeouts from here.
 */
package com.company.product;

import com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong;

public class PlatformConstants {
    //--------bytes---------
    public static final long SIZE_GB = 1024L * 1024L * 1024L;
    public static final long SIZE_MB = 1024L * 1024L;
    public static final long SIZE_KB = 1024L;
    public static final long SIZE_TB = 1024L * 1024L * 1024L * 1024L;

    public static final String LOG_NAME_MAIN = "Main";
    public static final String LOG_NAME_SCHEDULING = "Scheduling";
    public static final String LOG_NAME_EVENTS = "Events";
    public static final String LOG_NAME_STDOUT = "STDOUT";
    public static final String LOG_JS = "Js";

    public static final String PATH_USERDATA = "userdata";
    public static final String PATH_TENANTS = "tenants";

    public static final String PATH_TOMCAT = "tomcat";
    public static final String PATH_TOMCAT_WORK = "work";
    /**
     * Concatenation of constants still gives a compile-time constant, here "userdata/tomcat/work",
     * with forward slashes as separators.
     */
    public static final String PATH_USERDATA_TOMCAT_WORK = PATH_USERDATA + "/" + PATH_TOMCAT + "/" + PATH_TOMCAT_WORK;
    public static final String PATH_DB = "db";
    public static final String FILE_TENANT_DB = "product01";
    /**
     * An H2 file may carry either extension, so the tenant database named by FILE_TENANT_DB can
     * appear as product01.h2.db or as product01.mv.db.
     */
    public static final String FILE_H2_DB_EXT = ".h2.db";
    public static final String FILE_H2_ALTERNATIVE_DB_EXT = ".mv.db";
    public static final String PATH_EXTERNAL_DB_DUMP = "externaldbdump";
    public static final String POSTGRESQL_TXT = "postgresql";

    /**
     * Seconds. HibernateUtils.connectionCheckBounds turns these three into connection properties
     * only when the configured database is PostgreSQL.
     */
    public static final int DB_PROBE_LOGIN_TIMEOUT_SECONDS = 15;
    public static final int DB_PROBE_SOCKET_TIMEOUT_SECONDS = 30;
    public static final int DB_PROBE_CONNECT_TIMEOUT_SECONDS = 10;

    public static final String DATABASE_JDBC_URL_TEMPLATE = "jdbc:{0}://{1}:{2}/{3}?{4}";
    /**
     * A match requires a '?' followed by at least one character, so a URL without parameters does
     * not match. The lazy host group ends at the first colon after "//".
     */
    public static final String DATABASE_JDBC_URL_REGEX = "jdbc:(.+?)://(.+?):(\\d+?)/(.+?)\\?(.+?)$";

    public static final String CONFIG_WEBUI_PORT = "webui.port";
    public static final String CONFIG_DB_URL = "database.url";
    public static final String CONFIG_DB_PATH = "database.path";
    public static final String CONFIG_DB_DIALECT = "database.dialect";
    public static final String CONFIG_DB_DRIVER_CLASS = "database.driverclass";
    public static final String CONFIG_DB_DRIVER_USER = "database.usr";
    public static final String CONFIG_DB_DRIVER_PASSWORD = "database.pass";
    public static final String DB_URL_PATH_TOKEN = "_PATH_";
    public static final String CONFIG_DATABASE_ENCRYPTION_KEY = "database.encryption.key";
    public static final String CONFIG_DB_ENABLE_SECOND_LEVEL_CACHE = "database.use.second.level.cache";
    public static final String SETTING_DB_H2_MASTER_CACHE_SIZE_MB = "system.database.h2.master.cache.size.megabyte";
    public static final String SETTING_DB_H2_TENANT_CACHE_SIZE_MB = "system.database.h2.tenant.cache.size.megabyte";

    /**
     * The master tenant is known both by numeric id 0 and by uuid string "0"; the two forms must
     * stay in step.
     */
    public static final Long MASTER_TENANT_ID = 0L;
    public static final String MASTER_TENANT_UUID = "0";

    //built-in users
    public static final Long DEFAULT_SYSTEM_USER_ID = 0L;
    public static final String DEFAULT_SYSTEM_USER = "SYSTEM";
    public static final String DEFAULT_SYSTEM_LOGIN = "8A9E9ED63750271B0137502757F80001";
    public static final String DEFAULT_ANONYMOUS_LOGIN = "anonymousUser";
    /**
     * Set to -1, which keeps it apart from the system user's id 0.
     */
    public static final Long DEFAULT_ANONYMOUS_USER_ID = -1L;

    public static final String PATH_AUTOUPDATE = "updates";
    public static final String PATH_AUTOUPDATE_INSTALL_DUMP_LOG = "logs/0/install-dump.log";

    public static final long DB_MINIMUM_LOCAL_DISK_FREE_SPACE_MB = 10;

    public static final long DB_BACKUP_MIN_ADDITIONAL_FREE_SPACE_MB = 10;
    public static final long DB_PERIODIC_BACKUP_MIN_ADDITIONAL_FREE_SPACE_MB = 200;

    /**
     * The string and the Class literal must name the same type. Moving or renaming that class
     * updates the import and the literal at compile time, but this string and the type names below
     * must be changed by hand.
     */
    public static final String HIBERNATE_DATETIME_TYPE = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong";
    public static final Class HIBERNATE_DATETIME_TYPE_CLASS = PersistentDateTimeAsMillisLong.class;
    public static final String HIBERNATE_STRING_LIST_TYPE = "com.company.product.utils.hibernate.list.string.StringList";

    public static final String HIBERNATE_PASSWORD_TYPE = "com.company.product.utils.hibernate.encryption.EncryptedString";
    public static final String HIBERNATE_BINARY_TYPE = "com.company.product.utils.hibernate.encryption.EncryptedString";

    public static final String TABLE_EVENTS = "Events";
    /**
     * Returns a row only when the Events table exists. Both spellings are tested because H2 keeps
     * unquoted identifiers in upper case, while PostgreSQL folds them to lower case.
     */
    public static final String EMPTY_CHECK_QUERY = "select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'";
    public static final Integer DB_ALIVE_IN_SECONDS = 30;

    public static final String PRODUCT_CONFIGURATION_CHANGESET_ID = "InsertProductConfiguration";
    /**
     * Run this presence check before DB_CHANGESET_APPLIED_QUERY, because selecting from a missing
     * table raises an SQL error instead of returning no rows.
     */
    public static final String DB_CHANGELOG_PRESENT_QUERY = "select * from information_schema.tables where table_name = 'DATABASECHANGELOG' or table_name = 'databasechangelog'";
    /**
     * The changeset id is written into the SQL literally rather than taken from
     * PRODUCT_CONFIGURATION_CHANGESET_ID, so changing one means changing the other.
     */
    public static final String DB_CHANGESET_APPLIED_QUERY = "select ID from DATABASECHANGELOG where ID = 'InsertProductConfiguration'";

    public static final Long DEFAULT_PORT = 4443L;

    public static final String TOMCAT_NATIVE_DIR = "native/win32";

    /**
     * The *_FILE_PATH variants name the same files from one directory higher, with the "tomcat/"
     * prefix added.
     */
    public static final String CONFIG_TOMCAT_WINDOWS = "conf/server-windows.xml";
    public static final String CONFIG_TOMCAT_LINUX = "conf/server-linux.xml";
    public static final String CONFIG_TOMCAT_WINDOWS_FILE_PATH = "tomcat/conf/server-windows.xml";
    public static final String CONFIG_TOMCAT_LINUX_FILE_PATH = "tomcat/conf/server-linux.xml";

    public static final String TOMCAT_CERT_DIR = "tomcat/cert";
    /**
     * Each certificate array holds two slots paired by index, so CERT_SERVER[1],
     * CERT_SERVER_PRIVATE[1] and CERT_SERVER_CA[1] belong together. Each *_RELATIVE array repeats
     * its partner without the leading "tomcat/".
     */
    public static final String CERT_KEYSTORE[] = new String[]{"tomcat/cert/.keystore", "tomcat/cert/.keystore2"};
    public static final String MSP_CERT_PATH = "tomcat/cert/msp.cert";
    public static final String MSP_CERT_KEYSTORE_PATH = "tomcat/cert/.msp_keystore";
    public static final String MSP_CERT_KEYSTORE_SOURCE_PATH = "tomcat/cert/.msp_keystore.source";
    public static final String CERT_SERVER[] = new String[]{"tomcat/cert/server.pem", "tomcat/cert/server2.pem"};
    public static final String CERT_SERVER_RELATIVE[] = new String[]{"cert/server.pem", "cert/server2.pem"};

    public static final String CERT_SERVER_PRIVATE[] = new String[]{"tomcat/cert/server_private.pem", "tomcat/cert/server_private2.pem"};
    public static final String CERT_SERVER_PRIVATE_RELATIVE[] = new String[]{"cert/server_private.pem", "cert/server_private2.pem"};
    public static final String CERT_SERVER_CA[] = new String[]{"tomcat/cert/server_ca.pem", "tomcat/cert/server_ca2.pem"};
    public static final String CERT_SERVER_CA_RELATIVE[] = new String[]{"cert/server_ca.pem", "cert/server_ca2.pem"};

    public static final String KEYSTORE_PATH = "cert/.keystore";
    /**
     * Formatting either pattern with "server1" gives "CN=server1"; when subject and issuer are
     * equal, the certificate is self-issued.
     */
    public static final String CERT_SUBJECT = "CN={0}";
    public static final String CERT_ISSUER = "CN={0}";

    public static final String KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER";
    public static final String ROOT_ALIAS = "root";
    public static final String KEY_ENTRY = "tomcat";
    public static final String DEFAULT_MD_ALGORITHM = "SHA-256";

    public static final int TIMEOUT_WAIT_SCHEDULING = 10000;

    public static final int TIMEOUT_WAIT_SCHEDULING_IF_ZERO = 1000;

    public static final int TIMEOUT_START_SCHEDULER = 10000;

    public static final String DATABASE_ENCRYPTION_TEST_VALUE = "aC7xn3.$";
    /**
     * Holds the same key string as CONFIG_DATABASE_ENCRYPTION_KEY.
     */
    public static final String DATABASE_ENCRYPTION_KEY = "database.encryption.key";
    /**
     * This is a Bouncy Castle algorithm name, so the BC provider must be registered for a cipher
     * lookup by this name to succeed.
     */
    public static final String DATABASE_ENCRYPTION_CIPHER = "PBEWithSHA256And256BitAES-CBC-BC";
    public static final byte[] DATABASE_ENCRYPTION_SALT = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};

    public static final String THIS_PRODUCT_CLASS_PREFIX = "com.product";

    public static final String MSP_ACTIVE_PROXY_CERT_KEYSTORE_PATH = "tomcat/cert/.msp_active_proxy_keystore";

    public static final String MSP_ACTIVE_PROXY_CERT_KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER";
}
