/* Stand-in for the host server's API, written from this project's call sites: not the real one. */
package weblogic.security.service;

import java.security.PrivilegedExceptionAction;

import weblogic.security.acl.internal.AuthenticatedSubject;

/** Runs an action as another identity; the stand-in checks no access, so it just runs it. */
public class SecurityServiceManager {
    public static Object runAs(AuthenticatedSubject kernel, AuthenticatedSubject subject,
            PrivilegedExceptionAction action) throws Exception {
        return action.run();
    }
}
