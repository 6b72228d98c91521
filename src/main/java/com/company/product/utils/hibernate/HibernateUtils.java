/*
 * Builds Hibernate SessionFactory instances from a configuration file plus connection settings,
 * and offers small JDBC and session helpers. Both factory paths go through configure, which loads
 * the file and then overrides the dialect, driver, URL, user and password. The connection-check
 * path also adds PostgreSQL timeouts from connectionCheckBounds. The other helpers close
 * statements, read generated keys, strip lazy proxies, recognise H2 or PostgreSQL by product name,
 * and run a closure with the H2 undo log switched off and then restored.
 */
package com.company.product.utils.hibernate;

import com.company.product.PlatformConstants;
import com.company.product.services.core.closure.ExecuteClosure;
import com.company.product.updater.database.DatabaseConfiguration;

import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Configuration;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;
import org.hibernate.stat.Statistics;

public class HibernateUtils {
    /**
     * Reads the five settings from dc in the argument order of the overload below; a null dc fails
     * at once.
     */
    public static SessionFactory create(URL configurationFile, DatabaseConfiguration dc) {
        return create(configurationFile, dc.getDialect(), dc.getUrl(), dc.getUser(), dc.getPassword(), dc.getDriverClass());
    }

    /**
     * Any Throwable, Errors included, is printed to stderr and rethrown inside a RuntimeException,
     * so callers only have to handle one unchecked type.
     */
    public static SessionFactory create(URL configurationFile, String dialect, String url, String user, String password, String driver_class) throws RuntimeException {
        try {
            return configure(configurationFile, dialect, url, user, password, driver_class).buildSessionFactory();
        } catch (Throwable ex) {
            System.err.println("Initial SessionFactory creation failed. " + ex);
            throw new RuntimeException(ex);
        }
    }

    public static SessionFactory createForConnectionCheck(URL configurationFile, DatabaseConfiguration dc) {
        try {
            Configuration configuration = configure(configurationFile,
                    dc.getDialect(),
                    dc.getUrl(),
                    dc.getUser(),
                    dc.getPassword(),
                    dc.getDriverClass());
            // These are applied after configure, so they replace any same-named properties from
            // the file. For a non-PostgreSQL database the map is empty and nothing changes.
            connectionCheckBounds(dc).forEach(configuration::setProperty);
            return configuration.buildSessionFactory();
        } catch (Throwable ex) {
            System.err.println("Initial SessionFactory creation failed. " + ex);
            throw new RuntimeException(ex);
        }
    }

    /** Connection timeout properties for PostgreSQL connection checks; empty for other databases. */
    static Map<String,String> connectionCheckBounds(DatabaseConfiguration dc) {
        if (!dc.isPostgresqlDatabase()) {
            return Collections.emptyMap();
        }
        // Values are strings because Hibernate properties are strings. Keys use the
        // hibernate.connection. prefix that Hibernate forwards to the JDBC driver, giving a 15 s
        // login, 30 s socket and 10 s connect timeout.
        Map<String,String> bounds = new LinkedHashMap<>();
        bounds.put("hibernate.connection.loginTimeout", String.valueOf(PlatformConstants.DB_PROBE_LOGIN_TIMEOUT_SECONDS));
        bounds.put("hibernate.connection.socketTimeout", String.valueOf(PlatformConstants.DB_PROBE_SOCKET_TIMEOUT_SECONDS));
        bounds.put("hibernate.connection.connectTimeout", String.valueOf(PlatformConstants.DB_PROBE_CONNECT_TIMEOUT_SECONDS));
        bounds.put("hibernate.connection.tcpKeepAlive", "true");
        return bounds;
    }

    private static Configuration configure(URL configurationFile, String dialect, String url, String user, String password, String driver_class) {
        // The XML file is loaded first, so the explicit settings that follow override whatever the
        // file gives for the same keys.
        return new Configuration().configure(configurationFile)
                .setProperty(AvailableSettings.DIALECT, dialect)
                .setProperty(AvailableSettings.DRIVER, driver_class)
                .setProperty(AvailableSettings.URL, url)
                .setProperty(AvailableSettings.USER, user)
                .setProperty(AvailableSettings.PASS, password);
    }

    public static void printStats(SessionFactory sf) {
        Statistics stats = sf.getStatistics();
        double queryCacheHitCount  = stats.getQueryCacheHitCount();
        double queryCacheMissCount = stats.getQueryCacheMissCount();
        // The counts are doubles, so the division is floating point: 3 hits and 1 miss give 0.75,
        // while no queries at all give 0/0, which prints as NaN.
        double queryCacheHitRatio =
                queryCacheHitCount / (queryCacheHitCount + queryCacheMissCount);

        System.out.println("Hibernate query hit ratio: " + queryCacheHitRatio);
    }

    public static void closeResource(Statement... statements) {
        // Null entries are skipped and a failing close is only logged, so every remaining
        // statement still gets closed.
        for (Statement s : statements) {
            if(s != null) {
                try {
                    s.close();
                } catch (SQLException sqlEx) {
                    sqlEx.printStackTrace();
                }
            }
        }
    }

    public static List<String> getGeneratedKeys(Statement stmt) throws SQLException {
        // Reads column 1 of each row as text. An insert with no generated keys yields an empty
        // list, and one generated id yields a list of one.
        List<String> result = new ArrayList<>(1);
        try (ResultSet rs = stmt.getGeneratedKeys()) {
            while ( rs.next() ) {
                result.add(rs.getString(1));
            }
        }
        return result;
    }

    public static <T> T unwrapObject(T object)
    {
        // A null or non-proxy object comes back unchanged. For a proxy, getImplementation loads
        // the real entity if it is not yet initialised, which needs an open session.
        if (object instanceof HibernateProxy) {
            HibernateProxy hibernateProxy = (HibernateProxy) object;
            LazyInitializer init = hibernateProxy.getHibernateLazyInitializer();
            return (T) init.getImplementation();
        } else {
            return object;
        }
    }

    public static Connection getConnection(Session session) {
        return session instanceof SessionImplementor ? ((SessionImplementor) session).connection() : null;
    }

    /**
     * The match ignores case, so product names such as "H2" or "PostgreSQL" from DatabaseMetaData
     * are recognised; null gives false.
     */
    public static boolean isH2(String databaseProductName) {
        return databaseProductName != null && databaseProductName.equalsIgnoreCase("h2");
    }

    public static boolean isPostgres(String databaseProductName) {
        return databaseProductName != null && databaseProductName.equalsIgnoreCase("postgresql");
    }

    public static boolean isH2(Connection connection) throws SQLException {
        return isH2(connection.getMetaData().getDatabaseProductName());
    }
    
    public static boolean isPostgres(Connection connection) throws SQLException {
        return isPostgres(connection.getMetaData().getDatabaseProductName());
    }

    public static void runWithoutH2UndoLog(Session session, ExecuteClosure closure) {
        try {
            // Disables the undo log on the session's own connection before the closure runs. On
            // databases other than H2 this step does nothing.
            session.doWork(connection -> {
                if (isH2(connection)) {
                    try (PreparedStatement stmt = connection.prepareStatement("SET UNDO_LOG 0")) {
                        stmt.execute();
                    }
                }
            });
            closure.execute();
        } catch (Exception e) {
            // Any exception from the closure or from the first doWork leaves wrapped in a new
            // RuntimeException.
            throw new RuntimeException(e);
        } finally {
            // Runs even when the closure fails, so H2 connections get the undo log switched back
            // on. An exception thrown here would replace the one already propagating.
            session.doWork(connection -> {
                if (isH2(connection)) {
                    try (PreparedStatement stmt = connection.prepareStatement("SET UNDO_LOG 1")) {
                        stmt.execute();
                    }
                }
            });
        }
    }
}
