/*
 * Stand-in for the Java Communications API (javax.comm): the port is open and was not closed in time.
 */
package javax.comm;

public class PortInUseException extends Exception {

    /**
     * Unlike javax.comm, this stub has no currentOwner field.
     */
    private static final long serialVersionUID = 1L;

}
