/* Part of the stand-in host server (stubs/): not the real one. */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.j2ee.Management;
import javax.management.j2ee.ManagementHome;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.CustomRequestLog;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.h2.jdbcx.JdbcDataSource;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import weblogic.management.Admin;

/**
 * Plays one server of a domain: reads DOMAIN/config/config.xml, binds JNDI, registers the
 * domain's MBeans and this server's runtime MBeans in the platform MBeanServer, logs to the
 * server log and serves the applications targeted at this server with Jetty.
 *
 * config.xml: each element with a Name attribute is an MBean com.bea:Name=NAME,Type=ELEMENT whose
 * upper-case XML attributes are its attributes (true/false are Booleans, whole numbers Integers)
 * and whose Parent is the enclosing MBean. An element without a Name is an attribute of the
 * enclosing MBean holding its children: MBean elements, &lt;ref Type=".." Name=".."/&gt; or
 * &lt;v&gt;text&lt;/v&gt;; an array unless marked single="true". MBeans inside a Server element are
 * that server's own and are registered on it alone.
 */
public class Launcher {
    private final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    private final String serverName;
    private final File domainDir;

    private Launcher(File domainDir, String serverName) {
        this.domainDir = domainDir;
        this.serverName = serverName;
    }

    /** Arguments: the domain directory and the server name (default: the admin server). */
    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "."), args.length > 1 ? args[1] : null).join();
    }

    public static Server start(File domainDir, String serverName) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Element domain = factory.newDocumentBuilder().parse(new File(domainDir, "config/config.xml")).getDocumentElement();
        if (serverName == null) {
            serverName = domain.getAttribute("AdminServerName");
        }
        return new Launcher(domainDir, serverName).start(domain);
    }

    private Server start(Element domain) throws Exception {
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, NamingFactory.class.getName());
        Context jndi = new InitialContext();
        jndi.rebind("java:comp/env/jmx/runtime", mbs);
        jndi.rebind("java:comp/jmx/runtime", mbs);
        jndi.rebind("ejb.mgmt.MEJB", managementHome());

        register(domain, null, true);
        ObjectName server = name("Server", serverName);
        ObjectName runtime = Home.runtimeName(serverName);
        // This server's ServerRuntime is always registered as RUNNING, unlike a real server, whose
        // State follows its lifecycle.
        mbs.registerMBean(new StandInMBean(Home.serverRuntime(mbs, server, "RUNNING")), runtime);
        Admin.getInstance().setHomes(new Home(mbs, serverName, false), new Home(mbs, serverName, true));

        FileHandler log = new FileHandler(path(attribute("Log", "FileName")), true);
        log.setFormatter(new SimpleFormatter());
        log.setLevel(Level.ALL);
        Logger.getLogger("").addHandler(log);

        touch("ServerConfig", "JDBCLogFileName");
        touch("VirtualHost", "LogFileName");
        startDataSources(jndi, runtime);
        Server jetty = new Server();
        ServerConnector connector = new ServerConnector(jetty);
        connector.setHost((String) mbs.getAttribute(server, "ListenAddress"));
        connector.setPort(((Integer) mbs.getAttribute(server, "ListenPort")).intValue());
        jetty.addConnector(connector);
        jetty.setRequestLog(new CustomRequestLog(path(attribute("WebServerConfig", "LogFileName")),
                CustomRequestLog.NCSA_FORMAT));
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        jetty.setHandler(contexts);
        deployApplications(contexts, (String) domain.getAttribute("Name"));
        jetty.start();
        return jetty;
    }

    private ObjectName register(Element element, ObjectName parent, boolean here) throws Exception {
        String type = element.getTagName();
        ObjectName name = name(type, element.getAttribute("Name"));
        boolean childrenHere = here && (!type.equals("Server") || serverName.equals(element.getAttribute("Name")));
        Map attributes = new LinkedHashMap();
        attributes.put("Type", type);
        if (parent != null) {
            attributes.put("Parent", parent);
        }
        NamedNodeMap xml = element.getAttributes();
        for (int i = 0; i < xml.getLength(); i++) {
            String value = xml.item(i).getNodeValue();
            attributes.put(xml.item(i).getNodeName(), value.matches("true|false") ? (Object) Boolean.valueOf(value)
                    : value.matches("-?\\d{1,9}") ? (Object) Integer.valueOf(value) : value);
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                Element e = (Element) child;
                if (e.hasAttribute("Name")) {
                    register(e, name, childrenHere);
                } else {
                    attributes.put(e.getTagName(), values(e, name, childrenHere));
                }
            }
        }
        if (here) {
            mbs.registerMBean(new StandInMBean(attributes), name);
        }
        return name;
    }

    private Object values(Element holder, ObjectName parent, boolean here) throws Exception {
        List values = new ArrayList();
        for (Node child = holder.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                Element e = (Element) child;
                if (e.getTagName().equals("v")) {
                    values.add(e.getTextContent());
                } else if (e.getTagName().equals("ref")) {
                    values.add(name(e.getAttribute("Type"), e.getAttribute("Name")));
                } else {
                    values.add(register(e, parent, here));
                }
            }
        }
        if (holder.getAttribute("single").equals("true")) {
            return values.isEmpty() ? null : values.get(0);
        }
        if (!values.isEmpty() && values.get(0) instanceof String) {
            return values.toArray(new String[values.size()]);
        }
        return values.toArray(new ObjectName[values.size()]);
    }

    /** Binds an H2 data source at the JNDI names of each data source targeted here. */
    private void startDataSources(Context jndi, ObjectName runtime) throws Exception {
        Iterator it = mbs.queryNames(new ObjectName("com.bea:Type=JDBCSystemResource,*"), null).iterator();
        while (it.hasNext()) {
            ObjectName resource = (ObjectName) it.next();
            if (!targetedHere(resource)) {
                continue;
            }
            String name = resource.getKeyProperty("Name");
            // Every data source is a plain H2 JdbcDataSource on the configured Url, with no
            // connection pool, whereas a real server pools connections for its data sources.
            JdbcDataSource dataSource = new JdbcDataSource();
            dataSource.setURL((String) mbs.getAttribute(resource, "Url"));
            ObjectName bean = (ObjectName) mbs.getAttribute(resource, "JDBCResource");
            String[] jndiNames = (String[]) mbs.getAttribute((ObjectName) mbs.getAttribute(bean, "JDBCDataSourceParams"), "JNDINames");
            for (int i = 0; i < jndiNames.length; i++) {
                jndi.rebind(jndiNames[i], dataSource);
            }
            // These runtime MBeans get only Name, Type and Parent, without the statistics a real
            // server's JDBC runtime MBeans carry.
            registerMBean("JDBCDataSourceRuntime", name, runtime, new Object[0]);
            registerMBean("JDBCConnectionPoolRuntime", name, runtime, new Object[0]);
            registerMBean("JDBCTxDataSource", name, resource, new Object[] { "PoolName", name });
        }
    }

    /**
     * Every application gets its WebAppComponent; those targeted here are served at
     * /NAME and get their JSR-77 MBeans in the domain named after the configured one.
     */
    private void deployApplications(ContextHandlerCollection contexts, String domainName) throws Exception {
        Iterator it = mbs.queryNames(new ObjectName("com.bea:Type=Application,*"), null).iterator();
        while (it.hasNext()) {
            ObjectName application = (ObjectName) it.next();
            String name = application.getKeyProperty("Name");
            File path = new File((String) mbs.getAttribute(application, "Path"));
            final File app = path.isAbsolute() ? path : new File(domainDir, path.getPath());
            final String webXml = read(app, "WEB-INF/web.xml");
            ObjectName descriptor = name("WebAppDescriptor", name);
            Object targets = mbs.getAttribute(application, "Targets");
            registerMBean("WebAppComponent", name, application, new Object[] { "Application", application,
                    "Targets", targets, "ActivatedTargets", targets, "WebDescriptor", descriptor });
            StandInMBean webDescriptor = registerMBean("WebAppDescriptor", name, name("WebAppComponent", name),
                    new Object[] { "WebAppDescriptor", descriptor });
            webDescriptor.operation("toXML", new StandInMBean.Operation() {
                public Object invoke(Object[] params) {
                    return webXml;
                }
            });
            if (!targetedHere(application)) {
                continue;
            }
            String server = ",J2EEServer=" + serverName;
            jsr77(new ObjectName(domainName + ":j2eeType=J2EEApplication,name=" + name + server),
                    read(app, "META-INF/application.xml"));
            jsr77(new ObjectName(domainName + ":j2eeType=WebModule,name=" + name + ",J2EEApplication=" + name + server), webXml);
            jsr77(new ObjectName(domainName + ":j2eeType=EJBModule,name=" + name + ",J2EEApplication=" + name + server),
                    read(app, "META-INF/ejb-jar.xml"));
            WebAppContext context = new WebAppContext(app.getPath(), "/" + name);
            context.setThrowUnavailableOnStartupException(true);
            contexts.addHandler(context);
        }
    }

    private void jsr77(ObjectName name, String descriptor) throws JMException {
        if (descriptor != null) {
            Map attributes = new LinkedHashMap();
            attributes.put("deploymentDescriptor", descriptor);
            mbs.registerMBean(new StandInMBean(attributes), name);
        }
    }

    /** A file of an application directory or war, null when it has none. */
    private static String read(File app, String entry) throws IOException {
        if (app.isDirectory()) {
            File file = new File(app, entry);
            return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
        }
        try (ZipFile war = new ZipFile(app)) {
            ZipEntry zipEntry = war.getEntry(entry);
            if (zipEntry == null) {
                return null;
            }
            try (InputStream in = war.getInputStream(zipEntry)) {
                byte[] bytes = new byte[(int) zipEntry.getSize()];
                int read = 0;
                while (read < bytes.length) {
                    read += in.read(bytes, read, bytes.length - read);
                }
                return new String(bytes, StandardCharsets.UTF_8);
            }
        }
    }

    private StandInMBean registerMBean(String type, String name, ObjectName parent, Object[] pairs) throws JMException {
        Map attributes = new LinkedHashMap();
        attributes.put("Name", name);
        attributes.put("Type", type);
        attributes.put("Parent", parent);
        for (int i = 0; i < pairs.length; i += 2) {
            attributes.put(pairs[i], pairs[i + 1]);
        }
        StandInMBean mbean = new StandInMBean(attributes);
        mbs.registerMBean(mbean, name(type, name));
        return mbean;
    }

    /** Whether the MBean's Targets name this server or a cluster it belongs to. */
    private boolean targetedHere(ObjectName target) throws JMException {
        ObjectName[] targets = (ObjectName[]) mbs.getAttribute(target, "Targets");
        ObjectName server = name("Server", serverName);
        for (int i = 0; i < targets.length; i++) {
            if (targets[i].equals(server) || (targets[i].getKeyProperty("Type").equals("Cluster")
                    && Arrays.asList((Object[]) mbs.getAttribute(targets[i], "Servers")).contains(server))) {
                return true;
            }
        }
        return false;
    }

    /** The attribute of this server's one MBean of that type. */
    private String attribute(String type, String attribute) throws JMException {
        ObjectName name = (ObjectName) mbs.queryNames(new ObjectName("com.bea:Type=" + type + ",*"), null).iterator().next();
        return (String) mbs.getAttribute(name, attribute);
    }

    /** Creates the (empty) log files the MBeans of this server of that type name. */
    private void touch(String type, String attribute) throws JMException, IOException {
        Iterator it = mbs.queryNames(new ObjectName("com.bea:Type=" + type + ",*"), null).iterator();
        while (it.hasNext()) {
            new File(path((String) mbs.getAttribute((ObjectName) it.next(), attribute))).createNewFile();
        }
    }

    private static String path(String file) {
        File parent = new File(file).getAbsoluteFile().getParentFile();
        parent.mkdirs();
        return file;
    }

    private static ObjectName name(String type, String name) throws JMException {
        return new ObjectName("com.bea:Name=" + name + ",Type=" + type);
    }

    /** The JSR-77 management home: create() gives a Management over the platform MBeanServer. */
    private ManagementHome managementHome() {
        final Object management = Proxy.newProxyInstance(Launcher.class.getClassLoader(),
                new Class[] { Management.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        try {
                            return MBeanServer.class.getMethod(method.getName(), method.getParameterTypes()).invoke(mbs, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                });
        return (ManagementHome) Proxy.newProxyInstance(Launcher.class.getClassLoader(),
                new Class[] { ManagementHome.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("create")) {
                            return management;
                        }
                        // Every ManagementHome method but create throws here. ManagementHome is an
                        // EJB home, whose other methods, such as remove and getEJBMetaData, an EJB
                        // container provides.
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
