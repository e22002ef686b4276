package com.bea.guardian.agent.weblogic;

import com.bea.guardian.agent.Collector;
import com.bea.guardian.agent.CollectorException;
import org.apache.commons.httpclient.NameValuePair;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DispatchServlet extends GuardianServlet {

    private static final Log LOG = LogFactory.getLog(DispatchServlet.class);
    public static final String RESOURCE_NAME = "";
    public static final int INIT_POOL_SIZE = 5;

    private static final long serialVersionUID = 7688668438070951915L;

    private void dispatch(double maxThreads, int timeout, String[] collectorRequests,
                          Map httpParams, OutputStream out, boolean isAdmin, String username, String password)
            throws ServletException {
        long start = getTimeInMillis();
        try {

            // data is buffered and sent after all collector requests
            // are executed
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            // iterate through all the collector requests
            for (int i = 0; i < collectorRequests.length; i++) {

                if (LOG.isDebugEnabled()) {
                    LOG.debug("collectorRequests: " + collectorRequests[i]);
                }

                // determine the request type
                String type = getType(collectorRequests[i]);

                // lookup the collector for this request
                Collector collector = (Collector) getCollectors().get(type);

                // ensure the collector is valid
                if (collector != null) {

                    // if the collector returns data it is a
                    // WebLogicCollector and should be treated like
                    // any other agent call
                    if (collector.returnsData()) {

                        WebLogicCollector wlCollector =
                                (WebLogicCollector) collector;

                        // the admin broadcasts the collector to the
                        // managed servers
                        if (isAdmin && collector.broadcast()) {

                            // only open the tag if there is someone
                            // to tag
                            if (isAdmin) {
                                wlCollector.openTag(buffer);
                            }

                            // invoke the collector for this WLS server
                            InputStream is = wlCollector.invoke(httpParams);
                            // Reads the local result to the end so it comes before any managed
                            // server output inside the tag.
                            byte[] temp = new byte[WebLogicHelper.BUFFER_SIZE];
                            int length = 0;

                            // buffer data returned and include it in
                            // the overall result
                            while ((length = is.read(temp)) != -1) {
                                buffer.write(temp, 0, length);
                            }

                            // if this is the admin invoke all the
                            // managed servers in this domain if any
                            if (isAdmin) {

                                if (LOG.isDebugEnabled()) {
                                    LOG.debug("dispatching " +
                                              collectorRequests[i] +
                                              " to managed servers");
                                }

                                // broadcast to the managed servers and
                                // include result in overall data
                                dispatchToManagedServers(maxThreads, timeout, buffer,
                                                         collectorRequests[i],
                                                         httpParams,
                                                         username, password);
                                // The tag is closed only after the managed servers' results are
                                // written, so their data nests inside this collector's tag.
                                wlCollector.closeTag(buffer);
                            }
                        } else {
                            // in the case where the collector is not a
                            // broadcast, so just invoke it on this server

                            // open the tag if the user is an admin
                            if (isAdmin) {
                                wlCollector.openTag(buffer);
                            }

                            // invoke the collector
                            InputStream is = wlCollector.invoke(httpParams);
                            byte[] temp = new byte[WebLogicHelper.BUFFER_SIZE];
                            int length = 0;

                            // buffer data returned by the collector
                            // for inclusion in the overall result
                            while ((length = is.read(temp)) != -1) {
                                buffer.write(temp, 0, length);
                            }

                            // Managed servers write no tags, so their output can be placed
                            // straight inside the admin's tag.
                            if (isAdmin) {
                                wlCollector.closeTag(buffer);
                            }
                        }
                    } else {
                        // in this case the collector does not return
                        // data, so just invoke it and write the data
                        // directly out the supplied output stream
                        FileCollector fileCollector = (FileCollector) collector;
                        // A collector that returns no data writes straight to the response, ahead
                        // of everything held in the buffer.
                        fileCollector.invoke(httpParams, out);
                    }
                }
            }

            // open root data collection tag is the request is being
            // dispatched by the admin server, and include the buffer
            // as well
            if (isAdmin) {
                // The root element is written only after every collector has run, so
                // durationMillis includes managed-server broadcasts. The root element is added
                // only on the admin server.
                String version = "agent-version=\"" +
                                 DeployServlet.getAgentVersion() + "\"";
                String s = "<data-collection-result " +
                           "durationMillis=\"" +
                           (getTimeInMillis() - start) + "\" " + version + ">";
                out.write(s.getBytes("UTF-8"));
                out.write(buffer.toByteArray());

                out.write("</data-collection-result>".getBytes("UTF-8"));
            } else {
                out.write(buffer.toByteArray());
            }

            out.flush();
            out.close();
        } catch (CollectorException e) {
            // Both failure kinds abort the whole request, and buffered results are discarded. A
            // file collector may already have written to the response.
            LOG.error(e);
            throw new ServletException(e);
        } catch (IOException e) {
            LOG.error(e);
            throw new ServletException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void dispatchToManagedServers(double maxThreads, int timeout, OutputStream out,
                                          String collectorRequest,
                                          Map httpParams,
                                          String username,
                                          String password) throws IOException,
                                                          CollectorException {

        // The first three pairs are always the collector request, the username and the password.
        // Any forwarded parameters follow them.
        List workers = new ArrayList();
        NameValuePair useridNVP = new NameValuePair("username", username);
        NameValuePair passwordNVP = new NameValuePair("password", password);

        NameValuePair requestTypeNVP =
                new NameValuePair(COLLECTOR_REQ, collectorRequest);

        // used to save all the name value pairs
        List params = new ArrayList();
        params.add(requestTypeNVP);
        params.add(useridNVP);
        params.add(passwordNVP);

        // add any other httpParms
        if (httpParams != null) {
            Iterator paramsKeyIt = httpParams.keySet().iterator();
            while (paramsKeyIt.hasNext()) {
                String key = (String) paramsKeyIt.next();
                Object o = httpParams.get(key);
                // Servlet request parameters arrive as String[]. An array value is forwarded only
                // when an element equals this collector request or the key equals it. All other
                // request parameters stay on the admin server.
                if (o instanceof String[]) {
                    String[] s = (String[]) o;
                    if ((s != null)&&(s.length >0)) {
                        for (int x = 0; x < s.length; x++) {
                            if (collectorRequest.equals(s[x])) {
                                params.add(new NameValuePair(key, s[x]));
                                LOG.debug("adding nvp: " + key + " = " +
                                          s[x]);
                            } else if (collectorRequest.equals(key)) {
                                params.add(new NameValuePair(key, s[x]));
                                LOG.debug("adding nvp: " + key + " = " +
                                          s[x]);
                            } else {
                                // The password is masked so it never reaches the debug log.
                                String v = "password".equals(key) ? "*****" : s[x];
                                LOG.debug("request for key:" + key + ":" +
                                          v + " NOT added.");
                            }
                        }
                    }
                } else if (o instanceof String) {
                    String value = o.toString();
                    params.add(new NameValuePair(key, value));
                    LOG.debug("added a nvp from a string: " + key + " = " +
                              value);
                }
            }
        }
        // get all the managed servers for this domain
        Stack servers =
                WebLogicHelper.getAllManagedServers(username,
                                                    password);

        // maxThreads is a double, so this division is not truncated. For example, 10 servers and 3
        // threads give ceil(3.33) = 4 per thread, split 4, 4, 2.
        double serverPerThread = 1.0;
        int totalThreadSize = (int) maxThreads;

        // If maxThreads is 0 or negative while servers exist, totalThreadSize is not positive, so
        // no worker is built.
        if (servers.size() > maxThreads) {
            serverPerThread = Math.ceil(servers.size() / maxThreads);
        } else {
            // With no more servers than threads, each server gets its own thread. For example, 2
            // servers and 5 threads give 2 threads.
            totalThreadSize = servers.size();
        }

        // divide the servers among various threads
        for (int i = 0; i < totalThreadSize; i++) {
            // A thread can end up with an empty list. For example, 9 servers and 4 threads give
            // ceil(2.25) = 3 per thread, split 3, 3, 3, 0.
            List serverThread = new ArrayList();
            for (int j = 0; j < (int) serverPerThread; j++) {
                if (!servers.isEmpty()) {
                    Server server = (Server) servers.pop();
                    serverThread.add(server);
                }
            }
            workers.add(serverThread);
        }

        // create the threads managers
        List workerThreads = new ArrayList();
        for (int i = 0; i < workers.size(); i++) {
            // create and start the thread
            AgentThread dms =
                    new DispatchManagedServers(params,
                                               (List) workers.get(i),
                                               RESOURCE_NAME);
            dms.start();
            workerThreads.add(dms);
        }

        long startTime = getTimeInMillis();

        // Polls until every worker finishes or the timeout passes.
        while (!workerThreads.isEmpty()) {
            // compute how much time has elapsed
            int seconds =

                (int) ((getTimeInMillis() - startTime) / 1000);

            for (int i = 0; i < workerThreads.size(); i++) {
                AgentThread at = (AgentThread) workerThreads.get(i);
                if (at.isCompleted()) {
                    // Results are appended in completion order, not server order.
                    out.write(at.getResults());
                    workerThreads.remove(at);
                }
            }

            // we don't want the agent to block indefinitely, so get
            // at least the results we can and break out
            if (seconds > timeout) {
                LOG.warn("time to completion is greater than 60 seconds, returning data so breaking out regardless if threads are finished");
                // Workers still running when time runs out are interrupted, and their results are
                // dropped.
                for (int i = 0; i < workerThreads.size(); i++) {
                    AgentThread at = (AgentThread) workerThreads.get(i);
                    if (at.isAlive()) {
                        at.interrupt();
                        at = null;
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void doPost(HttpServletRequest request,
                          HttpServletResponse response) throws ServletException,
                                                               IOException {

        OutputStream out = response.getOutputStream();

        String debugParm = request.getParameter("DEBUG");

        // The flag is set on every request, to one value or the other.
        if ((debugParm != null) && ("Y".equals(debugParm))) {
            DebugFlag.set("1");
        } else {
            DebugFlag.set("3");
        }

        LOG.debug("debugFlag: " + debugParm);


        String username = request.getParameter("username");
        String password = request.getParameter("password");

        // ensure the user name and password are supplied
        if ((username != null) && (password != null)) {

            // determin how many threads can be used
            double maxThreads = WebLogicCollector.DEFAULT_MAX_AGENT_THREADS;
            // A missing or non-numeric value keeps the default.
            Integer maxThreadsParam = parseInteger(request.getParameter(WebLogicCollector.MAX_AGENT_THREADS));
            if (maxThreadsParam != null) {
                maxThreads = maxThreadsParam.intValue();
            }

            // determine how many secs we should wait for all
            // threads to complete, after which control is
            // returned to the invoker
            int timeout = WebLogicCollector.DEFAULT_AGENT_THREAD_TIMEOUT_SECS;
            Integer timeoutParam = parseInteger(request.getParameter(WebLogicCollector.AGENT_THREAD_TIMEOUT_SECS));
            if (timeoutParam != null) {
                timeout = timeoutParam.intValue();
            }


            // determine what type of user has invoked the agent
            boolean isAdmin = false;
            try {
                // Admin status comes from the supplied credentials. A failure here aborts before
                // anything is written.
                isAdmin =
                        WebLogicHelper.isAdmin(username, password);
            } catch (CollectorException e) {
                throw new ServletException(e);
            }

            // pass on the entire parameter map
            Map requestMap = new Hashtable();
            // The request parameter map cannot be modified, so it is copied before hostname and
            // hostport are added.
            requestMap.putAll(request.getParameterMap());

            // add the port and hostname to the parameters
            String hostName = request.getServerName();
            String hostPort = Integer.toString(request.getServerPort());
            // These are stored as plain Strings, unlike the String[] request values.
            // dispatchToManagedServers therefore forwards them to every managed server.
            requestMap.put("hostname", hostName);
            requestMap.put("hostport", hostPort);

            // get all the unique collector requests that were
            // supplied in the original request
            String[] collRequests =
                getUniqueCollectorRequests(request);

            // Without any bea-collector-request parameter the response body is empty, with no root
            // element even on the admin.
            if (collRequests != null) {
                dispatch(maxThreads, timeout, collRequests,
                         requestMap, out, isAdmin, username, password);
            }

            out.flush();
            out.close();
        } else {
            // Both credentials must be present, even when empty.
            throw new ServletException("Username and password are required.");
        }
    }

    /**
     * Parses an integer request parameter, returning null if it is
     * missing or not a number.
     */
    private static Integer parseInteger(String value) {
        if (value == null) {
            return null;
        }
        try {
            // Surrounding whitespace is ignored. " 8 " gives 8, while "8.5" gives null.
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String[] getUniqueCollectorRequests(HttpServletRequest request) {

        String[] s = request.getParameterValues(COLLECTOR_REQ);
        if (s == null) {
            return null;
        }
        // make the values in the array unique
        Set collRequests = new HashSet();
        // Duplicate requests are dropped so each collector runs once. The set does not keep the
        // original request order.
        for (int i = 0; i < s.length; i++) {
            collRequests.add(s[i]);
        }

        // convert to a string array
        return (String[]) collRequests.toArray(new String[collRequests.size()]);
    }

    /**
     * Determine the collector request type based on the collector request.
     * It is possible for the invoker to tack on extra parameters to the
     * collectory request. For example one could add a ServerRuntimeMBean with
     * instances as follows:
     * serverRuntime[1],serverRuntime[2]
     *
     * @param collectorRequest
     * @return
     */
    private String getType(String collectorRequest) {
        String type = collectorRequest;

        // determine the index of the first [
        int bracket = collectorRequest.indexOf('[');

        // "serverRuntime[1]" gives "serverRuntime". A request that starts with '[' is kept whole,
        // because index 0 fails this test.
        if (bracket > 0) {
            // return the sub string of the collector request
            type = collectorRequest.substring(0, bracket);
        }

        return type;
    }

    public String convertStreamToString(InputStream is) {
        /*
         * Reads the stream line by line into a StringBuffer and
         * closes the stream afterwards.
         */
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuffer sb = new StringBuffer();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                // Every line, including the last, ends with "\n" whatever line ending it had.
                // After a read error, the text read so far is returned.
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
