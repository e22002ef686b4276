/* Stand-in for the host JVM's management API, computed from the running JVM (java.lang.management): not the real one. */
package jrockit.mapi;

import com.bea.jvm.DiagnosticCommand;

/** The JRA recording commands: startjrarecording and checkjrarecording. */
public class DiagnosticCommandImpl implements DiagnosticCommand {

    public Object getCommand(String name) {
        if ("startjrarecording".equals(name)) {
            return new JraRecording.Start();
        }
        if ("checkjrarecording".equals(name)) {
            return new JraRecording.Check();
        }
        throw new IllegalArgumentException("no diagnostic command " + name);
    }
}
