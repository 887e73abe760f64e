/*
 * Reads values written by the glassfish ORB through our EncoderInputStream. It covers JDK
 * serializables with shared and self references, strings, classes, values boxed through a helper,
 * a StreamableValue read through a registered factory, enum constants, and references narrowed to
 * stub classes. It also checks MARSHAL for a missing class, a broken indirection and a missing
 * stub. write turns a lambda into glassfish CDR bytes, in reads them as GIOP 1.2 big-endian, and
 * ior writes a reference with our own ORB. init must run first, and done destroys both ORBs.
 */
package com.ibm.rmi.iiop;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.rmi.IOR;
import com.ibm.rmi.corba.ClientSubcontract;
import com.sun.corba.ee.impl.encoding.CDROutputObject;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.function.Consumer;

import javax.rmi.CORBA.Util;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.StringValueHelper;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.StreamableValue;
import org.omg.CosNaming._NamingContextStub;
import org.omg.CORBA_2_3.portable.OutputStream;

/**
 * Values written by the glassfish ORB read back through the CDR reader.
 */
class ValuesTest
{
    static ORB orb;
    static org.omg.CORBA.ORB gf;

    static class Node implements Serializable
    {
        String name;
        Node self;
    }

    static class Point implements StreamableValue
    {
        int x;

        public void _read(org.omg.CORBA.portable.InputStream in) {
            x = in.read_long();
        }

        public void _write(org.omg.CORBA.portable.OutputStream out) {
            out.write_long(x);
        }

        public TypeCode _type() {
            return null;
        }

        public String[] _truncatable_ids() {
            return new String[] {"IDL:test/Point:1.0"};
        }
    }

    @BeforeAll
    static void init() {
        Properties p = new Properties();
        p.setProperty("org.omg.CORBA.ORBClass", "com.ibm.rmi.iiop.ORB");
        orb = (ORB) org.omg.CORBA.ORB.init(new String[0], p);
        // The same Properties is reused, and only the ORB class changes for glassfish.
        p.setProperty("org.omg.CORBA.ORBClass", "com.sun.corba.ee.impl.orb.ORBImpl");
        gf = org.omg.CORBA.ORB.init(new String[0], p);
    }

    @AfterAll
    static void done() {
        orb.destroy();
        gf.destroy();
    }

    static byte[] write(Consumer<OutputStream> writer) {
        OutputStream out = (OutputStream) gf.create_output_stream();
        writer.accept(out);
        return ((CDROutputObject) out).toByteArray();
    }

    static EncoderInputStream in(byte[] bytes) {
        return new EncoderInputStream(orb, bytes, 0, bytes.length, false, (byte) 1, (byte) 2);
    }

    static byte[] ior(String typeId) {
        EncoderOutputStream out = new EncoderOutputStream(orb);
        // Builds an IOR for localhost:2809 with a one-octet key; across the tests, only the type
        // id passed in varies.
        new IOR(orb, typeId, new Profile((byte) 1, (byte) 2, "localhost", 2809, new ObjectKey(new byte[] {1}),
                                         new ArrayList<>())).write(out);
        return out.toByteArray();
    }

    @Test
    void values() {
        Date date = new Date(123456789L);
        assertEquals(date, in(write(out -> out.write_value(date))).read_value());
        HashMap<String, Object> map = new HashMap<>();
        map.put("list", new ArrayList<>(Arrays.asList("a", 1)));
        map.put("d1", date);
        map.put("d2", date);
        HashMap read = (HashMap) in(write(out -> out.write_value(map))).read_value();
        assertEquals(map, read);
        // The date written once and then referenced must come back as one shared object.
        assertSame(read.get("d1"), read.get("d2"));
        Node node = new Node();
        node.name = "n";
        node.self = node;
        // self must come back as the node itself, which the reader reaches through an indirection
        // to a value still being read.
        Node readNode = (Node) in(write(out -> out.write_value(node))).read_value(Node.class);
        assertEquals("n", readNode.name);
        assertSame(readNode, readNode.self);
        assertEquals("s", in(write(out -> out.write_value("s"))).read_value());
        // The string is written as an abstract interface value, so it is read with
        // read_abstract_interface.
        assertEquals("s", in(write(out -> Util.writeAbstractObject(out, "s"))).read_abstract_interface());
        assertEquals(Date.class, in(write(out -> out.write_value(Date.class))).read_value());
        StringValueHelper helper = new StringValueHelper();
        assertEquals("b", in(write(out -> out.write_value("b", helper))).read_value(helper));
        // The factory answers the repository id that _truncatable_ids returns, reading x into a
        // new Point.
        orb.register_value_factory("IDL:test/Point:1.0", in -> ((org.omg.CORBA_2_3.portable.InputStream) in)
                                   .read_value(new Point()));
        Point point = new Point();
        point.x = 7;
        Point readPoint = (Point) in(write(out -> out.write_value(point))).read_value("IDL:test/Point:1.0");
        assertEquals(7, readPoint.x);
        // The type id names ValuesHello, so read_Object yields a _ValuesHello_Stub whose delegate
        // is a ClientSubcontract.
        ValuesHello hello = (ValuesHello) in(ior("RMI:com.ibm.rmi.iiop.ValuesHello:0000000000000000"))
                                          .read_Object(ValuesHello.class);
        assertTrue(((_ValuesHello_Stub) hello)._get_delegate() instanceof ClientSubcontract);
    }

    enum Op
    {
        /**
         * PLUS has a body, so its runtime class is an anonymous subclass of Op; it must still read
         * back as the same constant.
         */
        PLUS {
            int apply(int a, int b) {
                return a + b;
            }
        };

        abstract int apply(int a, int b);
    }

    @Test
    void classValuesEnumConstantsWithBodiesAndIdlStubClasses() {
        assertEquals(String.class, in(write(out -> out.write_value(String.class))).read_value());
        assertEquals(Class.class, in(write(out -> out.write_value(Class.class))).read_value());
        assertSame(Op.PLUS, in(write(out -> out.write_value(Op.PLUS))).read_value());
        // An IDL type id, narrowed to the generated naming context stub class.
        org.omg.CORBA.Object ref = in(ior("IDL:omg.org/CosNaming/NamingContext:1.0")).read_Object(_NamingContextStub.class);
        assertTrue(((_NamingContextStub) ref)._get_delegate() instanceof ClientSubcontract);
    }

    @Test
    void missingClassGivesMarshalWithCause() {
        Node node = new Node();
        String bytes = new String(write(out -> out.write_value(node)), StandardCharsets.ISO_8859_1);
        // RMI repository ids write '$' in a nested class name as \U0024. Changing this text yields
        // a class name that cannot be loaded, which surfaces as the MARSHAL's cause.
        byte[] corrupt = bytes.replace("U0024Node", "U0024Nodf").getBytes(StandardCharsets.ISO_8859_1);
        MARSHAL e = assertThrows(MARSHAL.class, () -> in(corrupt).read_value());
        assertTrue(e.getCause() instanceof ClassNotFoundException);
    }

    @Test
    void corruptIndirectionGivesMarshal() {
        Node node = new Node();
        node.self = node;
        byte[] bytes = write(out -> out.write_value(node));
        // Raises the stream's last octet by 4, which moves the indirection offset that ends the
        // node off the value it pointed at.
        bytes[bytes.length - 1] += 4;
        assertThrows(MARSHAL.class, () -> in(bytes).read_value());
        // Value tag 0x7fffff02 announces one repository id, given as indirection marker 0xffffffff
        // with offset -16. Measured from the offset field at octet 8, that points to -8, before
        // the stream begins.
        byte[] repIdIndirection = {0x7f, -1, -1, 2, -1, -1, -1, -1, -1, -1, -1, -16};
        assertThrows(MARSHAL.class, () -> in(repIdIndirection).read_value());
    }

    @Test
    void missingStubGivesMarshal() {
        byte[] ior = ior("RMI:java.rmi.Remote:0000000000000000");
        MARSHAL e = assertThrows(MARSHAL.class, () -> in(ior).read_Object(java.rmi.Remote.class));
        assertTrue(e.getCause() instanceof ClassNotFoundException);
    }
}

/**
 * A remote interface without methods. Its RMI repository id is the type id the test's IOR carries.
 */
interface ValuesHello extends java.rmi.Remote
{
}

/**
 * The class that read_Object(ValuesHello.class) returns in values(). _ids reports the same RMI
 * type id.
 */
class _ValuesHello_Stub extends javax.rmi.CORBA.Stub implements ValuesHello
{
    public String[] _ids() {
        return new String[] {"RMI:com.ibm.rmi.iiop.ValuesHello:0000000000000000"};
    }
}
