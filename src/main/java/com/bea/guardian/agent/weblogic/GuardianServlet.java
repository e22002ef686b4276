/*
 * Base servlet that, at init, builds a map from bean name to collector out of the collectors.xml
 * Spring definitions on the class path, and routes GET to doPost so subclasses handle both
 * methods. Subclasses find collectors through getCollectors, and setCollectors replaces the whole
 * map.
 */
package com.bea.guardian.agent.weblogic;

import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.ClassPathResource;

public class GuardianServlet extends HttpServlet {
    private static final Log LOG = LogFactory.getLog(GuardianServlet.class);

    public static final String COLLECTOR_FILE = "collectors.xml";

    /**
     * Request parameter naming the collectors to run; DispatchServlet reads its values and
     * forwards each one to the managed servers under the same name.
     */
    public static final String COLLECTOR_REQ = "bea-collector-request";

    private static final long serialVersionUID = 8331188513169195657L;

    /**
     * Null until init() or setCollectors() runs.
     */
    private Map collectors;

    /**
     * The time zone does not change the epoch value, so callers use differences, as
     * DispatchServlet does for durationMillis.
     */
    protected static long getTimeInMillis() {
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        return cal.getTimeInMillis();
    }

    public void doGet(HttpServletRequest request,
                      HttpServletResponse response) throws ServletException,
                                                           IOException {
        doPost(request, response);
    }

    public Map getCollectors() {
        return collectors;
    }

    public void init() throws ServletException {
        initCollectors();
    }

    private void initCollectors() throws ServletException {

        ListableBeanFactory factory =
            new XmlBeanFactory(new ClassPathResource(COLLECTOR_FILE));
        String[] beans =
            BeanFactoryUtils.beanNamesIncludingAncestors(factory);
        collectors = new Hashtable();
        for (int i = 0; i < beans.length; i++) {
            // Each bean, including those from ancestor factories, is fetched and stored under its
            // bean name, which is the key DispatchServlet's getType result must match.
            collectors.put(beans[i], factory.getBean(beans[i]));
        }
    }

    public void setCollectors(Map m) {
        collectors = m;
    }
}
