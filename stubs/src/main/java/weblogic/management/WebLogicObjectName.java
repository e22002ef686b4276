/* Stand-in for the host server's API, written from this project's call sites: not the real one. */
package weblogic.management;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class WebLogicObjectName extends ObjectName {
    private static final long serialVersionUID = 1L;

    public WebLogicObjectName(String name) throws MalformedObjectNameException {
        super(name);
    }
}
