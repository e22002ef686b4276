/*
 * Captures the JRockit thread stack dump for the current WebLogic server and returns it as one
 * jrt:server element. invoke checks the credentials and looks up the current server. It then runs
 * the ReflectionEngine over a fixed Filter that names getThreadStackDump in two ThreadSystemImpl
 * classes, placing the result between the opening and closing server tags. openTag and closeTag
 * write the surrounding collectorData element with its namespaces and its start and end times, as
 * UTF-8 bytes.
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
 * JRockitThreadCollector  Collects the thread stack dump from the JRockit VM.
 */

public class JRockitThreadCollector extends WebLogicCollector
{

    private static final String PREFIX = "jrt";
    private static final String CLOSING_TAG = ">";
    private static final String CLOSING_TAG_PREFIX = "</";

    private static final String SERVER_NODE_OPEN = "<{0}:server name=\"{1}\" adminServer=\"{2}\">\n";
    private static final String SERVER_NODE_CLOSE = "</jrt:server>\n";

    private static final String ERR_STR_SERVER_INFO_IS_NULL = "ServerInfo is null.";
    private static final Log LOG = LogFactory.getLog(JRockitThreadCollector.class);
    private static final String LOG_DEBUG_RETRIEVED_SYSTEM_PROPERTIES = "Retrieved System properties for server ";


    @Override
    public void closeTag(OutputStream o) throws IOException
    {
        String s = getEndTime(PREFIX) + CLOSING_TAG_PREFIX + "collectorData" + CLOSING_TAG;
        o.write(s.getBytes("UTF-8"));
    }

    @Override
    public InputStream invoke(Object param) throws CollectorException
    {
        InputStream is = null;

        Map params = (Map) param;
        // Uses the first entry of each String array value. Unlike JRockitCollector, no method list
        // is read from the map, because the methods are fixed below.
        String username = ((String[]) params.get("username"))[0];
        String password = ((String[]) params.get("password"))[0];

        try
        {
            // Goes on if either value is non-null. With both null, a CollectorException is thrown
            // and nothing is collected.
            if ((username != null) || (password != null))
            {
                StringBuffer buff = new StringBuffer();
                Server serverInfo = WebLogicHelper.getCurrentServer(username, password);
                if (serverInfo != null)
                {

                    Object[] args = {
                        PREFIX, XmlHelper.replaceInvalidValue(serverInfo.getServerName()), Boolean.toString(serverInfo.isAdmin())
                    };
                    // Unlike JRockitCollector's pattern, this opening tag has no leading newline.
                    // For example, name "srv1" on a non-admin server gives <jrt:server name="srv1"
                    // adminServer="false"> followed by a newline.
                    buff.append(MessageFormat.format(SERVER_NODE_OPEN, args));
                    try
                    {
                        Filter f = new Filter();
                        // The two names have different package paths, so Filter keeps them as two
                        // separate classes, each listing only getThreadStackDump.
                        f.includeMethod("bea.jmapi.ThreadSystemImpl.getThreadStackDump");
                        f.includeMethod("jrockit.mapi.ThreadSystemImpl.getThreadStackDump");
                        ReflectionEngine r = new ReflectionEngine(PREFIX, f);
                        buff.append(r.reflect());
                    }
                    catch (NoClassDefFoundError e)
                    {
                        // A missing JRockit class discards the buffered server tag and gives an
                        // empty stream instead of an error.
                        LOG.error("Jrockit Collector invoked on a non-jrockit JVM");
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
            // The encoding failure is wrapped in a CollectorException, so callers see one
            // exception type.
            LOG.error("UnsupportedEncodingException", e);
            throw new CollectorException(e);
        }
        return is;
    }

    @Override
    public void openTag(OutputStream o) throws IOException
    {
        // Declares the jrt namespace used by the server element and types the element as
        // jrt:JRockitThreadDataType. The start time from getStartTime follows the opening tag.
        String s =
            "<collectorData durationMillis=\"-1\" " + "xsi1:type=\"jrt:JRockitThreadDataType\" " +
            "xmlns:tar=\"http://support.bea.com/ns/guardian/10/targetData\" " +
            "xmlns:jrt=\"http://support.bea.com/ns/guardian/10/jRockitThreadCollector\">" + getStartTime(PREFIX);
        o.write(s.getBytes("UTF-8"));
    }

    public boolean broadcast()
    {
        return true;
    }

    public String getInfo()
    {
        return "JRockitThreadCollector";
    }

    public boolean returnsData()
    {
        return true;
    }

}
