/*
 * Runs a JRockit JRA recording on this server and returns it to the caller as a jar stream. When
 * this server is the admin, it first asks every non-admin server for its own recording over HTTP.
 * invoke reads credentials and recording settings from a map of string arrays and writes one entry
 * per managed server, named after that server. It then records locally into an entry named "jra"
 * plus the server name, or writes an "err" entry with a message when starting fails with an
 * IllegalAccessException in its cause chain. The local recording is driven through reflection: the
 * diagnostic command API starts it, and polling uses that API or falls back to the JraSystem
 * class, with the looked-up JVM object and class kept in fields for reuse.
 */
package com.bea.guardian.agent.jrockit;

import com.bea.guardian.agent.CollectorException;
import com.bea.guardian.agent.weblogic.FileCollector;
import com.bea.guardian.agent.weblogic.Server;
import com.bea.guardian.agent.weblogic.WebLogicHelper;
import org.apache.commons.httpclient.NameValuePair;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Collector that will start a JRA recording, collect results and return the data back to the caller
 */
public class JraCollector extends FileCollector {
    private final static String RESOURCE_NAME = "";
    public static final String PASSWORD = "password";
    public static final String USERNAME = "username";
    public static final String RECORDING_TIME = "recordingtime";
    public static final String GC_SAMPLING = "gcsampling";
    public static final String METHOD_SAMPLING = "methodsampling";
    public static final String NATIVE_SAMPLING = "nativesamples";
    private static final Log LOG = LogFactory.getLog(JraCollector.class);

    /**
     * Holds the four recording settings as strings, starting from a 30-second recording with all
     * three sampling flags "false"; the constructor replaces a setting only when the map has its
     * key with at least one value, taking the first value, and a map value that is not a String[]
     * fails with ClassCastException.
     */
    private class JraParams {
        public JraParams (Map paramMap) {
            if (paramMap.containsKey(RECORDING_TIME)) {
                String[] values = (String[])paramMap.get(RECORDING_TIME);
                if (values.length > 0)
                    durationSecs = values[0];
            }
            if (paramMap.containsKey(GC_SAMPLING)) {
                String[] values = (String[])paramMap.get(GC_SAMPLING);
                if (values.length > 0)
                    gcSampling = values[0];
            }
            if (paramMap.containsKey(METHOD_SAMPLING)) {
                String[] values = (String[])paramMap.get(METHOD_SAMPLING);
                if (values.length > 0)
                    methodSampling = values[0];
            }
            if (paramMap.containsKey(NATIVE_SAMPLING)) {
                String[] values = (String[])paramMap.get(NATIVE_SAMPLING);
                if (values.length > 0)
                    nativeSampling = values[0];
            }
        }

        /**
         * Gives the settings as request parameters for a managed server, under the same keys the
         * constructor reads.
         */
        public Collection toNameValuePair() {
            ArrayList result = new ArrayList(4);
            result.add(new NameValuePair(RECORDING_TIME, durationSecs));
            result.add(new NameValuePair(GC_SAMPLING, gcSampling));
            result.add(new NameValuePair(METHOD_SAMPLING, methodSampling));
            result.add(new NameValuePair(NATIVE_SAMPLING, nativeSampling));

            return result;
        }

        /**
         * Merged into the parameter map of the local start command, so each key becomes one
         * key=value token in the command string.
         */
        public Map toMap() {
            HashMap map = new HashMap();
            map.put(RECORDING_TIME, durationSecs);
            map.put(GC_SAMPLING, gcSampling);
            map.put(METHOD_SAMPLING, methodSampling);
            map.put(NATIVE_SAMPLING, nativeSampling);

            return map;
        }

        public String durationSecs = "30";
        public String gcSampling = Boolean.toString(false);
        public String methodSampling = Boolean.toString(false);
        public String nativeSampling = Boolean.toString(false);

    }


    /**
     * Loaded on the first getJraSystemMethod call and reused by every later call on this instance.
     */
    Class jraSystemClass;
    /**
     * Obtained from JVMFactory on the first getDiagnosticCommandObject call and reused by every
     * later call on this instance.
     */
    Object jvmObject;


    public boolean broadcast() {
        return true;
    }

    public boolean returnsData() {
        return false;
    }

    public String getInfo() {
        return "JraCollector";
    }

    /**
     * The param must be a Map with non-empty String[] values under username and password; a
     * missing key makes the array access throw NullPointerException, which is not turned into a
     * CollectorException. Managed server entries are written first, in the order getAllServers
     * returns them, and the local entry last.
     */
    public void invoke(Object param, OutputStream outputStream) throws CollectorException {
        Map paramMap = (Map)param;
        String userName = ((String[])paramMap.get(USERNAME))[0];
        String password = ((String[])paramMap.get(PASSWORD))[0];
        JraParams jraParams = new JraParams(paramMap);
        try {
            JarOutputStream jos = new JarOutputStream(outputStream);
            Server currentServer = WebLogicHelper.getCurrentServer(
                    userName, password);
            // Only an admin server fans out; a managed server records only itself.
            if (currentServer.isAdmin()) {
                List servers =  WebLogicHelper.getAllServers(userName, password);
                for (Iterator iter = servers.iterator(); iter.hasNext();) {
                    Server aServer = (Server)iter.next();
                    if (!aServer.isAdmin())
                        collectJraDataFromServer(aServer, userName, password, jos, jraParams);
                }
            }
            // A null result means the recording entry was written; otherwise nothing was written
            // for this server yet and the message goes into its own entry.
            String licenseErrorMsg = recordJraDataLocally(jos, jraParams, currentServer.getServerName());
            if (licenseErrorMsg != null) {
                jos.putNextEntry(new JarEntry("err"+currentServer.getServerName()));
                OutputStreamWriter writer = new OutputStreamWriter(jos);
                writer.write(licenseErrorMsg+"\n");
                writer.flush();
            }
            // Closes whichever entry was opened last, the local recording entry or the error
            // entry, since recordJraDataLocally leaves its entry open for this call to close.
            jos.closeEntry();
            jos.flush();
            jos.close();
        } catch (IOException e) {
            // Only I/O failures are logged here; every reflective failure is wrapped without
            // logging.
            LOG.warn(e.getMessage());
            throw new CollectorException(e);
        } catch (IllegalArgumentException e) {
            throw new CollectorException(e);
        } catch (SecurityException e) {
            throw new CollectorException(e);
        } catch (ClassNotFoundException e) {
            throw new CollectorException(e);
        } catch (IllegalAccessException e) {
            throw new CollectorException(e);
        } catch (NoSuchMethodException e) {
            throw new CollectorException(e);
        } catch (InvocationTargetException e) {
            throw new CollectorException(e);
        }
    }

    /**
     * Starts a recording into a temp file, waits for it to end and copies the zipped result into a
     * new jar entry; returns null on success, or the message of an IllegalAccessException found in
     * the start call's cause chain, in which case no entry is opened.
     */
    private String recordJraDataLocally(JarOutputStream out, JraParams jraParams, String serverName) throws IOException,
            ClassNotFoundException, IllegalArgumentException, IllegalAccessException,
            InvocationTargetException, SecurityException, NoSuchMethodException {
        HashMap params = new HashMap();
        File file = File.createTempFile("jrockit", ".jra");
        // tempFile keeps the original .jra path so that file can be deleted as well as the zipped
        // output.
        File tempFile = file;
        params.put("filename", file.getPath());
        params.put("zip", Boolean.toString(true));
        // With zip=true the recording is read back from the same path plus ".zip", so this second
        // name is what gets copied below.
        file = new File(file.getPath()+".zip");
        params.putAll(jraParams.toMap());
        StringBuffer paramStringBuf = new StringBuffer();

        // Builds a space-separated string such as "zip=true recordingtime=30 filename=...
        // gcsampling=false ..." with no trailing space; HashMap gives no fixed key order, and
        // values are not quoted.
        Iterator iter = params.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String)iter.next();
            paramStringBuf.append(key);
            paramStringBuf.append("=");
            paramStringBuf.append(params.get(key));
            if (iter.hasNext())
                paramStringBuf.append(" ");
        }
        int recordingTime;
        try {
            // A non-numeric duration only changes the wait here, which falls back to 30 seconds,
            // while the raw string still goes into the command unchanged.
            recordingTime = Integer.parseInt(jraParams.durationSecs);
        } catch (NumberFormatException nfe) {
            recordingTime = 30;
        }

        try {
            try {
                Object startJraCommandObject = getDiagnosticCommandObject("startjrarecording");
                Method executeMethod = startJraCommandObject.getClass().getMethod("execute",
                        new Class[] { String.class });
    
                executeMethod.invoke(startJraCommandObject, new Object[] { paramStringBuf.toString() });
    
            } catch (InvocationTargetException e) {
                // Walks the whole cause chain, so an IllegalAccessException nested several levels
                // below the reflective wrapper still becomes the returned message.
                Throwable cause = e.getCause();
                while (cause != null) {
                    if (cause instanceof IllegalAccessException) {
                        tempFile.delete();
                        return cause.getMessage();
                    }
                    cause = cause.getCause();
                }
                // Any other failure of the start command is rethrown to invoke as it is.
                throw e;
            }
        } catch (NoSuchMethodException nsme) {
            // no diagnostic command API on this JVM, so no recording was started
            tempFile.delete();
            throw nsme;
        }

        int estimatedTimeLeft;
        try {
            // Sleeps the full recording time first, then checks once a second until
            // checkIfRecordingFinished stops returning -1, then sleeps the extra milliseconds it
            // returned; for 30 seconds on the fallback path that is 30 s, plus polling, plus 6000
            // ms.
            Thread.sleep(recordingTime * 1000);
            while ((estimatedTimeLeft = checkIfRecordingFinished(recordingTime)) < 0) {
                // poll every second
                Thread.sleep(1000);
            }
            Thread.sleep(estimatedTimeLeft);
        } catch (InterruptedException e) {
            //ignore
        }
        
        
        // Also reached when an interrupt cut the wait short, in which case the .zip file is read
        // as it stands; the "jra" prefix keeps the local entry apart from the entries named only
        // by server.
        JarEntry entry = new JarEntry("jra" + serverName);
        out.putNextEntry(entry);
        // Reads to end of stream, then closes it and deletes the recording; the entry is not
        // closed here.
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
        byte buf[] = new byte[10000];
        int n = 0;
        // read returns -1 only at end of file, so the loop copies the whole file.
        while ((n = in.read(buf, 0, buf.length)) >= 0) {
            out.write(buf, 0, n);
        }
        in.close();
        file.delete();
        tempFile.delete();
        return null;
    }

    /**
     * Returns -1 while a recording is still running, otherwise the milliseconds to wait before
     * reading the file: 0 when the diagnostic command API answered, or the estimate when the
     * JraSystem fallback was used.
     */
    private int checkIfRecordingFinished(int recordingTime) throws NoSuchMethodException,
            IllegalAccessException, InvocationTargetException, SecurityException, ClassNotFoundException {
        Object isRecording;
        int estimate = 0;
        try {
            // try the diagnostic command API
            Object checkJraRecordingCommand = getDiagnosticCommandObject("checkjrarecording");
            Object result = checkJraRecordingCommand.getClass().getMethod("execute", new Class[] {}).invoke(checkJraRecordingCommand,
                    new Object[] {});
            // The check command's text reply decides the state: any reply not starting with "JRA
            // is not running" counts as still recording.
            isRecording = new Boolean(!((String)result).startsWith("JRA is not running"));
        } catch (NoSuchMethodException e) {
            // fall back to the JraSystem API
            Method checkRecordingMethod = getJraSystemMethod("isRecording", new Class[] {});
            isRecording = checkRecordingMethod.invoke(null, new Object[] {});
            // wait a fifth of the recording time, at least six seconds
            estimate = (recordingTime / 5) * 1000;
            if (estimate < 6000) estimate = 6000;
        }
        
        // A fallback result that is not a Boolean counts as finished, which ends polling.
        if (isRecording instanceof Boolean && ((Boolean)isRecording).booleanValue()) {
            return -1;
        } else {
            return estimate;
        }
    }

    /**
     * Throws ClassNotFoundException when the running JVM has no such class, and
     * NoSuchMethodException when the method is absent.
     */
    private Method getJraSystemMethod(String name, Class [] params) throws ClassNotFoundException, SecurityException, NoSuchMethodException {
        if (jraSystemClass == null)
            jraSystemClass = Class.forName("jrockit.jra.JraSystem");
        return jraSystemClass.getMethod(name, params);
    }

    /**
     * Each call asks the cached JVM object for a diagnostic command object and then for the named
     * command; a JVM without getDiagnosticCommand or getCommand throws NoSuchMethodException,
     * which checkIfRecordingFinished treats as the cue to use JraSystem.
     */
    private Object getDiagnosticCommandObject(String commandName) throws NoSuchMethodException, IllegalAccessException,
            InvocationTargetException, ClassNotFoundException {
        if (jvmObject == null) {
            Class jvmFactoryClass = Class.forName("com.bea.jvm.JVMFactory");
    
            Method getJvmMethod = jvmFactoryClass.getMethod("getJVM", new Class[] {});
            jvmObject = getJvmMethod.invoke(null, new Object[] {});
        }
        
        Method getDiagnosticCommandMethod = jvmObject.getClass().getMethod("getDiagnosticCommand", new Class[] {});
        Object diagnosticCommandObject = getDiagnosticCommandMethod.invoke(jvmObject, new Object[] {});

        return diagnosticCommandObject.getClass().getMethod("getCommand",
                new Class[] { String.class }).invoke(diagnosticCommandObject, new String[] {commandName});
    }

    /**
     * Converts a map value to the requested type: null for a missing key or a non-numeric Integer
     * value, a Boolean that is true only for "true" in any case, and the raw value for any other
     * class.
     */
    private Object parseR264Param(String paramName, HashMap paramMap, Class paramClass) {
        Object param = paramMap.get(paramName);
        try {
            if (param == null)
                return null;
            else if (paramClass.equals(Integer.class))
                return new Integer(Integer.parseInt(param.toString()));
            else if (paramClass.equals(Boolean.class))
                return new Boolean((String)param);
            else
                return param;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The entry is named only by the server name, unlike the local "jra" entry, and holds the
     * bytes of the first entry inside the jar the managed server sent back; any later entries in
     * that reply are dropped.
     */
    private void collectJraDataFromServer(Server server, String userName,
            String password, JarOutputStream out, JraParams jraParams) throws IOException, CollectorException {
        JarEntry entry = new JarEntry(server.getServerName());
        out.putNextEntry(entry);
        byte [] data = requestJraDataFromServer(server, userName, password, jraParams);
        JarInputStream inStream = new JarInputStream(new ByteArrayInputStream(data));
        // Moves to the first entry of the reply; the copy below reads only that entry, since read
        // returns -1 at its end.
        inStream.getNextJarEntry();
        byte buf[] = new byte[10000];
        int n = 0;
        while ((n = inStream.read(buf, 0, buf.length)) >= 0) {
            out.write(buf, 0, n);
        }
        // Closed here, unlike the local entry, which invoke closes.
        out.closeEntry();
    }

    /**
     * The "bea-collector-request"=jra parameter runs this JRA collector on the managed server; the
     * JRA settings follow the credentials.
     */
    private byte[] requestJraDataFromServer(Server server, String userName,
            String password, JraParams jraParams) throws CollectorException, IOException {
        NameValuePair useridNVP = new NameValuePair(
                "username", userName);
        NameValuePair passwordNVP = new NameValuePair(
                "password", password);
        NameValuePair requestTypeNVP = new NameValuePair(
                "bea-collector-request", "jra");
        List params = new ArrayList();
        params.add(requestTypeNVP);
        params.add(useridNVP);
        params.add(passwordNVP);
        params.addAll(jraParams.toNameValuePair());
        return WebLogicHelper.connectToServer(params, server, RESOURCE_NAME);
    }

}
