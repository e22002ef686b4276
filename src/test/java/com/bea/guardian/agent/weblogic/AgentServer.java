/*
 * Harness shared by the HTTP tests: start writes the domain configuration, makes the keystores and
 * launches the server, and post and collect send form requests to the agent on the admin port,
 * wrapping status and body in a Response. Ports are chosen in start, so post and collect need
 * start to have run first. serverLog lets a test note the log's length before a request and read
 * only what was written after it.
 */
package com.bea.guardian.agent.weblogic;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import standin.Launcher;

/**
 * The demo domain with free ports, written to the tests' working directory, and its admin server
 * started once in this JVM; the agent is deployed from target/test-webapp.
 */
public final class AgentServer {
    /**
     * Files under stubs/ are found relative to the basedir property, or two levels up from the
     * working directory when it is unset.
     */
    public static final File ROOT = new File(System.getProperty("basedir", "../.."));
    public static int adminPort;
    public static int managedPort;
    private static boolean started;

    /**
     * started is set only after the launch returns, so a start that throws leaves a later call
     * free to try again.
     */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        // Port 0 lets the system pick an unused port, which is released again for the server to
        // bind.
        adminPort = freePort();
        managedPort = freePort();
        // The template's two listen ports, the agent's deployment path and the demo application's
        // relative path are replaced by the chosen ports and absolute paths under ROOT.
        String config = new String(Files.readAllBytes(new File(ROOT, "stubs/domain/config/config.xml").toPath()),
                StandardCharsets.UTF_8)
                .replace("ListenPort=\"7001\"", "ListenPort=\"" + adminPort + "\"")
                .replace("ListenPort=\"7003\"", "ListenPort=\"" + managedPort + "\"")
                .replace("../../target/bea-guardian-agent.war", new File(ROOT, "target/test-webapp").getAbsolutePath())
                .replace("\"applications/demoapp\"", "\"" + new File(ROOT, "stubs/domain/applications/demoapp").getAbsolutePath() + "\"");
        new File("config").mkdirs();
        Files.write(new File("config/config.xml").toPath(), config.getBytes(StandardCharsets.UTF_8));
        Process keystores = new ProcessBuilder("bash", new File(ROOT, "stubs/make-keystores.sh").getAbsolutePath())
                .inheritIO().start();
        // A non-zero exit of the keystore script stops start before the server is launched.
        if (keystores.waitFor() != 0) {
            throw new IllegalStateException("make-keystores.sh failed");
        }
        Launcher.start(new File("."), null);
        started = true;
    }

    /** POSTs the name=value pairs to the agent on the admin server. */
    public static Response post(String resource, String... pairs) throws IOException {
        StringBuilder form = new StringBuilder();
        // pairs alternate name and value; for ("a", "1", "b", "x y") the body is a=1&b=x+y, and an
        // odd count fails on the missing value.
        for (int i = 0; i < pairs.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(URLEncoder.encode(pairs[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + adminPort
                + "/bea-guardian-agent/" + resource).openConnection();
        connection.setDoOutput(true);
        connection.setReadTimeout(120000);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream on an error status, so those bodies come
        // from the error stream, which may be null.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new Response(status, in == null ? new byte[0] : read(in));
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1;) {
            content.write(buffer, 0, n);
        }
        return content.toByteArray();
    }

    /** A request of the collector with the test credentials, then further name=value pairs. */
    public static Response collect(String collector, String... pairs) throws IOException {
        // Example: collect("file", "attachment_type", "config") posts eight entries: username,
        // password, bea-collector-request=file, then attachment_type=config.
        String[] all = new String[pairs.length + 6];
        all[0] = "username";
        all[1] = "weblogic";
        all[2] = "password";
        all[3] = "welcome1";
        all[4] = "bea-collector-request";
        all[5] = collector;
        System.arraycopy(pairs, 0, all, 6, pairs.length);
        return post("", all);
    }

    public static String serverLog() throws IOException {
        return new String(Files.readAllBytes(new File("logs/AdminServer.log").toPath()), StandardCharsets.UTF_8);
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static final class Response {
        public final int status;
        public final byte[] body;

        Response(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body as a jar: entry name to content. */
        public Map<String, byte[]> entries() throws IOException {
            Map<String, byte[]> entries = new HashMap<String, byte[]>();
            JarInputStream in = new JarInputStream(new ByteArrayInputStream(body));
            // read stops at the end of the current entry, so each entry is read on its own; a
            // repeated name keeps its last content.
            for (JarEntry entry; (entry = in.getNextJarEntry()) != null;) {
                entries.put(entry.getName(), read(in));
            }
            return entries;
        }
    }
}
