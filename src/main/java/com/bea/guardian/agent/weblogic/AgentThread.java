package com.bea.guardian.agent.weblogic;

/**
 * A worker thread whose results the dispatching thread polls for once it is completed.
 */
public abstract class AgentThread extends Thread {

    /**
     * Volatile, so the polling thread sees the completed flag and the results without locking.
     */
    private volatile boolean completed = false;
    private volatile String results;

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public void setResults(String results) {
        this.results = results;
    }

    /**
     * @return the results in the platform encoding, empty when none were set
     */
    public byte[] getResults() {
        if (results == null) {
            return new byte[0];
        }
        // No charset is given, so readers must decode with the platform default.
        return results.getBytes();
    }
}
