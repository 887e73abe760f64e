/*
 * Serves as an equality key for connections. Two keys are equal when port, host and IP address all
 * match, with a null host or address equal only to null. hashCode is built from the same three
 * fields, so equal keys hash alike.
 */
package com.ibm.rmi.transport;

import java.util.Objects;

/**
 * Identifies a client connection: equal for the same host, IP address and port.
 */
public final class ConnectionKeyImpl
{
    private final String host;
    private final String ipAddress;
    private final int port;

    public ConnectionKeyImpl(String host, String ipAddress, int port) {
        this.host = host;
        this.ipAddress = ipAddress;
        this.port = port;
    }

    public boolean equals(Object o) {
        if (!(o instanceof ConnectionKeyImpl)) {
            return false;
        }
        ConnectionKeyImpl k = (ConnectionKeyImpl) o;
        return port == k.port && Objects.equals(host, k.host) && Objects.equals(ipAddress, k.ipAddress);
    }

    public int hashCode() {
        return Objects.hash(host, ipAddress, port);
    }
}
