/*
 * Exercises TrinoInsertUDF against a live Trino server over JDBC: each test recreates its own
 * table through table(), feeds events through insert() and reads results back with count() or a
 * query. The UDF's queued batch and lastFlushTime are static and so shared by every test.
 * emptyBatch therefore flushes leftovers and resets the clock before each test, so results do not
 * depend on test order. setLastFlushTime sets that field by reflection to simulate elapsed time
 * without sleeping.
 */
package com.taldadex.udfs.custom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.webaction.proc.events.WAEvent;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs against the local Trino server that trino/start.sh starts. */
class TrinoInsertUDFTest {

    private static final String URL = "jdbc:trino://localhost:8080/oracle/taldadex";

    /**
     * Without this, events left by an earlier test could be flushed into the next test's table and
     * skew its counts, and an old clock could fire a time-based flush early.
     */
    @BeforeEach
    void emptyBatch() throws Exception {
        flush();
        setLastFlushTime(System.currentTimeMillis());
    }

    @Test
    void batchFlushesAtTheThousandthEvent() throws Exception {
        table("udf_count", "v decimal(10,0)");
        // Events 1 through 999 stay queued; the zero count below shows nothing reached the table
        // before the 1000th insert.
        for (int i = 1; i < 1000; i++) {
            assertEquals("Event added to batch, not yet flushed.", insert("TALDADEX.udf_count", i));
        }
        assertEquals(0, count("udf_count"));
        assertEquals("Insert successful into table udf_count (1000 rows)", insert("TALDADEX.udf_count", 1000));
        assertEquals(1000, count("udf_count"));
    }

    @Test
    void batchFlushesWhenTheWaitIsOver() throws Exception {
        table("udf_wait", "v decimal(10,0)");
        insert("TALDADEX.udf_wait", 1);
        // Backdating by 30 seconds makes the next insert treat the wait as over, so it writes both
        // queued events (2 rows) instead of only queuing.
        setLastFlushTime(System.currentTimeMillis() - 30_000);
        assertEquals("Insert successful into table udf_wait (2 rows)", insert("TALDADEX.udf_wait", 2));
        assertEquals(2, count("udf_wait"));
    }

    @Test
    void flushBatchWritesWhatIsQueued() throws Exception {
        table("udf_flush", "v decimal(10,0)");
        // Flushing an empty batch returns a message rather than running an insert.
        assertEquals("No events to flush.", flush());
        insert("TALDADEX.udf_flush", 1);
        insert("TALDADEX.udf_flush", 2);
        assertEquals("Insert successful into table udf_flush (2 rows)", flush());
        assertEquals(2, count("udf_flush"));
    }

    @Test
    void tableComesFromMetadataAfterTheLastDot() throws Exception {
        table("udf_meta", "v decimal(10,0)");
        insert("TALDADEX.udf_meta", 1);
        assertEquals("Insert successful into table udf_meta (1 rows)", flush());
        // A name without a schema prefix reaches the same table as TALDADEX.udf_meta, since both
        // end in udf_meta after the last dot.
        insert("udf_meta", 2);
        assertEquals("Insert successful into table udf_meta (1 rows)", flush());
        assertEquals(2, count("udf_meta"));
        table("udf_other", "v varchar, w varchar");
        // One flush holds events for two tables with different column counts; the counts
        // afterwards show each row landing in its own table.
        insert("TALDADEX.udf_meta", 3);
        insert("TALDADEX.udf_other", "a", "b");
        flush();
        assertEquals(3, count("udf_meta"));
        assertEquals(1, count("udf_other"));
    }

    @Test
    void valuesAreBoundByType() throws Exception {
        table("udf_values", "a varchar, b varchar, c varchar, d decimal(10,2), e decimal(10,2), f timestamp(3),"
                + " g timestamp(3), h timestamp(3), i timestamp(3), j varchar(255), k varchar(255)");
        long ms = 1_700_000_000_123L;
        String longText = "x".repeat(300);
        // As the assertions trace it, "", " null " and null all become SQL NULL. "12.5" and 42
        // scale to 12.50 and 42.00. The +08:00 offset moves 14:11 to 06:11 UTC, while the
        // zone-less string keeps its wall-clock time. Date and DateTime give the same millisecond
        // instant, "  text  " is trimmed, and 300 characters are cut to the column's 255.
        insert("TALDADEX.udf_values", "", " null ", null, "12.5", 42, "2025-07-29T14:11:20.447+08:00",
                "2025-08-19T16:46:04.408", new Date(ms), new DateTime(ms), "  text  ", longText);
        assertEquals("Insert successful into table udf_values (1 rows)", flush());
        try (Connection c = connect(); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("SELECT * FROM udf_values")) {
            assertTrue(rs.next());
            assertNull(rs.getString(1));
            assertNull(rs.getString(2));
            assertNull(rs.getString(3));
            assertEquals(new BigDecimal("12.50"), rs.getBigDecimal(4));
            assertEquals(new BigDecimal("42.00"), rs.getBigDecimal(5));
            assertEquals(Instant.parse("2025-07-29T06:11:20.447Z"), rs.getTimestamp(6).toInstant());
            assertEquals(LocalDateTime.parse("2025-08-19T16:46:04.408"), rs.getTimestamp(7).toLocalDateTime());
            assertEquals(new Timestamp(ms), rs.getTimestamp(8));
            assertEquals(new Timestamp(ms), rs.getTimestamp(9));
            assertEquals("text", rs.getString(10));
            assertEquals(longText.substring(0, 255), rs.getString(11));
        }
    }

    @Test
    void failedInsertDropsTheBatch() {
        // udf_missing is never created, so the flush fails; the later "No events to flush." shows
        // the failed batch is discarded, not retried.
        insert("TALDADEX.udf_missing", 1);
        assertTrue(flush().startsWith("Insert failed: "));
        assertEquals("No events to flush.", flush());
    }

    @Test
    void mainLoads5570Events() throws Exception {
        // Comparing counts before and after means rows already in trino_test from earlier runs do
        // not matter.
        long before = count("trino_test");
        TrinoInsertUDF.main(new String[0]);
        assertEquals(before + 5570, count("trino_test"));
    }

    private static String insert(String tableName, Object... data) {
        WAEvent e = new WAEvent();
        // The UDF takes the target table from metadata under "TableName" and binds the entries of
        // data to columns by position.
        e.metadata = new HashMap<>();
        e.metadata.put("TableName", tableName);
        e.data = data;
        return TrinoInsertUDF.insertEventToTrino(e, URL, "admin", "");
    }

    private static String flush() {
        return TrinoInsertUDF.flushBatch(URL, "admin", "");
    }

    private static void setLastFlushTime(long millis) throws Exception {
        Field f = TrinoInsertUDF.class.getDeclaredField("lastFlushTime");
        f.setAccessible(true);
        // The null target works because the field is static; the value is epoch milliseconds,
        // matching System.currentTimeMillis.
        f.setLong(null, millis);
    }

    private static Connection connect() throws Exception {
        return DriverManager.getConnection(URL, "admin", "");
    }

    private static void table(String name, String columns) throws Exception {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            // Dropping first lets every run start from an empty table with the expected columns.
            s.execute("DROP TABLE IF EXISTS " + name);
            s.execute("CREATE TABLE " + name + " (" + columns + ")");
        }
    }

    private static long count(String name) throws Exception {
        try (Connection c = connect(); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("SELECT count(*) FROM " + name)) {
            // count(*) yields exactly one row, so the result of next() needs no check.
            rs.next();
            return rs.getLong(1);
        }
    }
}
