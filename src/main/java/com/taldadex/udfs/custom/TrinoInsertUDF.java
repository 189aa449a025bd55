/*
 * Buffers events in a static batch and writes each batch to one table through the Trino JDBC
 * driver as a single multi-row INSERT. insertEventToTrino appends events and flushes on three
 * triggers: the batch reaches a thousand events, thirty seconds have passed since the last flush
 * when an event arrives, or an event names a different table than the batch. flushBatch drains
 * what is left. processBatch takes the table name and column count from the first buffered event,
 * binds every value through setParam, and then empties the batch and resets the counter and timer.
 * All state is static and shared under the class lock.
 */
package com.taldadex.udfs.custom;

import com.webaction.proc.events.WAEvent;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.joda.time.DateTime;

public class TrinoInsertUDF {

    private static final int DEFAULT_VARCHAR_MAX = 255;
    private static final List<WAEvent> batch = new ArrayList<>();
    /**
     * Counts events added since the last flush; it stays equal to batch.size() because
     * processBatch resets both together.
     */
    private static int counter = 0;
    private static final int BATCH_SIZE = 1000;
    private static final long MAX_WAIT_MS = 30_000;
    /**
     * Start of the wait window. It is checked only when an event arrives, so a quiet stream keeps
     * its batch until the next event or a flushBatch call.
     */
    private static long lastFlushTime = System.currentTimeMillis();

    /**
     * Returns a status string; when a table change forced an earlier flush, that flush's status is
     * prefixed with "; ".
     */
    public static synchronized String insertEventToTrino(WAEvent e, String jdbcUrl, String username, String password) {
        // A batch holds one table's events, so an event of another table first flushes the batch.
        String flushed = (batch.isEmpty() || Objects.equals(batch.get(0).metadata.get("TableName"), e.metadata.get("TableName")))
                ? "" : processBatch(jdbcUrl, username, password) + "; ";
        batch.add(e);
        counter++;
        long now = System.currentTimeMillis();
        boolean batchFull = counter >= BATCH_SIZE;
        // With the defaults, a batch of 200 events older than thirty seconds is flushed by its
        // 201st event, without waiting for a thousand.
        boolean timeExceeded = (now - lastFlushTime) >= MAX_WAIT_MS;
        if (batchFull || timeExceeded) {
            return flushed + processBatch(jdbcUrl, username, password);
        }
        return flushed + "Event added to batch, not yet flushed.";
    }

    public static synchronized String flushBatch(String jdbcUrl, String username, String password) {
        if (batch.isEmpty()) {
            return "No events to flush.";
        }
        return processBatch(jdbcUrl, username, password);
    }

    /**
     * Every event in the batch must have as many values as the first one. Otherwise the
     * placeholder count and the bound parameters disagree, and the statement fails.
     */
    private static synchronized String processBatch(String jdbcUrl, String username, String password) {
        String tableName = "UNKNOWN_TABLE";
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            if (batch.isEmpty()) {
                return "No events to process";
            }

            Class.forName("io.trino.jdbc.TrinoDriver");
            conn = DriverManager.getConnection(jdbcUrl, username, password);

            WAEvent firstEvent = batch.get(0);

            String rawTableName = (String) firstEvent.metadata.get("TableName");
            // Keeps the part after the last dot, e.g. "TALDADEX.Trino_test" becomes "Trino_test";
            // without a dot the whole name is kept.
            tableName = (rawTableName != null) ? rawTableName.substring(rawTableName.lastIndexOf('.') + 1) : tableName;

            System.out.println("[DEBUG] Table resolved from metadata: " + tableName);

            int numCols = firstEvent.data.length;
            // For 3 columns and 2 events, singleRow is "(?, ?, ?)" and placeholders is "(?, ?, ?),
            // (?, ?, ?)".
            String singleRow = "(" + String.join(", ", Collections.nCopies(numCols, "?")) + ")";
            String placeholders = String.join(", ", Collections.nCopies(batch.size(), singleRow));
            String sql = "INSERT INTO " + tableName + " VALUES " + placeholders;
            pstmt = conn.prepareStatement(sql);
            System.out.println("[DEBUG] Prepared SQL: " + sql);

            // JDBC parameters are 1-based and numbered across all rows, so the example above binds
            // indexes 1 through 6, event by event.
            int paramIndex = 1;
            for (WAEvent e : batch) {
                Object[] data = e.data;
                for (int i = 0; i < data.length; i++) {
                    setParam(pstmt, paramIndex, data[i]);
                    paramIndex++;
                }
            }

            int rowsInserted = pstmt.executeUpdate();
            System.out.println("[DEBUG] Inserted rows: " + rowsInserted);

            return "Insert successful into table " + tableName + " (" + rowsInserted + " rows)";

        } catch (Exception ex) {
            ex.printStackTrace();
            return "Insert failed: " + ex.getMessage();
        } finally {
            try {
                if (pstmt != null) pstmt.close();
                if (conn != null) conn.close();
                // This runs on success, on failure and on the early empty return alike. After any
                // call the batch is empty and the timer restarts, and the events of a failed
                // insert are not kept.
                batch.clear();
                counter = 0;
                lastFlushTime = System.currentTimeMillis();
            } catch (Exception closeEx) {
                closeEx.printStackTrace();
            }
        }
    }

    /**
     * Binds one value by its runtime type. Any exception while binding turns the parameter into
     * SQL NULL instead of failing the batch.
     */
    private static void setParam(PreparedStatement pstmt, int paramIndex, Object val) {
        try {
            if (val == null) {
                pstmt.setObject(paramIndex, null);
            } else if (val instanceof String) {
                String s = ((String) val).trim();
                // Blank text and the word null in any case, after trimming, both become SQL NULL.
                if (s.isEmpty() || s.equalsIgnoreCase("null")) {
                    pstmt.setObject(paramIndex, null);
                } else {
                    try {
                        // Text is tried as a number first, then as a timestamp, then kept as text.
                        // For example, "1000" binds as a decimal, while "Name3" fails both parses
                        // and binds as a string of at most 255 characters.
                        pstmt.setBigDecimal(paramIndex, new BigDecimal(s));
                    } catch (NumberFormatException e1) {
                        Timestamp ts = parseTimestamp(s);
                        if (ts != null) {
                            pstmt.setTimestamp(paramIndex, ts);
                        } else {
                            String truncated = (s.length() > DEFAULT_VARCHAR_MAX) ? s.substring(0, DEFAULT_VARCHAR_MAX) : s;
                            pstmt.setString(paramIndex, truncated);
                        }
                    }
                }
            } else if (val instanceof Number) {
                pstmt.setBigDecimal(paramIndex, new BigDecimal(val.toString()));
            } else if (val instanceof Date) {
                pstmt.setTimestamp(paramIndex, new Timestamp(((Date) val).getTime()));
            } else if (val instanceof DateTime) {
                pstmt.setTimestamp(paramIndex, new Timestamp(((DateTime) val).getMillis()));
            } else {
                String s = val.toString().trim();
                String truncated = (s.length() > DEFAULT_VARCHAR_MAX) ? s.substring(0, DEFAULT_VARCHAR_MAX) : s;
                pstmt.setString(paramIndex, truncated);
            }
        } catch (Exception innerEx) {
            try {
                pstmt.setObject(paramIndex, null);
            } catch (Exception ignore) {}
        }
    }

    /**
     * Returns null when neither format matches, which tells setParam to bind the value as text.
     */
    private static Timestamp parseTimestamp(String s) {
        try {
            OffsetDateTime odt = OffsetDateTime.parse(s, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
            return Timestamp.from(odt.toInstant());
        } catch (Exception ex) {
            // Try with space instead of 'T'
            try {
                // Every 'T' is replaced, so a local timestamp without an offset takes the form
                // Timestamp.valueOf expects, with a space between date and time.
                s = s.replace("T", " ");
                return Timestamp.valueOf(s);
            } catch (Exception innerEx) {
                return null;
            }
        }
    }

    public static void main(String[] args) throws Exception {
        String jdbcUrl = "jdbc:trino://localhost:8080/oracle/taldadex";
        String username = "admin";
        String password = "";

        // 5570 events for one table give five full flushes of 1000 rows from the size trigger,
        // leaving 570 for the final flushBatch, unless the thirty-second trigger fires first.
        for (int i = 0; i < 5570; i++) {
            WAEvent e = new WAEvent();
            e.metadata = new HashMap<>();
            e.metadata.put("TableName", "TALDADEX.Trino_test");
            e.data = new Object[]{
                String.valueOf(1000 + i),  // keep as String to mimic WAEvent
                "Name" + i,
                "Loc" + i,
                "2025-07-29T14:11:20.447+08:00",   // ISO_OFFSET_DATE_TIME
                "2025-08-19T16:46:04.408"         // plain local timestamp
            };

            insertEventToTrino(e, jdbcUrl, username, password);
        }

        // Final flush if anything remains
        String res = flushBatch(jdbcUrl, username, password);
        System.out.println("Final flush result: " + res);
    }
}
