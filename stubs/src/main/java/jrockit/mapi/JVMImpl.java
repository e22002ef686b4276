/* Stand-in for the host JVM's management API, computed from the running JVM (java.lang.management): not the real one. */
package jrockit.mapi;

import com.bea.jvm.DiagnosticCommand;
import com.bea.jvm.JVM;
import com.bea.jvm.MemorySystem;
import com.bea.jvm.ThreadSystem;

public class JVMImpl implements JVM {
    private final ThreadSystem threads = new ThreadSystemImpl();
    private final MemorySystem memory = new MemorySystemImpl();
    private final DiagnosticCommand commands = new DiagnosticCommandImpl();

    public ThreadSystem getThreadSystem() {
        return threads;
    }

    public MemorySystem getMemorySystem() {
        return memory;
    }

    public DiagnosticCommand getDiagnosticCommand() {
        return commands;
    }
}
