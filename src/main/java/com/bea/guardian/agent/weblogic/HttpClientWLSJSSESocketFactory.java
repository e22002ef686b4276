package com.bea.guardian.agent.weblogic;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * HttpClientWLSJSSESocketFactory provides SecureProtocolSocketFactory for WLS
 *
 */
public class HttpClientWLSJSSESocketFactory implements SecureProtocolSocketFactory {
	private static final Log LOG = LogFactory.getLog(HttpClientWLSJSSESocketFactory.class);

	private SSLSocketFactory factory;

	public HttpClientWLSJSSESocketFactory() {
		// The JVM default SSL factory is fetched once per instance, so its keystore and truststore
		// settings are read at construction time.
		this.factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
	}

	/**
	 * Creates an SSL socket layered over an existing socket.
	 * 
	 * @param socket the existing socket
	 * @param host the host
	 * @param port the port
	 * @param autoClose whether the underlying socket is closed with the layered one
	 * @return Socket a new socket
	 * @throws IOException if an I/O error occurs while creating the socket
	 */
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// The autoClose flag is passed through, so with true, closing the SSL socket also closes
		// the given socket.
		return this.factory.createSocket(socket, host, port, autoClose);
	}

	/**
	 * Creates a new socket to the specified host on the specified port. 
	 * 
	 * @param host  the host
	 * @param port  the port
	 * @param clientHost the local host address (where this code runs)
	 * @param clientPort the local port
	 * @returns socket
	 */
	public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort) throws IOException, UnknownHostException {
		return this.factory.createSocket(host, port, clientHost, clientPort);
	}
	
	/**
	 * Creates a new socket to the given host and applies the given connection parameters
	 * (buffer sizes, linger, socket timeout and TCP no-delay).
	 *   
	 * @param host the host name/IP
	 * @param port the port on the host
	 * @param localAddress the local host name/IP to bind the socket to
	 * @param localPort the port on the local machine
	 * @param params {@link HttpConnectionParams Http connection parameters}
	 * 
	 * @return Socket a new socket
	 * 
	 * @throws IOException if an I/O error occurs while creating the socket
	 * @throws UnknownHostException if the IP address of the host cannot be
	 * determined
	 */
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
		// Delegates to the four-argument overload, so the socket is already connected when the
		// parameters are applied; no connect timeout from the parameters is used.
		Socket socket = createSocket(host, port, localAddress, localPort);
		// Negative values mean "not set" and are skipped, so the socket keeps the platform
		// default; zero is passed through to the socket.
		if (params.getSendBufferSize() >= 0) {
			socket.setSendBufferSize(params.getSendBufferSize());
		}
		if (params.getReceiveBufferSize() >= 0) {
			socket.setReceiveBufferSize(params.getReceiveBufferSize());
		}
		// setSoLinger takes seconds, and a value of zero enables linger with an immediate reset on
		// close.
		if (params.getLinger() >= 0) {
			socket.setSoLinger(true, params.getLinger());
		}
		// A negative timeout is skipped, so the factory's default applies; zero reaches
		// setSoTimeout, which treats it as an infinite read wait.
		if (params.getSoTimeout() >= 0) {
			socket.setSoTimeout(params.getSoTimeout());
		}
		// Applied unconditionally, so the socket always gets the parameter's boolean whether or
		// not it was set.
		socket.setTcpNoDelay(params.getTcpNoDelay());
		return socket;
	}

	/**
	 * Creates a new socket to the specified host on the specified port. The local host is set to
	 * default {@link InetAddress}
	 * 
	 * @param host  the host
	 * @param port  the port
	 * 
	 * @returns socket
	 */
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		return this.factory.createSocket(host, port);
	}
}
