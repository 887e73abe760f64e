/*
 * Keeps idle ValueHandlerImpl instances in a lock-free queue shared by all threads. A borrower
 * takes one, or gets a new one when the queue is empty. Each borrow should be paired with a return
 * in a finally block.
 */
package com.ibm.rmi.io;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Lends value handlers to the readers; a handler comes back with its bridge cleared.
 */
public final class ValueHandlerPool
{
    private static final Queue<ValueHandlerImpl> FREE = new ConcurrentLinkedQueue<>();

    private ValueHandlerPool() {
    }

    public static ValueHandlerImpl getValueHandler() {
        ValueHandlerImpl handler = FREE.poll();
        return (handler != null) ? handler : new ValueHandlerImpl();
    }

    public static void returnValueHandler(ValueHandlerImpl handler) {
        IIOPInputStream bridge = handler.getInputStreamBridge();
        // Clearing the stream and sender means a pooled handler keeps neither reachable, and the
        // next borrower starts with neither set.
        bridge.setOrbStream(null);
        bridge.setSender(null);
        // The queue is unbounded: it holds every handler returned and not yet taken again.
        FREE.offer(handler);
    }
}
