/* Stand-in for the host server's API, written from this project's call sites: not the real one. */
package weblogic.management;

public class ManagementRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
