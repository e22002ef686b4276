/*
 * Packs requested files into a JAR that is written straight to the caller's output stream. invoke
 * reads attachment_type, username and password from the parameter map as String arrays and turns
 * each type into local file paths, either fixed config paths or attribute values read from MBeans
 * through addFiles, then passes them to sendFile. sendFile writes each local file as an entry
 * named after the current server. When the credentials belong to the admin,
 * collectFilesFromManagedServers then asks each non-admin server for the same types and copies the
 * entries of the JAR it returns into the same stream. Closing the JarOutputStream at the end also
 * closes the caller's stream.
 */
package com.bea.guardian.agent.weblogic;

import com.bea.guardian.agent.Collector;
import com.bea.guardian.agent.CollectorException;
import org.apache.commons.httpclient.NameValuePair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanException;
import javax.management.ReflectionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import weblogic.management.WebLogicMBean;

public class FileCollector implements Collector {

    /**
     * Values of the attachment_type parameter that invoke recognizes; diagnostic-image is matched
     * but adds no files.
     */
    private static final String SERVER_LOGS_TYPE = "server-logs";
    private static final Log LOG =
        LogFactory.getLog(FileCollector.class);
	private static final String HTTP_LOGS_TYPE = "http-logs";
	private static final String JDBC_LOGS_TYPE = "jdbc-logs";
	private static final String ATTACHMENT_TYPE = "attachment_type";
	private static final String CONFIG_TYPE = "config";
	private static final String VIRTUAL_HOST_TYPE = "virtual-host-logs";
	private static final String DIAGNOSTIC_IMAGE_TYPE = "diagnostic-image";
	/**
	 * Resource passed to WebLogicHelper.connectToServer for each managed-server file request.
	 */
	private static final String RESOURCE_NAME = "";
	/**
	 * Joins server name and file name in entry names: server ms1 with file access.log becomes
	 * attachments, the platform file separator, then ms1_access.log.
	 */
	private static final String UNDERSCORE = "_";

	/*
     * Adds log file paths associated with the managed bean,as a
     * String, to the fileSet, using the supplied attribute name.
     */
    @SuppressWarnings("unchecked")
	private void addFiles(JmxHelper helper, String mBeanName, String attrName,
    		Set fileSet) throws CollectorException {

        // Each bean returned for the type name contributes its attribute value as a path, so
        // several beans can add several paths, and the Set collapses duplicates.
        Set mbeansSet = helper.getMBean(mBeanName);
        LOG.debug("1. BBC 1 " + mBeanName + " " + attrName);

        Iterator iter = mbeansSet.iterator();

        while( iter.hasNext() )
        {
            WebLogicMBean mBean = (WebLogicMBean) iter.next();
            try {
				LOG.debug("1. BBC 2 " + (mBean.getAttribute(attrName)).toString());
				// The attribute value is cast to String; a failure reading one bean's attribute is
				// logged as a warning, and the remaining beans are still processed.
				fileSet.add((String)(mBean.getAttribute(attrName)));
			} catch (MBeanException e) {
				LOG.warn(e);
			} catch (ReflectionException e) {
				LOG.warn(e);
			} catch (AttributeNotFoundException e) {
				LOG.warn(e);
			}
        }
    }

    /**
     * DispatchServlet tests returnsData() first and sends a non-data collector straight to invoke,
     * so this flag is not read on that path.
     */
    public boolean broadcast() {
        return true;
    }


    /**
     * Called only from sendFile for admin requests. Each server that is not the admin receives a
     * file request with the same attachment_type pairs plus the credentials, and the entries of
     * the JAR it returns are merged into jos.
     */
    @SuppressWarnings("unchecked")
	private void collectFilesFromManagedServers(List servers,
        String userName, String password, JarOutputStream jos,
        List fileTypes)
        throws CollectorException, IOException {

        // create all the name value pairs
        NameValuePair useridNVP = new NameValuePair("username", userName);
        NameValuePair passwordNVP = new NameValuePair("password", password);


        for (Iterator iter = servers.iterator(); iter.hasNext(); ) {
            Server server = (Server)iter.next();

            // if this is an admin server then we already collected
	          // the logs so skip
            if(!server.isAdmin())
            {
		            // add the name value pairs
			          NameValuePair requestTypeNVP =
			              new NameValuePair("bea-collector-request", "file");


			          // used to save all the name value pairs
		            List params = new ArrayList();
                // A fresh list is built for each server, holding the shared attachment_type pairs
                // followed by the request type and the credentials.
                params.addAll(fileTypes);
                params.add(requestTypeNVP);

                params.add(useridNVP);
                params.add(passwordNVP);

                // A null or empty reply means the server sent nothing, and no entries are written
                // for it.
                byte[] bytes =
                    WebLogicHelper.connectToServer(params, server, RESOURCE_NAME);

                // only write entries if something was returned
                if (bytes != null && bytes.length != 0) {
                      JarInputStream serverJar =
                          new JarInputStream(new ByteArrayInputStream(bytes));

                      JarEntry entry = null;
                      while ((entry = serverJar.getNextJarEntry()) != null) {
                          // The entry object read from the server's JAR is reused, so it keeps the
                          // name the managed server gave it; a name already written to jos would
                          // make putNextEntry throw a ZipException.
                          jos.putNextEntry(entry);
                          // Bytes are copied one at a time into a buffer, and the whole entry is
                          // written at once. With a one-byte array each read returns 1 or -1, so
                          // writing all of temp matches length.
                          byte[] temp = new byte[1];
                          int length = 0;
                          ByteArrayOutputStream bufferOS =
                              new ByteArrayOutputStream();
                          while ((length = serverJar.read(temp)) != -1) {
                       			bufferOS.write(temp);
                          }
	                        jos.write(bufferOS.toByteArray());
	                        jos.closeEntry();
                        }
                }
	          }
        }
    }

    public String getInfo() {
        return "FileCollector";
    }

    /**
     * param must be the request's map of String arrays. A missing attachment_type, username or
     * password raises a NullPointerException, and an empty username or password array raises an
     * ArrayIndexOutOfBoundsException; both are rethrown as CollectorException.
     */
    @SuppressWarnings("unchecked")
	public void invoke(Object param,
        OutputStream out) throws CollectorException {

        Map parameters = (Map)param;
        
        
        try {
			String[] types =
                (String[])parameters.get(ATTACHMENT_TYPE);
			
	        String userName =
	            ((String[])parameters.get("username"))[0];
	        String password =
	            ((String[])parameters.get("password"))[0];
	        
	        // get the server
	        Server server = WebLogicHelper.getCurrentServer(userName, password);

	        // The full server list is kept for debug logging and is passed through sendFile to the
	        // managed-server pass.
	        List servers = WebLogicHelper.getAllServers(userName, password);
	        Set fileSet = new HashSet();
            List fileTypes = new ArrayList();
            JmxHelper jmxHelper = new JmxHelper();
            
	        // Each type is also saved as an attachment_type pair so managed servers get the same
	        // request. For example, types config and http-logs add config/config.xml, config.xml
	        // and every WebServerConfig LogFileName value.
	        for (int i = 0; i < types.length; i++) {
	            String type = types[i];
	            fileTypes.add(
	                new NameValuePair(ATTACHMENT_TYPE, type));
	            
	            // Both paths are relative, so File resolves them against the working directory of
	            // the process; a path that does not exist is only warned about in sendFile.
	            if (type.equals(CONFIG_TYPE)) {
	            		LOG.debug("1. ABC HERE 0");
	            		fileSet.add("config/config.xml");
	            		fileSet.add("config.xml");
	            	} else if (type.equals(SERVER_LOGS_TYPE)) {
	            		// The Throwable is created only to log the current call stack at debug
	            		// level; it is never thrown.
	            		Throwable t = new Throwable("at 1. ABC HERE 1");
	            		StackTraceElement[] st = t.getStackTrace();
	            		
	            		for (int ix = 0; ix < st.length; ix++) {
	            		LOG.debug("1. ABC HERE 1 x: " + st[ix].toString());
	            		}
	            		LOG.debug("1. ABC HERE 1 " + t);
	            		addFiles(jmxHelper, "Log", "FileName", fileSet);
	            } else if (type.equals(HTTP_LOGS_TYPE)) {
	            		LOG.debug("1. ABC HERE 2");
	            		addFiles(jmxHelper, "WebServerConfig", "LogFileName", fileSet);
	            } else if (type.equals(JDBC_LOGS_TYPE)) {
            		LOG.debug("1. ABC HERE 3");
            		addFiles(jmxHelper, "ServerConfig", "JDBCLogFileName", fileSet);
	            } else if (type.equals(VIRTUAL_HOST_TYPE)) {
            		LOG.debug("1. ABC HERE 4");
	            		addFiles(jmxHelper, "VirtualHost", "LogFileName", fileSet);
	            } else if (type.equals(DIAGNOSTIC_IMAGE_TYPE)) {
            		LOG.debug("1. ABC HERE 5");
	            }
	        }
	        
	        LOG.debug("2. ABC HERE ");
	        
	        for (Iterator it = fileSet.iterator(); it.hasNext(); ) {
	        		LOG.debug("3. ABC: "+ it.next().toString());
	        }
	        
	        for (Iterator it1 = servers.iterator(); it1.hasNext(); ) {
	        		LOG.debug("4. ABC: "+ it1.next().toString());
	        }
	        
	        for (Iterator it2 = fileTypes.iterator(); it2.hasNext(); ) {
	        		LOG.debug("5. ABC: "+ it2.next().toString());
	        }
	        
	        LOG.debug("6. ABC: "+ server.getServerName());
	        
	        // send the file(s)
            sendFile(fileSet, out, servers, userName, password, fileTypes, server);
		} catch (IOException e) {
			LOG.error(e);
			throw new CollectorException(e);
		} catch (ArrayIndexOutOfBoundsException e) {
			LOG.error(
				"attachment_type, username, password and url parameters are mandetory",
				e);
			throw new CollectorException(
				"FileCollector:attachment_type,username, password and url parameters are mandetory",
				e);
		} catch (java.lang.NullPointerException e) {
			throw new CollectorException(
				"FileCollector: attachment_type, username, password and url parameters are mandetory",
				e);
		}
    }
    
    
    /**
     * False makes DispatchServlet call invoke(params, out) with its own output stream, so this
     * collector writes directly rather than into the shared buffer.
     */
    public boolean returnsData() {
        return false;
    }

    /*
     * writes out the file defined by the named to the supplied
     * output stream.
     */

    private void sendFile(Set fileSet,
        OutputStream out, List servers, String userName, String password,
        List fileTypes, Server currentServer)
        throws IOException, CollectorException {

        // Wraps the caller's stream; every entry from this server and from the managed servers
        // goes through this one JAR.
        JarOutputStream jos = new JarOutputStream(out);

        StringBuffer buffer = new StringBuffer();

      	  if (fileSet.size() != 0) {
      	  	  Iterator i = fileSet.iterator();
      	  	  while(i.hasNext())
      	  	  {
      	  	  	String fileName = (String)i.next();
		          if (LOG.isDebugEnabled()) {
		              LOG.debug("client has requested the file " + fileName);
		          }
		          try {
		              File file = new File(fileName);

		              FileInputStream is = new FileInputStream(file);

		              if (LOG.isDebugEnabled()) {
		                  LOG.debug("there are " +
		                            is.available() + " bytes to read.");
		              }

		              // Server ms1 with file /logs/access.log gives an entry named attachments,
		              // the separator, then ms1_access.log; the directory part of the path is
		              // dropped.
		              jos.putNextEntry(new ZipEntry("attachments" +
		                  File.separator + currentServer.getServerName() + 
		                  UNDERSCORE +
		                  file.getName()));

		              int length = 0;

		              byte[] temp = new byte[WebLogicHelper.BUFFER_SIZE];
		              while ((length = is.read(temp)) != -1) {
		                  jos.write(temp, 0, length);
		              }
		              jos.closeEntry();
		              is.close();


		          } catch (FileNotFoundException e) {
		              // FileInputStream fails before putNextEntry, so a missing file adds no entry
		              // and the loop moves on to the next path.
		              LOG.warn("client requested file " +
		                       fileName + "not found", e);
		          }
		      }
      	  }

        // Only the admin pulls files from the other servers, which keeps managed servers from
        // forwarding the request again.
        if (WebLogicHelper.isAdmin(userName, password)) {
            collectFilesFromManagedServers(servers, userName,
                                                   password, jos, fileTypes);
        }

        if (buffer.length() != 0) {
	          jos.putNextEntry(new ZipEntry(
	              currentServer.getServerName() + UNDERSCORE + "fileCollector.log"));
	          jos.write(buffer.toString().getBytes());
	          jos.closeEntry();
        }

        jos.flush();
        // Closing finishes the JAR and closes out as well, so nothing can be written to the
        // caller's stream afterwards.
        jos.close();
    }
}
