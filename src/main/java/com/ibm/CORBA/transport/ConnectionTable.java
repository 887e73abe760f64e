/*
 * Maps keys to client connections under the table's own lock. A lookup removes and hides a
 * connection that has closed, so the caller can make and add a new one, and checkConnectionTable
 * sweeps out all closed entries at once.
 */
package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.ORBConnection;

import java.util.HashMap;
import java.util.Map;

/**
 * The client connections of a transport by their keys. Callers lock the table around a lookup
 * and an insert.
 */
public class ConnectionTable
{
    private final Map<Object, ORBConnection> connections = new HashMap<>();

    /** The open connection of the key, or null. */
    public synchronized ORBConnection getConnection(Object key) {
        ORBConnection connection = connections.get(key);
        if (connection != null && connection.isClosed()) {
            connections.remove(key);
            return null;
        }
        return connection;
    }

    public synchronized void addConnection(Object key, ORBConnection connection) {
        // Replaces any connection already stored under an equal key.
        connections.put(key, connection);
    }

    /** Drops the connections that have closed. */
    public synchronized void checkConnectionTable() {
        connections.values().removeIf(ORBConnection::isClosed);
    }
}
