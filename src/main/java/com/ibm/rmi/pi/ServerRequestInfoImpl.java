/*
 * Holds the fixed facts of one incoming request, given to the constructor, and answers the
 * ServerRequestInfo operations from them. Request id, operation, response flag, object id and
 * request service contexts are returned directly or as copies. Slot operations always raise
 * InvalidSlot, reply-side operations raise BAD_INV_ORDER, and everything else raises NO_RESOURCES.
 * getRequestCurrent hands back this same object as the request's PICurrent.
 */
package com.ibm.rmi.pi;

import java.util.List;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_RESOURCES;
import org.omg.CORBA.Policy;
import org.omg.CORBA.TypeCode;
import org.omg.Dynamic.Parameter;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.ServerRequestInfo;

/**
 * A request as the server interceptors see it at receive_request_service_contexts and
 * receive_request. What the ORB does not know there gives the exceptions of the specification:
 * BAD_INV_ORDER for what comes with the reply, NO_RESOURCES for what is not available.
 */
public class ServerRequestInfoImpl extends LocalObject implements ServerRequestInfo
{
    private final int requestId;
    private final String operation;
    private final boolean responseExpected;
    /**
     * Kept as given. object_id hands out copies, so an interceptor cannot change the stored bytes.
     */
    private final byte[] objectId;
    /**
     * Each entry is an array whose element 0 is the Integer context id and element 1 is the
     * context data as a byte[]. get_request_service_context casts both elements on that
     * assumption.
     */
    private final List<Object[]> serviceContexts;
    private Object target;

    public ServerRequestInfoImpl(int requestId, String operation, boolean responseExpected, byte[] objectId,
                                 List<Object[]> serviceContexts) {
        this.requestId = requestId;
        this.operation = operation;
        this.responseExpected = responseExpected;
        this.objectId = objectId;
        this.serviceContexts = serviceContexts;
    }

    private static BAD_INV_ORDER notYet(String what) {
        // Every reply-side operation goes through this, all with the same minor code and
        // COMPLETED_NO.
        return new BAD_INV_ORDER(what + " is not available before the reply", 14, CompletionStatus.COMPLETED_NO);
    }

    private static NO_RESOURCES notAvailable(String what) {
        // Shared by the operations whose data this object does not hold.
        return new NO_RESOURCES(what + " is not available", 1, CompletionStatus.COMPLETED_NO);
    }

    /** The PICurrent of the request; this ORB keeps no slots, so it is the request itself. */
    public Object getRequestCurrent() {
        // Because get_slot and set_slot always throw InvalidSlot, this PICurrent carries no slot
        // data.
        return this;
    }

    /** The servant that the request goes to, once it is known. */
    public void setTarget(Object target) {
        this.target = target;
    }

    public int request_id() {
        return requestId;
    }

    public String operation() {
        return operation;
    }

    public boolean response_expected() {
        return responseExpected;
    }

    public short sync_scope() {
        // Always SYNC_WITH_TARGET, whatever response_expected says.
        return org.omg.Messaging.SYNC_WITH_TARGET.value;
    }

    public byte[] object_id() {
        // Returns a new copy on each call; changing it does not affect the request.
        return objectId.clone();
    }

    /** The request's service context of the id; BAD_PARAM (minor 26) when it has none. */
    public ServiceContext get_request_service_context(int id) {
        // Scans in list order and returns the first entry with the id. For entries (5, a) and (5,
        // b), id 5 gives a copy of a.
        for (Object[] c : serviceContexts) {
            if ((Integer) c[0] == id) {
                // The data is cloned, so an interceptor that edits the returned context leaves the
                // stored bytes unchanged.
                return new ServiceContext(id, ((byte[]) c[1]).clone());
            }
        }
        throw new BAD_PARAM("No service context " + id, 26, CompletionStatus.COMPLETED_NO);
    }

    public Any get_slot(int id) throws InvalidSlot {
        // Thrown for every id, because this object allocates no slots.
        throw new InvalidSlot();
    }

    public void set_slot(int id, Any data) throws InvalidSlot {
        throw new InvalidSlot();
    }

    public Any result() {
        throw notYet("result");
    }

    public short reply_status() {
        throw notYet("reply_status");
    }

    public org.omg.CORBA.Object forward_reference() {
        throw notYet("forward_reference");
    }

    public Any sending_exception() {
        throw notYet("sending_exception");
    }

    public ServiceContext get_reply_service_context(int id) {
        throw notYet("get_reply_service_context");
    }

    public Parameter[] arguments() {
        throw notAvailable("arguments");
    }

    public TypeCode[] exceptions() {
        throw notAvailable("exceptions");
    }

    public String[] contexts() {
        throw notAvailable("contexts");
    }

    public String[] operation_context() {
        throw notAvailable("operation_context");
    }

    public byte[] adapter_id() {
        throw notAvailable("adapter_id");
    }

    public String server_id() {
        throw notAvailable("server_id");
    }

    public String orb_id() {
        throw notAvailable("orb_id");
    }

    public String[] adapter_name() {
        throw notAvailable("adapter_name");
    }

    public String target_most_derived_interface() {
        throw notAvailable("target_most_derived_interface");
    }

    public Policy get_server_policy(int type) {
        throw notAvailable("get_server_policy");
    }

    public boolean target_is_a(String id) {
        throw notAvailable("target_is_a");
    }

    public void add_reply_service_context(ServiceContext context, boolean replace) {
        // Adding a reply context is refused regardless of the replace flag.
        throw notAvailable("add_reply_service_context");
    }
}
