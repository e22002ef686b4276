/* Part of the stand-in host server (stubs/): not the real one. */
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import weblogic.health.HealthState;
import weblogic.management.MBeanHome;
import weblogic.management.WebLogicMBean;
import weblogic.management.configuration.DomainMBean;

/**
 * An MBean home over the server's MBeans. The domain's home also answers ServerRuntime for the
 * other servers of the domain, built from their Server MBeans.
 */
public class Home implements MBeanHome {
    private static final String[] LISTEN = { "ListenAddress", "ListenPort", "SSLListenPort",
            "ListenPortEnabled", "SSLListenPortEnabled" };
    private final MBeanServer server;
    private final String serverName;
    private final boolean domain;

    public Home(MBeanServer server, String serverName, boolean domain) {
        this.server = server;
        this.serverName = serverName;
        this.domain = domain;
    }

    public Set getMBeansByType(String type) {
        Set views = new HashSet();
        try {
            addViews(views, server, type);
            if (domain && type.equals("ServerRuntime")) {
                MBeanServer others = MBeanServerFactory.newMBeanServer();
                Iterator it = server.queryNames(new ObjectName("com.bea:Type=Server,*"), null).iterator();
                while (it.hasNext()) {
                    ObjectName config = (ObjectName) it.next();
                    if (!serverName.equals(config.getKeyProperty("Name"))) {
                        others.registerMBean(new StandInMBean(serverRuntime(server, config, null)),
                                runtimeName(config.getKeyProperty("Name")));
                    }
                }
                addViews(views, others, type);
            }
        } catch (JMException e) {
            throw new IllegalStateException(e);
        }
        return views;
    }

    private static void addViews(Set views, MBeanServer server, String type) throws JMException {
        Iterator it = server.queryNames(new ObjectName("com.bea:Type=" + type + ",*"), null).iterator();
        while (it.hasNext()) {
            views.add(View.of(server, (ObjectName) it.next(), null));
        }
    }

    public WebLogicMBean getMBean(ObjectName name) {
        return (WebLogicMBean) View.of(server, name, null);
    }

    public DomainMBean getActiveDomain() {
        Set domains = getMBeansByType("Domain");
        return domains.isEmpty() ? null : (DomainMBean) domains.iterator().next();
    }

    public MBeanServer getMBeanServer() {
        return server;
    }

    public static ObjectName runtimeName(String serverName) throws JMException {
        return new ObjectName("com.bea:Name=" + serverName + ",Type=ServerRuntime");
    }

    /**
     * The ServerRuntime attributes of a configured server; a null state is RUNNING while its
     * listen port accepts a connection, else SHUTDOWN.
     */
    public static Map serverRuntime(MBeanServer server, ObjectName config, String state) throws JMException {
        Map attributes = new LinkedHashMap();
        String name = config.getKeyProperty("Name");
        attributes.put("Name", name);
        attributes.put("Type", "ServerRuntime");
        for (int i = 0; i < LISTEN.length; i++) {
            attributes.put(LISTEN[i], server.getAttribute(config, LISTEN[i]));
        }
        ObjectName domain = (ObjectName) server.queryNames(new ObjectName("com.bea:Type=Domain,*"), null).iterator().next();
        attributes.put("AdminServer", Boolean.valueOf(name.equals(server.getAttribute(domain, "AdminServerName"))));
        if (state == null) {
            // Another server's State comes from a one-second connect attempt to its listen port,
            // while a real domain takes it from that server's own runtime.
            state = accepts((String) attributes.get("ListenAddress"), ((Integer) attributes.get("ListenPort")).intValue())
                    ? "RUNNING" : "SHUTDOWN";
        }
        attributes.put("State", state);
        // HealthState is always HEALTH_OK in this stub, whereas a real server's runtime reports
        // its actual health.
        attributes.put("HealthState", new HealthState(HealthState.HEALTH_OK));
        return attributes;
    }

    private static boolean accepts(String address, int port) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(address, port), 1000);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // nothing to release
            }
        }
    }
}
