/*
 * Stand-in for the Java Communications API (javax.comm): no port of the given name is configured.
 */
package javax.comm;

public class NoSuchPortException extends Exception {

    private static final long serialVersionUID = 1L;

}
