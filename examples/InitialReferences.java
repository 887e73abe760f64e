/*
 * Splits the command line into ORB options and service names, then starts an ORB of the class
 * com.ibm.rmi.iiop.ORB with those options. It prints the names of the ORB's initial services, then
 * each requested name with its reference in stringified form, or InvalidName when the ORB does not
 * know the name. At the end it shuts the ORB down without waiting for requests in progress.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;

/**
 * Lists the initial services of a bootstrap server (or of the services file that
 * com.ibm.CORBA.ServicesURL names) and resolves each name given:
 * java -cp "target/classes:target/lib/*" examples/InitialReferences.java [-ORBInitialHost h] [-ORBInitialPort p] [names]
 */
public class InitialReferences {
    public static void main(String[] args) throws Exception {
        List<String> orbArgs = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            // An -ORB option takes the next argument as its value; an -ORB option that is last on
            // the line has no value and falls through to become a name.
            if (args[i].startsWith("-ORB") && i + 1 < args.length) {
                orbArgs.add(args[i]);
                orbArgs.add(args[++i]);
            } else {
                names.add(args[i]);
            }
        }
        Properties props = new Properties();
        props.setProperty("org.omg.CORBA.ORBClass", "com.ibm.rmi.iiop.ORB");
        ORB orb = ORB.init(orbArgs.toArray(new String[0]), props);
        System.out.println("services: " + Arrays.toString(orb.list_initial_services()));
        for (String name : names) {
            try {
                System.out.println(name + " = " + orb.object_to_string(orb.resolve_initial_references(name)));
            } catch (InvalidName e) {
                System.out.println(name + ": InvalidName");
            }
        }
        orb.shutdown(false);
    }
}
