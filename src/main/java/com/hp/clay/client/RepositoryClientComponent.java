package com.hp.clay.client;

import com.hp.clay.Repository;
import com.hp.clay.RepositoryEvent;
import com.hp.clay.StorableObject;
import com.hp.clay.server.RepositoryServerIF;
import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.framework.ClientComponent;
import com.hp.jcore.framework.ComponentInfo;
import com.hp.jcore.framework.ComponentMgr;
import com.hp.jcore.logger.LocalLoggerService;
import com.hp.jcore.logger.Tracer;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;

/**
 * This component connects to the RepositoryServerComponent on the server to
 * establish a connection to the Repository in this JVM.
 */
public class RepositoryClientComponent extends ClientComponent
{

    public RepositoryClientComponent() {
        super();
    }

    public static final String CLIENT_NAME = "RepositoryClientComponent";
    public static final String SERVER_NAME = "RepositoryServerComponent";

    public String getName() {
        return CLIENT_NAME;
    }

    public static final String TRACER_CATEGORY = "TRACER_CATEGORY";
    public static final String TRACER_PROPERTY = "TRACER_PROPERTY";
    public static final String TRACER_NAME = "TRACER_NAME";
    public static final String NEVER_VERBOSE = "NEVER_VERBOSE";

    /**
     * Each early return below leaves the Repository unopened while the component still counts as
     * initialized; only missing services cause them.
     */
    public void initialize(ComponentInfo componentInfo, ComponentMgr componentMgr)
    {
        super.initialize(componentInfo, componentMgr);

        // Use the ClassLoader of the ComponentMgr's JarLoader for stored objects
        StorableObject.setClassLoader(componentMgr.getJarLoader());

        Tracer tracer = null;
        LocalLoggerService llService = LocalLoggerService.getLocalLoggerService(componentMgr);
        if (llService != null) {
            tracer = llService.getTracer(
                    componentInfo.getString(null, TRACER_CATEGORY),
                    componentInfo.getString(null, TRACER_PROPERTY),
                    componentInfo.getString(null, TRACER_NAME));
        } else {
            System.err.println("Unable to register tracing service.");
            return;
        }

        Repository.setTracer(tracer);

        // With NEVER_VERBOSE set, the Repository's verbose setting is left as it was rather than
        // following the manager.
        if (!componentInfo.getBoolean(null, NEVER_VERBOSE, false)) {
            boolean isVerbose = componentMgr.isVerbose();
            Repository.setVerbose(isVerbose);
        }

        // register the local event server with the Repository
        LocalEventServer les = (LocalEventServer) componentMgr.getInterface(
                "CLIENT_EVENT_SERVER");
        if (les != null) {
            RepositoryEvent.setServer(les);
        } else {
            System.err.println("Unable to register event server.");
            return;
        }

        // A null server interface ends initialization without a message and without opening the
        // Repository.
        RepositoryServerIF res = (RepositoryServerIF) componentMgr.getServerInterface(SERVER_NAME);

        if (res == null) {
            return;
        }

        // Try to open the default Context if specified
        try {
            String connectPath = res.getConnectPath(false);
            
            //get server host name
            String localHostName = res.getLocalHostName();
            
            String machineIP = "";
            try {
                //The repo may be running locally, so we must check to see if we're on
                //the localhost (and if so, use 127.0.0.1)
                machineIP = InetAddress.getLocalHost().getHostAddress();
                
                //if the localHostName matches our machine ip then the repository is running locally
                if(localHostName.equals(machineIP)) {
                    s_onServer = true;
                    // On the server, the server's address in the connect path is swapped for the
                    // loopback address and the flag is raised.
                    connectPath = connectPath.replaceAll(localHostName, "127.0.0.1");
                    System.out.println("RepositoryClientComponent: looks like we're " +
                    		"running on the server, using local host ip for JDBC connection");
                }
                else {
                    s_onServer = false;
                    // Remotely, "localhost" in the server's path would point at this machine, so
                    // it is replaced with the server's host.
                    connectPath = connectPath.replaceAll("localhost", localHostName);
                    System.out.println("RepositoryClientComponent: looks like we're " +
                            "running remotely, using server host ip for JDBC connection");
                }
            }
            catch(UnknownHostException ue) {
                // The path stays as the server sent it, and s_onServer keeps its earlier value,
                // false unless set before.
                System.err.println("RepositoryClientComponent: Exception getting local host IP," +
                		" using default connectPath: " + ue);    
            }
            
            int dbidAllocBatchSize = componentInfo.getInteger(null, "DBID_ALLOCBATCHSIZE", 200);

            // A failed open is only reported; initialization still completes.
            if (Repository.open(connectPath, dbidAllocBatchSize) == null) {
                System.err.println("Unable to open default context.");
            }
        } catch (RemoteException e) {
            // we can't connect to the server
            e.printStackTrace();
        }
    }

    public void shutdown()
    {
        // closes default context, if open
        Repository.close();

        super.shutdown();
    }
    
    /**
     * Set only by initialize; false until the host check has run.
     */
    public static boolean s_onServer = false;
    
    public static boolean isClientRunningOnServer() {
        return s_onServer;
    }

}
