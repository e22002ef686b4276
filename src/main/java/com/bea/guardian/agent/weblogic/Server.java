/*
 * Holds one server's connection details and state: name, address, port, credentials, and admin,
 * running, SSL and listen-port flags. All of these are set through the constructor and can be
 * changed through setters, while the runtime MBean is attached separately. toString gives a
 * one-line summary for logging.
 */
package com.bea.guardian.agent.weblogic;

import weblogic.management.runtime.ServerRuntimeMBean;

public class Server 
{
	private String address;
	private boolean isAdmin; 
	private boolean isRunning; 
	private boolean listenPortEnabled; 
	private String password; 
	private int port; 
	private String serverName; 
	private boolean sslEnabled; 
	private String username;
	/**
	 * Not set by the constructor, so it stays null until setServerRuntime is called.
	 */
	private ServerRuntimeMBean serverRuntime;
	
	/**
	 * The four booleans are adjacent, so callers must pass them in this order (admin, running,
	 * SSL, listen port) or the flags land in the wrong fields.
	 */
	public Server(
		String serverName,
		String address,
		int port,
		boolean isAdmin,
		boolean isRunning,
		boolean sslEnabled,
		boolean listenPortEnabled,
		String username,
		String password)
	{
		this.serverName = serverName;
		this.address = address;
		this.port = port;
		this.isAdmin = isAdmin;
		this.isRunning = isRunning;
		this.username = username;
		this.password = password;
		this.sslEnabled = sslEnabled;
		this.listenPortEnabled = listenPortEnabled;
	}

	public ServerRuntimeMBean getServerRuntime() {
		return serverRuntime;
	}

	public void setServerRuntime(ServerRuntimeMBean serverRuntime) {
		this.serverRuntime = serverRuntime;
	}
	
	public String getAddress()
	{
		return address;
	}

	public String getPassword()
	{
		return password;
	}

	public int getPort()
	{
		return port;
	}

	public String getServerName()
	{
		return serverName;
	}

	public String getUsername()
	{
		return username;
	}

	public boolean isAdmin()
	{
		return isAdmin;
	}

	public boolean isListenPortEnabled()
	{
		return listenPortEnabled;
	}

	public boolean isRunning()
	{
		return isRunning;
	}

	public boolean isSslEnabled()
	{
		return sslEnabled;
	}

	public void setAddress(String value)
	{
		address = value;
	}

	public void setAdmin(boolean value)
	{
		isAdmin = value;
	}

	public void setListenPortEnabled(boolean value)
	{
		listenPortEnabled = value;
	}

	public void setPassword(String value)
	{
		password = value;
	}

	public void setPort(int value)
	{
		port = value;
	}

	public void setRunning(boolean value)
	{
		isRunning = value;
	}

	public void setServerName(String value)
	{
		serverName = value;
	}

	public void setSslEnabled(boolean value)
	{
		sslEnabled = value;
	}

	public void setUsername(String value)
	{
		username = value;
	}
	
	/**
	 * Leaves out the password and runtime MBean; every field, including the last, is followed by
	 * ", ".
	 */
	public String toString() 
	{
		StringBuffer str = new StringBuffer("");
		
		str.append("serverName=" + this.serverName + ", ");
		str.append("address =" + this.address + ", ");
		str.append("port =" + this.port + ", ");
		str.append("isAdmin =" + this.isAdmin + ", ");
		str.append("isRunning =" + this.isRunning + ", ");
		str.append("username =" + this.username + ", ");
		str.append("sslEnabled =" + this.sslEnabled + ", ");
		str.append("listenPortEnabled =" + this.listenPortEnabled + ", ");

		return str.toString();
	}
	
}
