/* Stand-in for the host server's API, written from this project's call sites: not the real one. */
package weblogic.security.acl.internal;

/** The identity code runs as. */
public class AuthenticatedSubject {
}
