/* Stand-in for the host server's API, written from this project's call sites: not the real one. */
package weblogic.security.service;

import java.security.PrivilegedAction;

import weblogic.security.acl.internal.AuthenticatedSubject;

public class PrivilegedActions {
    private static final AuthenticatedSubject KERNEL = new AuthenticatedSubject();

    public static PrivilegedAction getKernelIdentityAction() {
        return new PrivilegedAction() {
            public Object run() {
                return KERNEL;
            }
        };
    }
}
