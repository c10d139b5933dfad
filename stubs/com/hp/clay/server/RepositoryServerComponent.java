// Stand-in for the RepositoryServerComponent (the repository server is not part of this
// library): it tells clients where the database is. The JDBC path comes from the system
// property clay.jdbc.path, whose default points at the MariaDB that db/start.sh runs here.
package com.hp.clay.server;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class RepositoryServerComponent implements RepositoryServerIF {

    public static final String DEFAULT_CONNECT_PATH =
            "jdbc:mysql://localhost:3306/clay?user=clay&password=clay&useSSL=false";

    private final String hostName;

    /** A server on this machine. */
    public RepositoryServerComponent() throws UnknownHostException {
        this(InetAddress.getLocalHost().getHostAddress());
    }

    /** @param hostName the host that the server answers as its own */
    public RepositoryServerComponent(String hostName) {
        this.hostName = hostName;
    }

    public String getLocalHostName() {
        return hostName;
    }

    /** The path for the local host; this stand-in serves no separate secure database. */
    public String getConnectPath(boolean secure) {
        return getConnectPath("localhost", secure);
    }

    public String getConnectPath(String host, boolean secure) {
        return System.getProperty("clay.jdbc.path", DEFAULT_CONNECT_PATH).replace("localhost", host);
    }
}
