/*
 * Handed to each ORBInitializer during InterceptorManager.runInitializers. It returns the ORB.init
 * arguments and forwards server request interceptors to the manager that created it. Every other
 * ORBInitInfo operation throws NO_IMPLEMENT, so an initializer that calls one makes
 * runInitializers throw.
 */
package com.ibm.rmi.pi;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.IOP.CodecFactory;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.PolicyFactory;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * What the ORBInitializers see of the ORB at ORB.init: they add server request interceptors.
 */
class ORBInitInfoImpl extends LocalObject implements ORBInitInfo
{
    private final InterceptorManager manager;
    private final String[] args;

    ORBInitInfoImpl(InterceptorManager manager, String[] args) {
        this.manager = manager;
        // A null argument array becomes an empty one, so arguments never returns null.
        this.args = (args == null) ? new String[0] : args;
    }

    private static NO_IMPLEMENT unsupported(String what) {
        // All unsupported operations share this minor code and COMPLETED_NO.
        return new NO_IMPLEMENT(what + " is not supported", 1229126681, CompletionStatus.COMPLETED_NO);
    }

    public String[] arguments() {
        // Each call returns a fresh copy, so one initializer cannot change what another sees.
        return args.clone();
    }

    public void add_server_request_interceptor(ServerRequestInterceptor interceptor) {
        // Accepted during pre_init and post_init alike; the manager adds each interceptor to its
        // list under its lock.
        manager.addServerRequestInterceptor(interceptor);
    }

    public String orb_id() {
        throw unsupported("orb_id");
    }

    public CodecFactory codec_factory() {
        throw unsupported("codec_factory");
    }

    public void register_initial_reference(String id, org.omg.CORBA.Object obj) {
        throw unsupported("register_initial_reference");
    }

    public org.omg.CORBA.Object resolve_initial_references(String id) {
        throw unsupported("resolve_initial_references");
    }

    public void add_client_request_interceptor(ClientRequestInterceptor interceptor) {
        throw unsupported("add_client_request_interceptor");
    }

    public void add_ior_interceptor(IORInterceptor interceptor) {
        throw unsupported("add_ior_interceptor");
    }

    public int allocate_slot_id() {
        throw unsupported("allocate_slot_id");
    }

    public void register_policy_factory(int type, PolicyFactory factory) {
        throw unsupported("register_policy_factory");
    }
}
