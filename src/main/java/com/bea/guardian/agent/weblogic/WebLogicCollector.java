/*
 * Base class for the WebLogic collectors: it declares the openTag, invoke and closeTag steps that
 * subclasses fill in and supplies their shared start and end timestamp elements. It also holds the
 * parameter-map keys and agent settings names, and a toString built from getInfo, returnsData and
 * broadcast.
 */
package com.bea.guardian.agent.weblogic;

import com.bea.guardian.agent.Collector;
import com.bea.guardian.agent.CollectorException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.TimeZone;

public abstract class WebLogicCollector implements Collector
{
	public static final String APP_NAME = "bea-guardian-agent";
	public static final String ENCODE_STR = "UTF-8";
	/**
	 * Keys into the params map passed to invoke; WebDescriptorCollector reads String[] values
	 * under USERNAME and PASSWORD.
	 */
	public static final String PARAM_NAME = "paramname";
	public static final String PASSWORD = "password";
	public static final String USERNAME = "username";
	//Agent maximum number of threads
	public static final String MAX_AGENT_THREADS = "maxAgentThreads";
	public static final double DEFAULT_MAX_AGENT_THREADS = 15;
	//Agent thread timeout in seconds
	public static final String AGENT_THREAD_TIMEOUT_SECS = "agentThreadTimeoutSecs";
	public static final int DEFAULT_AGENT_THREAD_TIMEOUT_SECS = 60;
	
    public static final String USERNAME_PASSWORD_REQUIRED = "Username and password required.";
    
	private static final String WEBLOGIC_9_TYPE = "9";
	
	public abstract void closeTag(OutputStream out) throws IOException;
	
	/**
	 * For prefix "cer" this gives <cer:time-ended time="..."/> with the current epoch
	 * milliseconds.
	 */
	public String getEndTime(String prefix)
	{
		return "<" + prefix + ":time-ended time=\"" + getTimeInMillis() + "\"/>"; 
	}
	
	/**
	 * The time zone does not change the result, since milliseconds since the epoch are zone
	 * independent.
	 */
	protected static long getTimeInMillis()
	{
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		return cal.getTimeInMillis();
	}
	
	public String getStartTime(String prefix)
	{
		return "<" + prefix + ":time-started time=\"" + getTimeInMillis() + "\"/>"; 
	}
	
	public abstract InputStream invoke(Object o)throws CollectorException;

	public abstract void openTag(OutputStream out) throws IOException;
	
	/**
	 * For PKICertificateCollector this gives "PKICertificateCollector returnsData", as broadcast
	 * is false.
	 */
	public String toString()
	{
		return this.getInfo() +  (this.returnsData()? " returnsData" : "") +
				( this.broadcast() ? " broadcast" : "");
	}
	
}
