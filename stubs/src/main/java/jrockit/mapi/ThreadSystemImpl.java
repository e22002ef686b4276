/* Stand-in for the host JVM's management API, computed from the running JVM (java.lang.management): not the real one. */
package jrockit.mapi;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Iterator;
import java.util.Map;

import com.bea.jvm.ThreadSystem;

public class ThreadSystemImpl implements ThreadSystem {
    private final ThreadMXBean threads = ManagementFactory.getThreadMXBean();

    /** The stack of every live thread, each headed by its name, id and state. */
    public String getThreadStackDump() {
        StringBuffer dump = new StringBuffer();
        Iterator it = Thread.getAllStackTraces().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            Thread thread = (Thread) entry.getKey();
            dump.append("\"" + thread.getName() + "\" id=" + thread.getId() + " " + thread.getState() + "\n");
            StackTraceElement[] stack = (StackTraceElement[]) entry.getValue();
            for (int i = 0; i < stack.length; i++) {
                dump.append("    at " + stack[i] + "\n");
            }
            dump.append("\n");
        }
        return dump.toString();
    }

    public int getTotalThreadCount() {
        return threads.getThreadCount();
    }
}
