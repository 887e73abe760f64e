/*
 * Keeps two concurrent maps: client subcontracts keyed by IOR, where equality compares the encoded
 * bytes, and server subcontracts keyed by object key octets. The ORB passed in must be a
 * com.ibm.rmi.iiop.ORB, because both creating a client subcontract and registering a server one
 * cast it.
 */
package com.ibm.rmi;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.rmi.corba.ClientSubcontract;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The subcontracts of the ORB: one client subcontract for each IOR, and the server subcontract
 * registered for each object key. Registering the first server subcontract starts the ORB's
 * listener.
 */
public class SubcontractRegistry
{
    private final com.ibm.rmi.corba.ORB orb;
    private final Map<ObjectKey, ServerSubcontract> servers = new ConcurrentHashMap<>();
    private final Map<com.ibm.CORBA.iiop.IOR, ClientSubcontract> clients = new ConcurrentHashMap<>();

    public SubcontractRegistry(com.ibm.rmi.corba.ORB orb) {
        this.orb = orb;
    }

    /** The same subcontract for an equal IOR, so that a forward it took holds for the next call. */
    public ClientSubcontract getClientSubcontract(com.ibm.CORBA.iiop.IOR ior) {
        return clients.computeIfAbsent(ior, i -> new ClientSubcontract((com.ibm.rmi.iiop.ORB) orb, (IOR) i));
    }

    public void registerServerSubcontract(ObjectKey key, ServerSubcontract subcontract) {
        // startServing runs on every registration and only after the map update, so the key can be
        // found once serving starts; registering an equal key again replaces its subcontract.
        servers.put(key, subcontract);
        ((com.ibm.rmi.iiop.ORB) orb).startServing();
    }

    /** The subcontract of the key, or null. */
    public ServerSubcontract getServerSubcontract(ObjectKey key) {
        return servers.get(key);
    }
}
