/*
 * Exercises the client component's initialize and shutdown against hosts built from the example
 * server component. Each test checks which repository gets opened, whether the client counts as
 * running on the server, the class loader and tracer it installs, or the message it prints when a
 * service or the database is missing. The shared client is shut down after every test, and the
 * static Repository and StorableObject settings it changes are reset so no test leaks state into
 * the next.
 */
package com.hp.clay.client;

import static org.junit.Assert.*;

import com.hp.clay.Repository;
import com.hp.clay.RepositoryError;
import com.hp.clay.RepositoryTestCase;
import com.hp.clay.StorableObject;
import com.hp.clay.example.Author;
import com.hp.clay.example.Example;
import com.hp.clay.example.ExampleSchema;
import com.hp.clay.server.RepositoryServerComponent;
import com.hp.jcore.framework.ComponentInfo;
import com.hp.jcore.framework.ComponentMgr;
import com.hp.jcore.logger.LocalLoggerService;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class RepositoryClientComponentTest {

    private final RepositoryClientComponent client = new RepositoryClientComponent();

    @BeforeClass
    public static void register() throws Exception {
        // The example schema is registered once, before any test opens a repository.
        ExampleSchema.register(RepositoryTestCase.PATH);
    }

    @After
    public void shutdown() {
        client.shutdown();
        Repository.setVerbose(false);
        Repository.setTracer(null);
        StorableObject.setClassLoader(ClassLoader.getSystemClassLoader());
    }

    /**
     * Takes alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException when
     * reading the value of the last key.
     */
    private static ComponentInfo info(String... keysAndValues) {
        Properties properties = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new ComponentInfo(properties);
    }

    /**
     * Builds a verbose manager that uses the given class loader and takes only the logger and the
     * client event server from the example host.
     */
    private static ComponentMgr verboseHost(RepositoryServerComponent server, ClassLoader jarLoader) {
        ComponentMgr host = Example.host(server);
        ComponentMgr verbose = new ComponentMgr(host.getFramework(), jarLoader, true);
        for (String name : new String[] {LocalLoggerService.class.getName(), "CLIENT_EVENT_SERVER"}) {
            verbose.addInterface(name, host.getInterface(name));
        }
        return verbose;
    }

    /**
     * currentContext throws RepositoryError when no context is open, so the catch turns that case
     * into false.
     */
    private static boolean isOpen() {
        try {
            Repository.currentContext();
            return true;
        } catch (RepositoryError e) {
            return false;
        }
    }

    @Test
    public void initializeOpensTheDefaultRepositoryOnTheServerUntilShutdown() throws Exception {
        // An empty URLClassLoader is just a distinct loader whose identity can be checked after
        // initialize installs it.
        ClassLoader jarLoader = new URLClassLoader(new URL[0], getClass().getClassLoader());
        // With a batch size of 7, creating one Author moves the dbidtable counter up by exactly 7,
        // and NEVER_VERBOSE keeps tracing off even though the host is verbose.
        client.initialize(info("DBID_ALLOCBATCHSIZE", "7", "NEVER_VERBOSE", "true"),
                          verboseHost(new RepositoryServerComponent(), jarLoader));
        assertTrue(RepositoryClientComponent.isClientRunningOnServer());
        assertSame(jarLoader, StorableObject.getClassLoader());
        assertFalse(Repository.canTrace(8));
        long sequence = Long.parseLong(RepositoryTestCase.query("select i from dbidtable"));
        new Author();
        assertEquals(sequence + 7, Long.parseLong(RepositoryTestCase.query("select i from dbidtable")));

        client.shutdown();
        assertFalse(isOpen());
    }

    @Test
    public void initializeOnAnotherHostUsesTheServersHostAndTracer() throws Exception {
        // The server answers as LOCALHOST, not as this machine, so the client is not on the
        // server, and getConnectPath swaps that host name into the JDBC URL.
        client.initialize(info("TRACER_CATEGORY", "Repository", "TRACER_PROPERTY", "clay.test.trace", "TRACER_NAME", "Client"),
                          Example.host(new RepositoryServerComponent("LOCALHOST")));
        assertFalse(RepositoryClientComponent.isClientRunningOnServer());
        assertTrue(Repository.currentContext().getNewStatement().getConnection().getMetaData().getURL().contains("//LOCALHOST:"));
        assertFalse(Repository.canTrace(8));
        // The tracer reads its level from the property named by TRACER_PROPERTY, and the finally
        // block clears it so later tests do not trace.
        System.setProperty("clay.test.trace", "8");
        try {
            assertTrue(Repository.canTrace(8));
        } finally {
            System.clearProperty("clay.test.trace");
        }
        client.shutdown();

        // Without tracer settings but with a verbose host, level 8 tracing is on.
        client.initialize(info(), verboseHost(new RepositoryServerComponent("localhost"), null));
        assertTrue(Repository.canTrace(8));
    }

    @Test
    public void initializeWithoutItsServicesSaysSoAndReturns() {
        ComponentMgr host = Example.host(new RepositoryServerComponent("localhost"));
        ComponentMgr noLogger = new ComponentMgr(host.getFramework(), null, false);
        // Each missing service makes initialize print a message and return instead of throwing;
        // adding the logger moves the failure on to the event server.
        assertTrue(RepositoryTestCase.outputOf(() -> client.initialize(info(), noLogger)).contains("Unable to register tracing service."));
        noLogger.addInterface(LocalLoggerService.class.getName(), new LocalLoggerService());
        assertTrue(RepositoryTestCase.outputOf(() -> client.initialize(info(), noLogger)).contains("Unable to register event server."));
        // With a null framework, initialize returns without opening any context.
        ComponentMgr noServer = new ComponentMgr(null, null, false);
        noServer.addInterface(LocalLoggerService.class.getName(), new LocalLoggerService());
        noServer.addInterface("CLIENT_EVENT_SERVER", host.getInterface("CLIENT_EVENT_SERVER"));
        client.initialize(info(), noServer);
        assertFalse(isOpen());

        // Nothing is expected to listen on port 1, so opening the default context fails and is
        // reported rather than thrown.
        ComponentMgr unreachable = Example.host(new RepositoryServerComponent("localhost") {
            public String getConnectPath(boolean secure) {
                return "jdbc:mysql://localhost:1/clay";
            }
        });
        assertTrue(RepositoryTestCase.outputOf(() -> client.initialize(info(), unreachable)).contains("Unable to open default context."));
        assertFalse(isOpen());
    }
}
