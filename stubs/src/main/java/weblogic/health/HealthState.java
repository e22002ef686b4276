/* Stand-in for the host server's API, written from this project's call sites: not the real one. */
package weblogic.health;

import java.io.Serializable;

/** A server's health: 0 is OK. */
public class HealthState implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final int HEALTH_OK = 0;
    private final int state;

    public HealthState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
