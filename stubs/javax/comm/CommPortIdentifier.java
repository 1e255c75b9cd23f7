/*
 * Stand-in for the Java Communications API (javax.comm), which no package registry serves.
 * The port NAME exists when the system property javax.comm.NAME is set; it reads the path that
 * the property holds, a serial device (e.g. /dev/ttyUSB0) or a plain file of chip frames.
 */
package javax.comm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class CommPortIdentifier {

    private static final String PREFIX = "javax.comm.";

    /** Names of the ports that are open now. */
    private static final Set<String> openPorts = new HashSet<String>();

    private final String name;

    final String path;

    private CommPortIdentifier(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException {
        String path = System.getProperty(PREFIX + name);
        if (path == null) {
            throw new NoSuchPortException();
        }
        return new CommPortIdentifier(name, path);
    }

    /** Every configured port, sorted by name. */
    public static Enumeration<CommPortIdentifier> getPortIdentifiers() {
        List<CommPortIdentifier> ports = new ArrayList<CommPortIdentifier>();
        for (String key : new TreeSet<String>(System.getProperties().stringPropertyNames())) {
            if (key.startsWith(PREFIX)) {
                ports.add(new CommPortIdentifier(key.substring(PREFIX.length()), System.getProperty(key)));
            }
        }
        return Collections.enumeration(ports);
    }

    public String getName() {
        return name;
    }

    /** Waits at most timeout ms for the port to be closed by its current owner. */
    public SerialPort open(String owner, int timeout) throws PortInUseException {
        long end = System.currentTimeMillis() + timeout;
        synchronized (openPorts) {
            while (openPorts.contains(name)) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new PortInUseException();
                }
                try {
                    openPorts.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new PortInUseException();
                }
            }
            openPorts.add(name);
        }
        return new SerialPort(this);
    }

    void close() {
        synchronized (openPorts) {
            openPorts.remove(name);
            openPorts.notifyAll();
        }
    }

}
