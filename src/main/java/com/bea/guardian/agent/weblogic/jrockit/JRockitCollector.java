/*
 * Gathers data from the JRockit VM for the current WebLogic server by reflecting on a
 * caller-supplied list of methods, and returns it as one server element of collector XML. invoke
 * reads the username, password and JRockitDataSpec method list from the parameter map and looks up
 * the current server. It then builds a Filter from the method names and appends the
 * ReflectionEngine output between an opening and a closing jro:server tag. openTag and closeTag
 * write the enclosing collectorData element, with the start and end times placed just inside it,
 * all encoded as UTF-8.
 */
package com.bea.guardian.agent.weblogic.jrockit;

import com.bea.guardian.agent.CollectorException;
import com.bea.guardian.agent.XmlHelper;
import com.bea.guardian.agent.weblogic.Server;
import com.bea.guardian.agent.weblogic.WebLogicCollector;
import com.bea.guardian.agent.weblogic.WebLogicHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JRockitCollector  Collects a range of data from JRockit VM.  Takes long list of methods that it is interested in from the data engine 
 * as args.
 */

public class JRockitCollector extends WebLogicCollector
{

    private static final String DATASPEC = "JRockitDataSpec";
    private static final String PREFIX = "jro";
    private static final String CLOSING_TAG = ">";
    private static final String OPENING_TAG = "<";
    private static final String CLOSING_TAG_PREFIX = "</";
    private static final String ERR_STR_SERVER_INFO_IS_NULL = "ServerInfo is null.";

    private static final Log LOG = LogFactory.getLog(JRockitCollector.class);
    private static final String LOG_DEBUG_RETRIEVED_SYSTEM_PROPERTIES = "Retrieved System properties for server ";

    private static final String SERVER_NODE_OPEN = "\n<{0}:server name=\"{1}\" adminServer=\"{2}\">\n";
    private static final String SERVER_NODE_CLOSE = "</jro:server>\n";


    @Override
    public void closeTag(OutputStream o) throws IOException
    {
        // Closes the collectorData element that openTag opens, after the end time from getEndTime
        // with this collector's prefix.
        String s = getEndTime(PREFIX) + CLOSING_TAG_PREFIX + "collectorData" + CLOSING_TAG;
        o.write(s.getBytes("UTF-8"));
    }

    @Override
    public InputStream invoke(Object param) throws CollectorException
    {
        InputStream is = null;

        Map params = (Map) param;
        // Each parameter value is a String array whose first entry is used. A missing username or
        // password key throws NullPointerException here, outside the try.
        String username = ((String[]) params.get("username"))[0];
        String password = ((String[]) params.get("password"))[0];

        String[] methods = null;
        try
        {
            try
            {
                methods = (String[]) params.get(DATASPEC);
                // With no method list the collector returns an empty stream instead of failing.
                // This happens before the credentials or the server lookup are checked.
                if (methods == null)
                {
                    LOG.info("No methods specified");
                    is = new ByteArrayInputStream("".getBytes("UTF-8"));
                    return is;
                }
            }
            catch (NullPointerException e)
            {
                LOG.info("No methods specified");
                is = new ByteArrayInputStream("".getBytes("UTF-8"));
                return is;
            }

            // Only one of the two values needs to be non-null to go on. If both are null, a
            // CollectorException is thrown.
            if ((username != null) || (password != null))
            {

                StringBuffer buff = new StringBuffer();
                Server serverInfo = WebLogicHelper.getCurrentServer(username, password);
                if (serverInfo != null)
                {

                    // Fills SERVER_NODE_OPEN. For example, name "srv1" on the admin server gives
                    // <jro:server name="srv1" adminServer="true">, with a newline before and
                    // after.
                    Object[] args = {
                        PREFIX, XmlHelper.replaceInvalidValue(serverInfo.getServerName()), Boolean.toString(serverInfo.isAdmin())
                    };
                    buff.append(MessageFormat.format(SERVER_NODE_OPEN, args));
                    try
                    {
                        Filter f = new Filter();
                        for (int i = 0; i < methods.length; i++)
                        {
                            f.includeMethod(methods[i]);
                        }
                        ReflectionEngine r = new ReflectionEngine(PREFIX, f);
                        buff.append(r.reflect());
                    }
                    catch (NoClassDefFoundError e)
                    {
                        // When the JRockit classes are missing, the whole result is dropped,
                        // including the server tag already in the buffer, and an empty stream is
                        // returned.
                        LOG.error("JRockit Collector invoked on a non-jrockit JVM");
                        is = new ByteArrayInputStream("".getBytes("UTF-8"));
                        return is;
                    }

                    buff.append(SERVER_NODE_CLOSE);
                    LOG.debug(LOG_DEBUG_RETRIEVED_SYSTEM_PROPERTIES + serverInfo.getServerName());

                    String returnValue = buff.toString();

                    is = new ByteArrayInputStream(returnValue.getBytes("UTF-8"));
                }
                else
                {
                    LOG.error(ERR_STR_SERVER_INFO_IS_NULL);
                    throw new CollectorException(ERR_STR_SERVER_INFO_IS_NULL);
                }

            }
            else
            {
                String err = "Username and password required.";
                LOG.debug(err);
                throw new CollectorException(err);
            }


        }
        catch (UnsupportedEncodingException e)
        {
            // The encoding failure is rethrown as a CollectorException that carries it, so callers
            // see one exception type.
            LOG.error("UnsupportedEncodingException", e);
            throw new CollectorException(e);
        }
        return is;
    }

    @Override
    public void openTag(OutputStream o) throws IOException
    {
        String s =
            "<collectorData durationMillis=\"-1\" " + "xsi1:type=\"jro:JRockitDataType\" " +
            "xmlns:tar=\"http://support.bea.com/ns/guardian/10/targetData\" " +
            "xmlns:jro=\"http://support.bea.com/ns/guardian/10/jRockitCollector\">" + getStartTime(PREFIX);
        o.write(s.getBytes("UTF-8"));
    }

    public boolean broadcast()
    {
        return true;
    }

    public String getInfo()
    {
        return "JRockitCollector";
    }

    public boolean returnsData()
    {
        return true;
    }

}
