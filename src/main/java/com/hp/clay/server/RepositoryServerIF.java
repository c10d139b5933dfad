package com.hp.clay.server;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The RepositoryServerIF defines the interface of a remote RepositoryServer.
 *
 */

public interface RepositoryServerIF extends Remote {
   /**
    * Get the local host name.
    *
    * @return the local host name.
    *
    * @throws RemoteException Remote exception.
    */
   public String getLocalHostName(
       ) throws RemoteException;

   /**
    * Get the constructed connect path.
    *
    * @param secure True if the connect path shoudl be the secure server.
    *
    * @return The connect path for the local host.
    *
    * @throws RemoteException Remote exception.
    */
   public String getConnectPath(
      boolean secure
      ) throws RemoteException;

   /**
    * Get the constructed connect path for the given host.
    *
    * @param host Host name.
    * @param secure True if the connect path shoudl be the secure server.
    *
    * @return The connect path for the host.
    *
    * @throws RemoteException Remote exception.
    */
   public String getConnectPath(
      String host,
      boolean secure
      ) throws RemoteException;
}
