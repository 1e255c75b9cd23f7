/*
 * Stand-in for the Java Communications API (javax.comm), which no package registry serves:
 * only the members that this project calls. A driver prepares the ports for lookup.
 */
package javax.comm;

public interface CommDriver {

    void initialize();

}
