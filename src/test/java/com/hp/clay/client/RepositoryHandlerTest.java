/*
 * Tests RepositoryHandler, which runs transactions on queue threads against a repository server
 * found through a service descriptor. Before each test a framework is started with the example
 * server component and a remote event server, and a component manager gets a logger and a local
 * event server connected to that remote server, so events fired by transactions come back to
 * client listeners. The helper initialize builds a handler and registers it through the static
 * initialize. After each test the handler is shut down before the framework.
 */
package com.hp.clay.client;

import static org.junit.Assert.*;

import com.hp.clay.ModelEventAdapter;
import com.hp.clay.ModelEventDispatcher;
import com.hp.clay.RepositoryEvent;
import com.hp.clay.RepositoryTestCase;
import com.hp.clay.StorableObject;
import com.hp.clay.example.Author;
import com.hp.clay.server.RepositoryServerComponent;
import com.hp.clay.util.Transaction;
import com.hp.clay.util.TransactionException;
import com.hp.jcore.eventserver.EventDispatcher;
import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.eventserver.RemoteEventServer;
import com.hp.jcore.framework.ComponentMgr;
import com.hp.jcore.framework.Framework;
import com.hp.jcore.framework.ServiceDescriptor;
import com.hp.jcore.logger.LocalLoggerService;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RepositoryHandlerTest extends RepositoryTestCase {

    /**
     * Transactions name this descriptor to reach the framework started here; a descriptor with any
     * other name has no server behind it.
     */
    private final ServiceDescriptor service = new ServiceDescriptor("Repository Handler Test Server");
    private Framework server;
    private ComponentMgr componentMgr;
    private RepositoryHandler handler;

    @Before
    public void startServer() {
        server = new Framework(service);
        // The server component is registered under the name the client side looks up.
        server.addServerInterface(RepositoryClientComponent.SERVER_NAME, new RepositoryServerComponent("localhost"));
        RemoteEventServer events = new RemoteEventServer();
        server.addServerInterface("EVENT_SERVER", events);
        componentMgr = new ComponentMgr(null, getClass().getClassLoader(), false);
        componentMgr.addInterface(LocalLoggerService.class.getName(), new LocalLoggerService());
        // The constructor connects this local server to the remote one, so the events it relays
        // reach listeners through the dispatcher's own thread.
        componentMgr.addInterface("EVENT_SERVER", new LocalEventServer(null, null, 0, events,
                new EventDispatcher(null, null, "Client Event Dispatcher"), 0));
    }

    @After
    public void stopServer() {
        if (handler != null) {
            handler.shutdown();
        }
        server.shutdown();
    }

    /**
     * Only the connection timeout and the maximum number of servers vary between tests; the other
     * handler settings stay fixed.
     */
    private void initialize(long connectionTimeout, int maxServers) {
        handler = new RepositoryHandler(connectionTimeout, 0, maxServers, 10, 5000, "Test Connection", "Test Thread", null);
        RepositoryHandler.initialize(handler, componentMgr);
    }

    private static Transaction storeAuthor(String name) {
        return () -> {
            Author author = new Author();
            author.setName(name);
            author.store();
        };
    }

    /**
     * Returns the parent of the running thread's group, which the tests use to tell which queue
     * ran the commit; the one-element array lets the lambda hand it out.
     */
    private ThreadGroup queueGroupOfACommit() throws Exception {
        ThreadGroup[] group = new ThreadGroup[1];
        handler.commit(() -> group[0] = Thread.currentThread().getThreadGroup().getParent(),
                       RepositoryHandler.READ, service, "group", 1, 5000, null);
        return group[0];
    }

    @Test
    public void initializeTakesTheManagersTracerAndEventServer() throws Exception {
        // Clearing the static singleton through reflection makes getInstance fail, so the checks
        // that follow see a handler that has not been initialized.
        Field instance = RepositoryHandler.class.getDeclaredField("repositoryHandler");
        instance.setAccessible(true);
        instance.set(null, null);
        try {
            RepositoryHandler.getInstance();
            fail("getInstance needs initialize");
        } catch (RuntimeException expected) {
            assertEquals("Initialize method not called.", expected.getMessage());
        }
        try {
            RepositoryHandler.initialize(null, null);
            fail("a null manager is refused");
        } catch (IllegalArgumentException expected) {
        }
        // A manager with a logger but no event server makes initialize fail with "Failed to get
        // event server."
        ComponentMgr noEvents = new ComponentMgr(null, null, false);
        noEvents.addInterface(LocalLoggerService.class.getName(), new LocalLoggerService());
        try {
            RepositoryHandler.initialize(null, noEvents);
            fail("an event server is needed");
        } catch (RuntimeException expected) {
            assertEquals("Failed to get event server.", expected.getMessage());
        }
        // Passing a null handler with a complete manager still leaves an instance behind.
        RepositoryHandler.initialize(null, componentMgr);
        assertNotNull(RepositoryHandler.getInstance());
    }

    @Test
    public void commitStoresOrRollsBack() throws Exception {
        initialize(60000, 2);
        boolean[] calledBack = new boolean[1];
        // The callbacks run once the commit succeeds, so the flag is already set when commit
        // returns.
        handler.commit(storeAuthor("Committed"), RepositoryHandler.READ_WRITE, service, "store", 1, 5000,
                       Collections.singletonList((Runnable) () -> calledBack[0] = true));
        assertEquals("1", query("select count(*) from authorTable where name = 'Committed'"));
        assertTrue(calledBack[0]);

        // The exception thrown inside the transaction comes back as the cause of a
        // TransactionException, and the author it stored is rolled back.
        IllegalStateException failure = new IllegalStateException("failed");
        try {
            handler.commit(() -> {
                storeAuthor("RolledBack").execute();
                throw failure;
            }, RepositoryHandler.READ_WRITE, service, "fail", 1, 5000, null);
            fail("a failing transaction fails the commit");
        } catch (TransactionException e) {
            assertSame(failure, e.getCause());
        }
        assertEquals("0", query("select count(*) from authorTable where name = 'RolledBack'"));
        try {
            // A null service descriptor is refused before anything is stored.
            handler.commit(storeAuthor("Nowhere"), RepositoryHandler.READ_WRITE, null, "none", 1, 5000, null);
            fail("a null service descriptor is refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void submittedTransactionsRunHigherPriorityFirst() throws Exception {
        initialize(60000, 1);
        CountDownLatch release = new CountDownLatch(1);
        List<Integer> order = new Vector<Integer>();
        // With one server allowed, this task holds the only queue for up to five seconds while the
        // three others wait. The Vector takes the queue thread's writes, which are read here.
        handler.submit(() -> release.await(5, TimeUnit.SECONDS), RepositoryHandler.READ, service, "block", 9, 5000, null);
        for (int priority : new int[] {1, 5, 3}) {
            handler.submit(() -> order.add(priority), RepositoryHandler.READ, service, "p" + priority, priority, 5000, null);
        }
        release.countDown();
        assertTrue(eventually(() -> order.size() == 3));
        // Once released, the waiting tasks run in priority order 5, 3, 1, not in the order they
        // were submitted.
        assertEquals(java.util.Arrays.asList(5, 3, 1), order);
    }

    @Test
    public void queuesAreReusedAgedOutAndShutDown() throws Exception {
        // A 400 ms timeout is short enough for an idle queue to end during the test.
        initialize(400, 2);
        ThreadGroup first = queueGroupOfACommit();
        // A second commit soon after the first is run by the same queue.
        assertSame(first, queueGroupOfACommit());
        try {
            // A descriptor that no framework serves fails with FailedConnectionException.
            handler.commit(storeAuthor("x"), RepositoryHandler.READ, new ServiceDescriptor("No Such Server"), "x", 1, 5000, null);
            fail("an unreachable service fails");
        } catch (RepositoryHandler.FailedConnectionException expected) {
        }
        // Once the first queue's threads have ended, the next commit runs in a new group, and
        // shutting the handler down ends that group's threads as well.
        assertTrue(eventually(() -> first.activeCount() == 0));
        ThreadGroup second = queueGroupOfACommit();
        assertNotSame(first, second);
        handler.shutdown();
        assertTrue(eventually(() -> second.activeCount() == 0));
    }

    @Test
    public void eventsOfTransactionsReachTheClientsListeners() throws Exception {
        initialize(60000, 2);
        String[] added = new String[1];
        // The listener runs when the added-object event comes back, so the test waits for it with
        // eventually; it is removed in finally so other tests do not receive it.
        ModelEventAdapter listener = new ModelEventAdapter() {
            public void modelObjectAdded(RepositoryEvent e, StorableObject so) {
                added[0] = ((Author) so).getName();
            }
        };
        ModelEventDispatcher.addListener(listener, Author.class);
        try {
            handler.commit(storeAuthor("Evented"), RepositoryHandler.READ_WRITE, service, "event", 1, 5000, null);
            assertTrue(eventually(() -> "Evented".equals(added[0])));
        } finally {
            ModelEventDispatcher.removeListener(listener, Author.class);
        }
    }
}
