/*
 * Kills the MySQL session under the test's repository context and checks how the context recovers.
 * After a failed call the context reconnects on a new session and leaves no transaction open. Loss
 * listeners are told only when reconnecting fails, and then the process exits. The context's
 * refresher thread ends when it is woken after a repair, or when the context is closed.
 */
package com.hp.clay;

import static org.junit.Assert.*;

import com.hp.clay.example.Author;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

public class ConnectionRepairTest extends RepositoryTestCase {

    /**
     * The id of the server session changes on each reconnect, so comparing two reads shows whether
     * the context opened a new connection.
     */
    private long connectionId() throws SQLException {
        Statement statement = context.getNewStatement();
        ResultSet rows = statement.executeQuery("select connection_id()");
        rows.next();
        long id = rows.getLong(1);
        statement.close();
        return id;
    }

    /**
     * The refresher is private, so it is read by reflection.
     */
    private Thread refresher() throws Exception {
        Field field = ConnectionContext.class.getDeclaredField("refresher");
        field.setAccessible(true);
        return (Thread) field.get(context);
    }

    private static Author author(String name) {
        Author author = new Author();
        author.setName(name);
        return author;
    }

    @Test
    public void aLostConnectionIsRepairedAndTheNextCallsWork() throws Exception {
        Author before = author("Before");
        before.store();
        boolean[] told = new boolean[1];
        ConnectionLossListener listener = (lostContext, cause) -> told[0] = true;
        ConnectionContext.addConnectionLossListener(listener);
        try {
            long lost = connectionId();
            update("kill " + lost);
            try {
                // The store runs on the killed session and must throw. outputOf holds back the
                // traces the failure prints.
                outputOf(() -> author("Lost").store());
                fail("The statement on the lost connection must fail.");
            } catch (RepositoryError expected) {
            }
            assertNotEquals(lost, connectionId());
            // The failed begin leaves the context out of any transaction.
            assertFalse(context.inTransaction());
            // As written, the listeners are told only when the repair fails.
            assertFalse(told[0]);
        } finally {
            ConnectionContext.removeConnectionLossListener(listener);
        }

        // The refresher of the lost connection, once woken, ends and leaves the repaired context alone.
        Thread refresher = refresher();
        refresher.interrupt();
        refresher.join(5000);
        assertFalse(refresher.isAlive());
        // Seven new authors plus "Before" give 8 rows; "Lost" was never written.
        for (int i = 0; i < 7; i++) {
            author("After " + i).store();
        }
        assertEquals("8", query("select count(*) from authorTable"));
        // Dropping "Before" from the cache makes load read it from the table over the repaired
        // connection.
        before.deleteThisObjectFromCacheUnderPenaltyOfDeath();
        assertEquals("Before", StorableObject.load(before.getDbid(), Author.class).getName());
    }

    @Test
    public void listenersAreToldWhenTheRepairFailsBeforeTheProcessExits() throws Exception {
        boolean[] told = new boolean[1];
        ConnectionLossListener listener = (lostContext, cause) -> told[0] = (lostContext == context);
        ConnectionContext.addConnectionLossListener(listener);
        Field path = ConnectionContext.class.getDeclaredField("path");
        path.setAccessible(true);
        // Nothing listens on port 1, so the reconnect after the kill fails.
        path.set(context, "jdbc:mysql://localhost:1/clay");
        // The manager allows everything except exit, which it turns into a SecurityException. The
        // test can then see the exit status of -1 without the JVM ending.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(java.security.Permission permission) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        Author lost = author("Lost");
        try {
            update("kill " + connectionId());
            outputOf(lost::store);
            fail("The process must exit once the repair has failed.");
        } catch (SecurityException expected) {
            assertEquals("exit -1", expected.getMessage());
            assertTrue(told[0]);
        } finally {
            System.setSecurityManager(null);
            ConnectionContext.removeConnectionLossListener(listener);
        }
    }

    @Test
    public void repairReconnectsAndSchedulesTheKeepAlive() throws Exception {
        long first = connectionId();
        outputOf(context::repair);
        assertNotEquals(first, connectionId());
        // A non-null connectionTimer after repair shows the keep-alive was scheduled again.
        Field timer = ConnectionContext.class.getDeclaredField("connectionTimer");
        timer.setAccessible(true);
        assertNotNull(timer.get(context));
        author("Repaired").store();
        assertEquals("1", query("select count(*) from authorTable"));
    }

    @Test
    public void theRefresherKeepsTheConnectionUntilTheContextIsDestroyed() throws Exception {
        Thread refresher = refresher();
        assertTrue(refresher.isAlive());
        // Closing the repository destroys the context, which must end its refresher within the
        // five seconds joined.
        Repository.close();
        refresher.join(5000);
        assertFalse(refresher.isAlive());
    }
}
