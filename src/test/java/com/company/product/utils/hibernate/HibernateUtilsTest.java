/*
 * Tests HibernateUtils against an in-memory H2 database that DB_CLOSE_DELAY=-1 keeps alive between
 * connections. It covers the extra connection-check properties, running a closure with H2's undo
 * log switched off, and reading generated keys and closing statements.
 */
package com.company.product.utils.hibernate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.updater.database.DatabaseConfiguration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.Test;

class HibernateUtilsTest {
    /** PageStore tables, so that a rollback shows whether the undo log was on. */
    private static final DatabaseConfiguration H2 = DatabaseConfiguration.create("0", true, "jdbc:h2:mem:undo;MV_STORE=FALSE;DB_CLOSE_DELAY=-1",
            null, "org.h2.Driver", "org.hibernate.dialect.H2Dialect", "sa", "");

    @Test
    void connectionCheckTimeoutsOnlyForPostgres() {
        DatabaseConfiguration postgres = DatabaseConfiguration.create("0", true, "jdbc:postgresql://localhost:5432/backend",
                null, "org.postgresql.Driver", "org.hibernate.dialect.PostgreSQL10Dialect", "u", "p");
        // PostgreSQL gets four extra properties, among them a login timeout of "15", while H2 gets
        // none.
        assertEquals("15", HibernateUtils.connectionCheckBounds(postgres).get("hibernate.connection.loginTimeout"));
        assertEquals(4, HibernateUtils.connectionCheckBounds(postgres).size());
        assertTrue(HibernateUtils.connectionCheckBounds(H2).isEmpty());
    }

    @Test
    void undoLogIsOffOnlyWhileClosureRuns() throws Exception {
        try (SessionFactory sf = HibernateUtils.createForConnectionCheck(getClass().getClassLoader().getResource("hibernate.cfg.xml"), H2);
             Session session = sf.openSession()) {
            Connection connection = HibernateUtils.getConnection(session);
            // The table is created before autocommit is turned off, so later rollbacks cannot
            // remove it.
            connection.createStatement().execute("create table t (id int auto_increment primary key, v int)");
            connection.setAutoCommit(false);
            // Inside the closure the undo log is off, so the rollback leaves the inserted row in
            // place. The closure's exception comes back wrapped in a RuntimeException with the
            // original as cause.
            RuntimeException e = assertThrows(RuntimeException.class, () -> HibernateUtils.runWithoutH2UndoLog(session, () -> {
                insertAndRollBack(connection);
                throw new IllegalStateException("closure failed");
            }));
            assertEquals("closure failed", e.getCause().getMessage());
            // After the call the undo log is on again, so this insert really is rolled back.
            insertAndRollBack(connection);
            try (ResultSet rs = connection.createStatement().executeQuery("select count(*) from t")) {
                rs.next();
                // A count of 1 means only the row inserted inside the closure survived its
                // rollback.
                assertEquals(1, rs.getInt(1));
            }
        }
    }

    private static void insertAndRollBack(Connection connection) throws SQLException {
        connection.createStatement().execute("insert into t (v) values (1)");
        connection.rollback();
    }

    @Test
    void readsGeneratedKeys() throws Exception {
        try (SessionFactory sf = HibernateUtils.create(getClass().getClassLoader().getResource("hibernate.cfg.xml"), H2);
             Session session = sf.openSession()) {
            // doWork hands over the session's JDBC connection.
            session.doWork(connection -> {
                connection.createStatement().execute("create table keys (id int auto_increment primary key, v int)");
                PreparedStatement insert = connection.prepareStatement("insert into keys (v) values (7)", Statement.RETURN_GENERATED_KEYS);
                insert.executeUpdate();
                // Keys come back as strings, and the first auto-increment id is 1.
                assertEquals(List.of("1"), HibernateUtils.getGeneratedKeys(insert));
                // With null as the second argument, closeResource still closes the statement.
                HibernateUtils.closeResource(insert, null);
                assertTrue(insert.isClosed());
            });
        }
    }
}
