package com.bea.guardian.agent.weblogic;

import com.bea.guardian.agent.CollectorException;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import weblogic.management.Admin;
import weblogic.management.MBeanHome;
import weblogic.management.NoAccessRuntimeException;
import weblogic.management.WebLogicMBean;
import weblogic.management.configuration.ClusterMBean;
import weblogic.management.configuration.DomainMBean;
import weblogic.management.configuration.ServerMBean;
import weblogic.management.runtime.ServerRuntimeMBean;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;
import weblogic.security.service.SecurityServiceManager;

public class WebLogicHelper {

	// WLS version number
	private static final String WEBLOGIC_9_TYPE = "9";
	private static final String WEBLOGIC_10_TYPE = "10";
	
	public static final int BUFFER_SIZE = 1024;

	// Logger is used to log information, warnings, and errors
	private static final Log LOG = LogFactory.getLog(WebLogicHelper.class);

	// MBean Attributes
	private static final String ATTR_APPLICATION_NAME = "ApplicationName";
	private static final String SERVER_STATE_RUNNING = "RUNNING";
	

	
	// a few strings
	private static final String SLASH = "/";

	private static final int STATUS_INTERNAL_SERVER_ERROR = 500;
	private static final int STATUS_NOT_FOUND = 404;
	private static final int STATUS_OK = 200;
	private static final int STATUS_UNAUTHORIZED = 401;

	private static final String STR_LISTEN_PORT_ENABLED = "ListenPortEnabled";

	private static final String STR_MBEAN_ATTR_ADMIN_SERVER = "AdminServer";
	// managed server MBean attributes that we need
	private static final String STR_MBEAN_ATTR_LISTEN_ADDRESS = "ListenAddress";
	private static final String STR_MBEAN_ATTR_LISTEN_PORT = "ListenPort";
	private static final String STR_MBEAN_ATTR_NAME = "Name";
	private static final String STR_MBEAN_ATTR_SSL_LISTEN_PORT = "SSLListenPort";
	private static final String STR_MBEAN_ATTR_STATE = "State";
	private static final String STR_MBEAN_SERVER_RUNTIME = "ServerRuntime";
	private static final String STR_MBEAN_SSL_ENABLED = "SSLListenPortEnabled";
	
	private static final String WEB_APP_NAME = "bea-guardian-agent";
	/* Get a kernel identity for running as */
	private static final AuthenticatedSubject kernelID = getKernelID();

	/**
	 * The kernel identity is fetched once, at class initialisation, under doPrivileged.
	 */
	private static AuthenticatedSubject getKernelID() {
		return (AuthenticatedSubject) AccessController
				.doPrivileged(PrivilegedActions.getKernelIdentityAction());
	}

	/**
	 * Private method that builds the remote URL
	 * 
	 * @param server
	 * @param resourceName
	 * @return the URL of the resource in the agent web application
	 */
	private static String buildRemoteUrl(Server server, String resourceName) {
		
		StringBuffer u = new StringBuffer();

		LOG.debug("connecting to " + server.getAddress());

		if (server.isListenPortEnabled()) {
			u.append("http://");
		} else {
			u.append("https://");
		}
		u.append(server.getAddress() + ":" + server.getPort());
		
		u.append(SLASH).append(WEB_APP_NAME).append(SLASH);
		u.append(resourceName);

		return u.toString();
	}


	/**
	 * Implementation of connectToServer that allows for no param values to be
	 * passed on (for JMX collector).
	 * 
	 * @param httpPosts
	 * @param server
	 * @param resourceName
	 * @return the response body, or fabricated data on failure
	 * @throws IOException
	 */
	public static byte[] connectToServer(List httpPosts, Server server,
			String resourceName) throws IOException {
		// A null collector request makes every failure return an empty byte array.
		return connectToServer(httpPosts, server, resourceName, null);
	}

	public static byte[] connectToServer(List httpPosts, Server server,
			String resourceName, String collectorRequest) throws IOException {

		String remoteUrl = buildRemoteUrl(server, resourceName);

		if (LOG.isDebugEnabled()) {
			LOG.debug("connecting to agent with resource: " + remoteUrl);
		}

		HttpClient client = new HttpClient();
		if (server.isSslEnabled()) {
			// use the WLS JSSE socket factory for https
			Protocol myhttps = new Protocol("https",
					new HttpClientWLSJSSESocketFactory(), 443);
			// The explicit server port passed here overrides the 443 default given to the
			// protocol. This host configuration is set only when SSL is enabled.
			client.getHostConfiguration().setHost(server.getAddress(),
					server.getPort(), myhttps);
		}
		client.getState().setCredentials(
				new AuthScope(server.getAddress(), server.getPort()),
				new UsernamePasswordCredentials(server.getUsername(), server
						.getPassword()));
		if (LOG.isDebugEnabled()) {
			LOG.debug("authorizing with user: " + server.getUsername());
		}
		List authPrefs = new ArrayList(1);
		authPrefs.add("Basic");
		// This limits the wait for a connection from the connection manager to 60 seconds. It does
		// not limit the read of the response.
		client.getParams().setConnectionManagerTimeout(60000L);
		// With Basic as the only preferred scheme, the credentials scoped to this host and port
		// are sent using Basic authentication.
		client.getParams().setParameter("http.auth.scheme-priority",
				authPrefs);

		PostMethod httpPost = new PostMethod(remoteUrl);
		if (LOG.isDebugEnabled()) {
			LOG.debug("remoteUrl: " + remoteUrl);
		}

		// A null list sends the POST with no parameters.
		if (httpPosts != null) {
			NameValuePair[] nvpa = new NameValuePair[httpPosts.size()];
			for (int i = 0; i < httpPosts.size(); i++) {
				NameValuePair nvp = (NameValuePair) httpPosts.get(i);
				// Pairs named exactly "password" are kept out of the debug log. The check is
				// case-sensitive.
				if (LOG.isDebugEnabled()
						&& !nvp.getName().equals("password")) {
					LOG.debug("http key/value pair: " + nvp.getName() + " = "
							+ nvp.getValue());
				}
				nvpa[i] = nvp;
			}
			LOG.debug("setting params to post");
			httpPost.setRequestBody(nvpa);
		}
		int statusCode = -1;
		try {
			// An unreachable server surfaces as a SocketException and is mapped to 500, so it
			// takes the fabricated-data path. Any other IOException propagates to the caller.
			statusCode = client.executeMethod(httpPost);
		} catch (SocketException se) {
			// if the server is unreachable, make sure a status code of 500 is
			// returned
			statusCode = STATUS_INTERNAL_SERVER_ERROR;
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("returning status code of: " + statusCode);
		}

		// If reading a 200 response body fails, this empty array is returned instead of fabricated
		// data.
		byte[] returnedBytes = new byte[0];

		if (LOG.isDebugEnabled()) {
			LOG.debug("Remote call to server returned " + statusCode);
		}

		// Every status except 200 returns fabricated data, so callers receive bytes rather than an
		// exception. With no collector request that data is a zero-length array.
		switch (statusCode) {
		case STATUS_OK:
			try {
				byte[] temp = new byte[BUFFER_SIZE];
				int length = 0;
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				InputStream is = httpPost.getResponseBodyAsStream();
				while ((length = is.read(temp)) != -1) {
					buffer.write(temp, 0, length);
				}
				returnedBytes = buffer.toByteArray();
			} catch (IOException ioe) {
				LOG.error(ioe);
			} finally {
				if (LOG.isDebugEnabled()) {
					LOG.debug("releasing http connection");
				}
				httpPost.releaseConnection();
			}
			break;
		case STATUS_NOT_FOUND:
			returnedBytes = getFabricatedData(collectorRequest, server);
			LOG.error("HTTP Status Code: "
					+ statusCode
					+ ". The server has encountered a 404 which most probably means "
					+ " the agent is not deployed.  Check the WebLogic server logs to "
					+ "confirm this " + server.getServerName() + ".");
			LOG.error(httpPost.getResponseBodyAsString());
			break;
		case STATUS_UNAUTHORIZED:
			returnedBytes = getFabricatedData(collectorRequest, server);
			LOG.error("HTTP Status code: "
					+ statusCode
					+ ".  Unable to authenticate using the credentials you have "
					+ "supplied.  Please verify that the credentials are "
					+ "valid for the server " + server.getServerName() + ".");
			LOG.error(httpPost.getResponseBodyAsString());
			break;
		case STATUS_INTERNAL_SERVER_ERROR:
			returnedBytes = getFabricatedData(collectorRequest, server);
			LOG
					.error("HTTP Status Code: "
							+ statusCode
							+ ". The server has encountered an error and has failed to complete "
							+ "the request.  Please see the server log for complete details.");
			LOG.error(httpPost.getResponseBodyAsString());
			break;
		default:
			returnedBytes = getFabricatedData(collectorRequest, server);
			LOG.error("HTTP Status Code: " + statusCode
					+ ". The server has returned the stated error. Please "
					+ "review the server log for more information.");
			LOG.error(httpPost.getResponseBodyAsString());
			break;
		}

		return returnedBytes;
	}

	/**
	 * This is a back up of data in case some thing goes wrong all the data
	 * (server name/instance) is not lost.
	 * 
	 * @param collectorRequest
	 * @param server
	 * @return the fabricated data
	 */
	private static byte[] getFabricatedData(String collectorRequest, Server server) {
		LOG.info("fabricating data using server: " + server.toString());

		StringBuffer tempSpace = new StringBuffer();

		// A null or empty request yields an empty byte array. Any exception while reading the
		// runtime stops further appending and is logged at debug level only.
		if (collectorRequest != null && collectorRequest.length() > 0) {

			Jmx81ServerRuntimeCollector runtimeCollector = new Jmx81ServerRuntimeCollector();

			try {
				String fakeData = runtimeCollector.getXMLAttributes(server.getServerRuntime());

				// Runtime attributes are included only for "JmxDataSpec" and only when they are
				// non-empty. "JlspDataSpec" yields a single jls:server element instead.
				if (collectorRequest.equals("JmxDataSpec")
						&& (fakeData != null && fakeData.length() > 0)) {
					tempSpace.append(fakeData);
				}

				if (collectorRequest.equals("JlspDataSpec")) {
					tempSpace.append("<jls:server name=\""
							+ server.getServerName()
							+ "\" adminServer=\""
							+ server.getServerRuntime().isAdminServer()
							+ "\"/>");
				}

			} catch (Exception e) {
				LOG.debug(e.getMessage(), e);
			}
		}
		LOG.info("fabrication completed");

		// The bytes use the platform default charset.
		return tempSpace.toString().getBytes();

	}

	public static List getAllServers(String username, String password)
			throws CollectorException {
		List servers = new ArrayList();
		Collection mBeansS = Admin.getInstance().getAdminMBeanHome()
				.getMBeansByType(STR_MBEAN_SERVER_RUNTIME);
		Iterator it = mBeansS.iterator();
		while (it.hasNext()) {
			ServerRuntimeMBean serverRuntime = (ServerRuntimeMBean) it.next();
			// A failure reading any one server aborts the whole call, so no partial list is
			// returned.
			try {
				servers.add(populateServerInfo(serverRuntime, username,
						password));
			} catch (AttributeNotFoundException e) {
				LOG.error(e);
				throw new CollectorException(e);
			} catch (MBeanException e) {
				LOG.error(e);
				throw new CollectorException(e);
			} catch (ReflectionException e) {
				LOG.error(e);
				throw new CollectorException(e);
			}
		}
		return servers;
	}

	public static Stack getAllManagedServers(String username, String password)
			throws CollectorException {
		Stack stack = new Stack();
		Collection mBeansS = Admin.getInstance().getAdminMBeanHome()
				.getMBeansByType(STR_MBEAN_SERVER_RUNTIME);
		Iterator it = mBeansS.iterator();
		while (it.hasNext()) {

			ServerRuntimeMBean serverRuntime = (ServerRuntimeMBean) it.next();
			// The admin server is skipped. Popping the stack yields servers in the reverse of the
			// iteration order.
			if (!serverRuntime.isAdminServer()) {
				try {
					stack.push(populateServerInfo(serverRuntime, username,
							password));
				} catch (AttributeNotFoundException e) {
					LOG.error("AttributeNotFoundException", e);
					throw new CollectorException(e);
				} catch (MBeanException e) {
					LOG.error("MBeanException", e);
					throw new CollectorException(e);
				} catch (ReflectionException e) {
					LOG.error("ReflectionException", e);
					throw new CollectorException(e);
				}
			}
		}
		return stack;
	}

	private static Server populateServerInfo(ServerRuntimeMBean server,
			String username, String password)
			throws AttributeNotFoundException, MBeanException,
			ReflectionException {

		String serverName = (String) server.getAttribute(STR_MBEAN_ATTR_NAME);
		String listenAddress = getListenAddress(server);

		boolean isAdmin = ((Boolean) server
				.getAttribute(STR_MBEAN_ATTR_ADMIN_SERVER)).booleanValue();
		// The State attribute must equal the string "RUNNING" exactly for the server to count as
		// running.
		boolean isRunning = server
				.getAttribute(STR_MBEAN_ATTR_STATE)
				.equals(SERVER_STATE_RUNNING);
		boolean isSSLEnabled = ((Boolean) server
				.getAttribute(STR_MBEAN_SSL_ENABLED)).booleanValue();
		boolean islistenPortEnabled = ((Boolean) server
				.getAttribute(STR_LISTEN_PORT_ENABLED)).booleanValue();
		int listenPort = 0;
		// The port follows the same rule as buildRemoteUrl. With the plain listen port disabled,
		// the SSL listen port is used, and the URL scheme becomes https.
		if (islistenPortEnabled) {
			listenPort = ((Integer) server
					.getAttribute(STR_MBEAN_ATTR_LISTEN_PORT)).intValue();
		} else {
			listenPort = ((Integer) server
					.getAttribute(STR_MBEAN_ATTR_SSL_LISTEN_PORT)).intValue();
		}
		// construct the object
		Server srv = new Server(serverName, listenAddress, listenPort, isAdmin,
				isRunning, isSSLEnabled,islistenPortEnabled, username, password);
		if (LOG.isDebugEnabled()) {
			LOG.debug("server: " + srv.toString());
		}
		return srv;
	}

	public static Server getCurrentServer(String username, String password)
			throws CollectorException {
		Server value = null;
		// This uses the local MBean home rather than the admin home and takes the first
		// ServerRuntime found. It returns null when there are none.
		Set srm = Admin.getInstance().getMBeanHome().getMBeansByType(
				STR_MBEAN_SERVER_RUNTIME);
		Iterator it = srm.iterator();
		while (it.hasNext()) {
			try {
				value = populateServerInfo((ServerRuntimeMBean) it.next(),
						username, password);
			} catch (AttributeNotFoundException e) {
				LOG.error(e);
				throw new CollectorException(e);
			} catch (MBeanException e) {
				LOG.error(e);
				throw new CollectorException(e);
			} catch (ReflectionException e) {
				LOG.error(e);
				throw new CollectorException(e);
			}
			// as soon as we get the first one out, return it
			return value;
		}
		return value;
	}

	/**
	 * Extract and return the listen address from a WebLogicMBean.
	 * 
	 * @param element
	 * @return the listen address without any host name prefix
	 * @throws ReflectionException
	 * @throws MBeanException
	 * @throws AttributeNotFoundException
	 */
	private static String getListenAddress(WebLogicMBean element)
			throws AttributeNotFoundException, MBeanException,
			ReflectionException {
		String listenAddress = (String) element
				.getAttribute(STR_MBEAN_ATTR_LISTEN_ADDRESS);
		// Only the text after the first slash is kept, so "host/addr" becomes "addr". An address
		// without a slash is returned unchanged.
		int slashIndex = listenAddress.indexOf(SLASH);
		if (slashIndex != -1) {
			listenAddress = listenAddress.substring(slashIndex + 1,
					listenAddress.length());
		}
		return listenAddress;
	}

	public static boolean isAdmin(String username, String password)
			throws CollectorException {
		JmxHelper jmx = new JmxHelper();

		// get the MBeanHome from the JmxHelper
		MBeanHome home = jmx.getHome();

		return isAdmin(username, password, home);
	}

	/**
	 * Retrieve a set of ServerRuntimeMBeans and invoke the isAdminServer()
	 * method on the first one. That value will be used to determine if the
	 * current server running this code is the admin server or not.
	 * 
	 * @param username
	 * @param password
	 * @param home
	 * @return whether the current server is the admin server
	 * @throws CollectorException
	 */
	public static boolean isAdmin(String username, String password,
			MBeanHome home) throws CollectorException {

		try {
			// this is the set of servers
			Set mbeansSet = home.getMBeansByType(STR_MBEAN_SERVER_RUNTIME);
			Iterator iter = mbeansSet.iterator();

			// An empty set of ServerRuntime MBeans means the current server is treated as not the
			// admin server.
			if (!iter.hasNext()) {
				// no servers to check, so must not be admin
				return false;
			} else {
				WebLogicMBean element = (WebLogicMBean) iter.next();
				// now return whether the current server is the admin server
				return ((Boolean) element
						.getAttribute(STR_MBEAN_ATTR_ADMIN_SERVER))
						.booleanValue();

			}

		} catch (AttributeNotFoundException e) {
			LOG.error(e);
			throw new CollectorException(e);
		} catch (ReflectionException e) {
			LOG.error(e);
			throw new CollectorException(e);
		} catch (MBeanException e) {
			LOG.error(e);
			throw new CollectorException(e);
		}
	}

	private static boolean isCurrentServer(String username, String password,
			String serverName, String currentServerName) {
		boolean isCurrentServer = false;
		// server names are compared case-insensitively
		if (serverName.equalsIgnoreCase(currentServerName)) {
			isCurrentServer = true;
		}
		return isCurrentServer;
	}

	/**
	 * Retrieve and return a map of the target servers of a particular
	 * application.
	 * 
	 * @param username
	 * @param password
	 * @param app
	 * @param home
	 * @return map of server name to application name
	 * @throws CollectorException
	 */
	public static Map runningApplication(String username, String password,
			String app, MBeanHome home) throws CollectorException {

		// Insertion order is preserved. A repeated server name overwrites its entry with the same
		// value.
		Map deployedServers = new LinkedHashMap(); // key is server name; value
													// is application name
		Set acs = home.getMBeansByType("WebAppComponent");

		try {
			// is this application running, loop through all of them
			// to check whether the specified app is running
			for (Iterator iter = acs.iterator(); iter.hasNext();) {
				WebLogicMBean element = (WebLogicMBean) iter.next();

				WebLogicMBean thisApplication = home
						.getMBean((ObjectName) element
								.getAttribute("Application"));

				// Application names are compared case-sensitively.
				if (app.equals(thisApplication.getName())) {
					// The attribute holding a component's targets depends on the domain version.
					// Domains starting with "9" or "10" use "Targets"; all others use
					// "ActivatedTargets".
					String targetsMBean = isJSR77Compliant(home) ? "Targets"
							: "ActivatedTargets";
					// this is a target MBean that is running this application
					ObjectName[] targetServers = (ObjectName[]) element
							.getAttribute(targetsMBean);
					for (int i = 0; i < targetServers.length; i++) {
						final WebLogicMBean theServer = home
								.getMBean(targetServers[i]);

						if (theServer instanceof ClusterMBean) {
							ServerMBean[] clusteredServers = null;
							// reading the cluster members may be denied; retry
							// them with the kernel identity
							try {
								clusteredServers = ((ClusterMBean) theServer)
										.getServers();
							} catch (NoAccessRuntimeException nare) {
								try {
									// Reading the cluster members can be denied to the calling
									// identity. The read is then repeated as the kernel identity
									// obtained when this class was loaded.
									clusteredServers = (ServerMBean[]) SecurityServiceManager
											.runAs(kernelID,
													kernelID,
													new PrivilegedExceptionAction() {
														public Object run()
																throws Exception {
															return ((ClusterMBean) theServer)
																	.getServers();
														}
													});
								} catch (Throwable e) {
									LOG.error(e);
								}
							}

							// Cluster targets are expanded into one entry per member server, so
							// the map never holds a cluster name. A server reached both directly
							// and through a cluster keeps a single key.
							for (int j = 0; j < clusteredServers.length; j++) {
								deployedServers.put(clusteredServers[j]
										.getName(), app);
							}
						} else {
							deployedServers.put(theServer.getName(), app);
						}
					}

					// Only the first web app component whose application name matches is used.
					// Later components of the same application are not read.
					return deployedServers;
				}
			}
			return deployedServers;

		}// end try
		catch (Exception e) {
			LOG.error(e);
			throw new CollectorException(e);
		}
	}

	public static boolean isJSR77Compliant(MBeanHome home) {
		// a missing domain or version counts as not compliant
		boolean is9 = false;
		DomainMBean domain = home.getActiveDomain();
		if (domain != null) {
			String version = domain.getConfigurationVersion();
			if (version != null
					&& (version.startsWith(WebLogicHelper.WEBLOGIC_9_TYPE) || version
							.startsWith(WebLogicHelper.WEBLOGIC_10_TYPE))) {
				is9 = true;
			}
		}
		return is9;
	}
}
