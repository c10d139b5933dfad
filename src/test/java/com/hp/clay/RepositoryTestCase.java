package com.hp.clay;

import com.hp.clay.example.ExampleSchema;
import com.hp.clay.server.RepositoryServerComponent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;

/**
 * Opens the repository on the test database, with the example's model classes and fresh
 * tables, and closes it after each test.
 */
public abstract class RepositoryTestCase {

    public static final String PATH = new RepositoryServerComponent("localhost").getConnectPath(false);

    protected ConnectionContext context;

    @Before
    public void openRepository() throws SQLException {
        // The schema is registered before the open, and the tables are created after it on the
        // opened repository.
        ExampleSchema.register(PATH);
        // Batch size 5; RepositoryTest counts dbids by it.
        context = Repository.open(PATH, 5);
        ExampleSchema.createTables();
    }

    @After
    public void closeRepository() {
        Repository.close();
    }

    /** @return the first column of the first row, read on a connection of its own, or null */
    public static String query(String sql) throws SQLException {
        // A connection of its own sees only committed rows, so a query during an open transaction
        // misses its writes.
        try (Connection connection = DriverManager.getConnection(PATH);
             Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery(sql)) {
            return rows.next() ? rows.getString(1) : null;
        }
    }

    /** Runs an update on a connection of its own. */
    public static void update(String sql) throws SQLException {
        try (Connection connection = DriverManager.getConnection(PATH);
             Statement statement = connection.createStatement()) {
            statement.executeUpdate(sql);
        }
    }

    /** @return what the action printed on standard output and standard error */
    public static String outputOf(Runnable action) {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(captured, true);
        // Both streams share one buffer so their output stays in order; they are restored even
        // when the action throws, and the exception still propagates.
        System.setOut(capture);
        System.setErr(capture);
        try {
            action.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return captured.toString();
    }

    /** Waits up to ten seconds for the condition. */
    public static boolean eventually(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // 200 polls 50 ms apart make ten seconds; the condition is checked once more after the
        // last sleep.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
