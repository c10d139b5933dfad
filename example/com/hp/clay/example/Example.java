/*
 * Runs the repository in one process, from setup to shutdown. host builds a component manager that
 * offers the repository server under the client's SERVER_NAME, plus a logger service and a client
 * event server, and main initializes the client with that manager. main then stores an Author with
 * a nickname attribute and reloads it by its dbid. It prints the Author and writes it as XML, then
 * deletes it and prints the remaining count. Two latches let main wait for the add and delete
 * model events before it goes on.
 */
package com.hp.clay.example;

import com.hp.clay.ModelEventAdapter;
import com.hp.clay.ModelEventDispatcher;
import com.hp.clay.RepositoryEvent;
import com.hp.clay.StorableAttribute;
import com.hp.clay.StorableObject;
import com.hp.clay.client.RepositoryClientComponent;
import com.hp.clay.server.RepositoryServerComponent;
import com.hp.jcore.eventserver.EventDispatcher;
import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.framework.ComponentInfo;
import com.hp.jcore.framework.ComponentMgr;
import com.hp.jcore.framework.Framework;
import com.hp.jcore.framework.ServiceDescriptor;
import com.hp.jcore.logger.LocalLoggerService;

import java.io.OutputStreamWriter;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Does jcore's part for RepositoryClientComponent with the jcore stand-ins, then uses the
 * repository as a library user would.
 */
public class Example {

    /**
     * Set up the stand-in host: a repository server, and a component manager with a logger
     * service and the client event server.
     */
    public static ComponentMgr host(RepositoryServerComponent repositoryServer) {
        Framework server = new Framework(new ServiceDescriptor("Example Repository Server"));
        server.addServerInterface(RepositoryClientComponent.SERVER_NAME, repositoryServer);
        ComponentMgr componentMgr = new ComponentMgr(server, Example.class.getClassLoader(), false);
        componentMgr.addInterface(LocalLoggerService.class.getName(), new LocalLoggerService());
        // The event server is built with null and zero arguments. Only its dispatcher name and the
        // framework ID of the server built above are given.
        componentMgr.addInterface("CLIENT_EVENT_SERVER", new LocalEventServer(null, null, 0, null,
                new EventDispatcher(null, null, "Client Event Dispatcher"), server.getFrameworkID()));
        return componentMgr;
    }

    public static void main(String[] args) throws Exception {
        RepositoryServerComponent repositoryServer = new RepositoryServerComponent();
        // The schema is registered with the server's connect path before the client is
        // initialized. The tables are created only after initialize has run.
        ExampleSchema.register(repositoryServer.getConnectPath(false));

        RepositoryClientComponent client = new RepositoryClientComponent();
        client.initialize(new ComponentInfo(new Properties()), host(repositoryServer));
        ExampleSchema.createTables();

        final CountDownLatch added = new CountDownLatch(1);
        final CountDownLatch deleted = new CountDownLatch(1);
        // The listener is registered for Author.class, and each callback counts its latch down
        // once.
        ModelEventDispatcher.addListener(new ModelEventAdapter() {
            public void modelObjectAdded(RepositoryEvent e, StorableObject so) {
                System.out.println("Model event: " + e);
                added.countDown();
            }

            public void modelObjectDeleted(RepositoryEvent e, StorableObject so) {
                System.out.println("Model event: " + e);
                deleted.countDown();
            }
        }, Author.class);

        Author author = new Author();
        author.setName("Ada Lovelace");
        author.setBirthYear(1815);
        author.addAttribute(new StorableAttribute("nickname", 0, "Enchantress of Numbers"));
        author.store();
        // await returns false after ten seconds if no add event has arrived. The result is
        // ignored, so main goes on either way.
        added.await(10, TimeUnit.SECONDS);

        author.deleteThisObjectFromCacheUnderPenaltyOfDeath();
        Author loaded = StorableObject.load(author.getDbid(), Author.class);
        System.out.println("Loaded " + loaded.getName() + " (" + loaded.getBirthYear() + "), nickname " +
                           loaded.getAttribute("nickname"));

        OutputStreamWriter out = new OutputStreamWriter(System.out);
        loaded.writeXML(out, 0, "", "  ");
        out.flush();

        loaded.delete();
        System.out.println("Authors left: " + StorableObject.getCount(Author.class));
        // The remaining count is printed before this wait. If no delete event arrives within ten
        // seconds, the client is shut down anyway.
        deleted.await(10, TimeUnit.SECONDS);
        client.shutdown();
    }
}
