/* Stand-in for the host JVM's management API: not the real one. */
package jrockit.mapi;

import com.bea.jvm.DiagnosticCommand;

/** The JRA recording command startjrarecording, which this JVM refuses. */
public class DiagnosticCommandImpl implements DiagnosticCommand {

    public Object getCommand(String name) {
        if ("startjrarecording".equals(name)) {
            return new JraRecording();
        }
        throw new IllegalArgumentException("no diagnostic command " + name);
    }
}
