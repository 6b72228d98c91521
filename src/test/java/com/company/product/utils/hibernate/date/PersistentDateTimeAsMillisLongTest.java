/*
 * Round-trips a Joda DateTime through PersistentDateTimeAsMillisLong on a bigint column of an
 * in-memory H2 table. A value is written as its epoch milliseconds and reads back equal, while
 * null is written as SQL NULL and reads back as null.
 */
package com.company.product.utils.hibernate.date;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

class PersistentDateTimeAsMillisLongTest {
    @Test
    void storesDateTimeAsMillisAndNullAsNull() throws Exception {
        PersistentDateTimeAsMillisLong type = new PersistentDateTimeAsMillisLong();
        DateTime time = new DateTime(1_700_000_000_123L);
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:datetime", "sa", "")) {
            connection.createStatement().execute("create table times (id int, at bigint)");
            try (PreparedStatement insert = connection.prepareStatement("insert into times values (?, ?)")) {
                // Row 0 gets the time and row 1 gets null, both bound to parameter 2, the at
                // column.
                for (int id = 0; id < 2; id++) {
                    insert.setInt(1, id);
                    type.nullSafeSet(insert, id == 0 ? time : null, 2, null);
                    insert.executeUpdate();
                }
            }
            // Ordering by id puts the row holding the value first.
            try (ResultSet rs = connection.createStatement().executeQuery("select at from times order by id")) {
                rs.next();
                // The raw column holds exactly the DateTime's milliseconds.
                assertEquals(time.getMillis(), rs.getLong(1));
                assertEquals(time, type.nullSafeGet(rs, new String[]{"at"}, null, null));
                rs.next();
                // The NULL stored for row 1 must come back as null, not as a DateTime at zero
                // milliseconds.
                assertNull(type.nullSafeGet(rs, new String[]{"at"}, null, null));
            }
        }
    }
}
