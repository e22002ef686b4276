/* Stand-in for the host JVM's management API, computed from the running JVM (java.lang.management): not the real one. */
package jrockit.mapi;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A recording samples heap use and thread counts for recordingtime seconds and writes them, with
 * its settings, to filename (filename.zip when zip=true).
 */
public class JraRecording implements Runnable {
    private static final int SAMPLE_MILLIS = 100;
    private static final AtomicInteger RUNNING = new AtomicInteger();
    private final Map settings;

    JraRecording(Map settings) {
        this.settings = settings;
    }

    public static class Start {
        /** Takes "key=value key=value ..." and starts recording in the background. */
        public String execute(String arguments) {
            Map settings = new HashMap();
            String[] pairs = arguments.trim().split("\\s+");
            for (int i = 0; i < pairs.length; i++) {
                int eq = pairs[i].indexOf('=');
                if (eq > 0) {
                    settings.put(pairs[i].substring(0, eq), pairs[i].substring(eq + 1));
                }
            }
            if (settings.get("filename") == null) {
                throw new IllegalArgumentException("filename is required");
            }
            RUNNING.incrementAndGet();
            Thread thread = new Thread(new JraRecording(settings), "JRA recording");
            thread.setDaemon(true);
            thread.start();
            return "JRA recording started";
        }
    }

    public static class Check {
        public String execute() {
            return RUNNING.get() == 0 ? "JRA is not running" : "JRA is recording";
        }
    }

    public void run() {
        try {
            long millis = 1000L * Integer.parseInt(setting("recordingtime", "30"));
            StringBuffer samples = new StringBuffer();
            long start = System.currentTimeMillis();
            long now = start;
            while (now - start < millis) {
                samples.append((now - start) + " "
                        + ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed() + " "
                        + ManagementFactory.getThreadMXBean().getThreadCount() + "\n");
                Thread.sleep(Math.min(SAMPLE_MILLIS, start + millis - now));
                now = System.currentTimeMillis();
            }
            write("recordingtime=" + (now - start) / 1000.0 + "s gcsampling=" + setting("gcsampling", "false")
                    + " methodsampling=" + setting("methodsampling", "false")
                    + " nativesamples=" + setting("nativesamples", "false") + "\n"
                    + "millis usedHeapBytes threads\n" + samples);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            RUNNING.decrementAndGet();
        }
    }

    private String setting(String key, String otherwise) {
        String value = (String) settings.get(key);
        return value == null ? otherwise : value;
    }

    private void write(String recording) throws IOException {
        String file = setting("filename", null);
        boolean zip = Boolean.valueOf(setting("zip", "false")).booleanValue();
        OutputStream out = new FileOutputStream(zip ? file + ".zip" : file);
        try {
            if (zip) {
                ZipOutputStream zipped = new ZipOutputStream(out);
                zipped.putNextEntry(new ZipEntry(file.substring(file.lastIndexOf('/') + 1)));
                out = zipped;
            }
            Writer writer = new OutputStreamWriter(out, "UTF-8");
            writer.write(recording);
            writer.flush();
        } finally {
            out.close();
        }
    }
}
