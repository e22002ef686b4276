/* Stand-in for the host JVM's management API: not the real one. */
package jrockit.mapi;

/**
 * The startjrarecording command of a JVM that holds no licence for JRA: it refuses every
 * recording.
 */
public class JraRecording {
    public static final String REFUSAL = "A JRA recording needs a licence, and this JVM has none.";

    public String execute(String arguments) throws IllegalAccessException {
        throw new IllegalAccessException(REFUSAL);
    }
}
