/*
 * Tests Repository itself. It covers how dbids are handed out and carry the class, reloading class
 * codes after a failed open, which connection context a thread gets through its thread group, and
 * trace and panic output.
 */
package com.hp.clay;

import static org.junit.Assert.*;

import com.hp.clay.example.Author;
import com.hp.clay.example.Book;
import com.hp.jcore.logger.LocalLoggerService;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class RepositoryTest extends RepositoryTestCase {

    @Test
    public void dbidsComeInBatchesWithTheClassCodeUntilClose() throws Exception {
        // Column i holds the sequence. Six dbids are drawn below, one Book and five Authors, yet
        // the sequence moves by a single batch of ten.
        long sequence = Long.parseLong(query("select i from dbidtable"));
        Author first = new Author();
        assertEquals(Author.CLASS_NAME, first.getDbid().getClassName());
        assertEquals(Book.CLASS_NAME, new Book().getDbid().getClassName());
        for (int i = 0; i < 4; i++) {
            new Author();
        }
        assertEquals(sequence + 10, Long.parseLong(query("select i from dbidtable")));
        // The sequence number is shifted left eight bits and the class code fills the low byte.
        // E.g. if i was 40, the first dbid is 41 << 8 | 1 = 10497.
        assertEquals((sequence + 1) << 8 | 1, first.getDbid().longValue());

        // After close, constructing a model object throws.
        Repository.close();
        try {
            new Author();
            fail("A model constructor needs an open repository.");
        } catch (RepositoryError expected) {
        }
    }

    @Test
    public void classCodesAreLoadedOnTheNextOpenAfterAFailedLoad() throws Exception {
        Repository.close();
        // Clearing the static class code map through reflection makes the next open read the codes
        // again. The renamed table makes that read fail.
        java.lang.reflect.Field codes = Dbid.class.getDeclaredField("nameCodeMap");
        codes.setAccessible(true);
        codes.set(null, null);
        update("rename table classNameCodes to classNameCodesAway");
        try {
            Repository.open(PATH, 5);
            fail("Opening without the class codes must fail.");
        } catch (RepositoryError expected) {
        } finally {
            Repository.close();
            update("rename table classNameCodesAway to classNameCodes");
        }
        // Assigned to context so the close after the test closes this open.
        context = Repository.open(PATH, 5);
        assertEquals(Author.CLASS_NAME, new Author().getDbid().getClassName());
    }

    @Test
    public void currentContextIsTheGroupsTheNearestParentsOrTheDefault() throws Exception {
        ThreadGroup group = new ThreadGroup("group with context");
        // A context opened in a thread group serves that group and its child groups. An unrelated
        // group gets the test's default context.
        ConnectionContext opened = inGroup(group, () -> Repository.open(PATH, 5));
        try {
            assertNotSame(context, opened);
            assertSame(opened, inGroup(new ThreadGroup(group, "child"), Repository::currentContext));
            assertSame(context, inGroup(new ThreadGroup("other"), Repository::currentContext));
        } finally {
            inGroup(group, () -> {
                Repository.close();
                return null;
            });
        }
        // Once the group's context is closed, the group falls back to the default.
        assertSame(context, inGroup(group, Repository::currentContext));
    }

    /**
     * Runs the call on a new thread in the group and waits for it. Anything it throws comes back
     * as an AssertionError on the calling thread.
     */
    private static <T> T inGroup(ThreadGroup group, java.util.concurrent.Callable<T> call) throws Exception {
        AtomicReference<Object> result = new AtomicReference<Object>();
        Thread thread = new Thread(group, () -> {
            try {
                result.set(call.call());
            } catch (Throwable e) {
                result.set(e);
            }
        });
        thread.start();
        thread.join();
        if (result.get() instanceof Throwable) {
            throw new AssertionError(result.get());
        }
        return (T) result.get();
    }

    @Test
    public void tracesReachTracerVerboseOutputAndCriticalStandardError() {
        // Level 8 prints nothing by default, CRITICAL prints without verbose mode, and verbose
        // mode prints level 8 too.
        assertEquals("", outputOf(() -> Repository.trace(8, "detail")));
        assertTrue(outputOf(() -> Repository.trace(Repository.CRITICAL, "failure")).contains("failure"));
        Repository.setVerbose(true);
        try {
            assertTrue(outputOf(() -> Repository.trace(8, "detail")).contains("detail"));
        } finally {
            Repository.setVerbose(false);
        }
        // The tracer's level comes from the system property clay.test.trace. With it at 8, level 8
        // traces print with the prefix [Repository/test:8].
        Repository.setTracer(new LocalLoggerService().getTracer("Repository", "clay.test.trace", "test"));
        System.setProperty("clay.test.trace", "8");
        try {
            assertTrue(Repository.canTrace(8));
            assertTrue(outputOf(() -> Repository.trace(8, "detail")).contains("[Repository/test:8] detail"));
        } finally {
            System.clearProperty("clay.test.trace");
            Repository.setTracer(null);
        }
        assertFalse(Repository.canTrace(8));

        IllegalStateException cause = new IllegalStateException("broken");
        try {
            // panic throws a RepositoryError carrying the given cause. Its output is captured so
            // it stays off the console.
            outputOf(() -> Repository.panic(cause));
            fail("panic must throw");
        } catch (RepositoryError e) {
            assertSame(cause, e.getCause());
        }
    }
}
