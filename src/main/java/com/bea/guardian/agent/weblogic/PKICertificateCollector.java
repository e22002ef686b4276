/*
 * Reports the certificates held in each WebLogic server's configured keystores as an XML fragment
 * in the "cer" namespace. openTag writes the collectorData root element with its namespace
 * declarations and a start timestamp, invoke returns the body, and closeTag writes the end
 * timestamp and closes the root, so the output is only well formed when written in that order. The
 * body comes from getKeyStoreInfo, which reads server configuration through JmxHelper and asks
 * loadKeystore for one keystore fragment per configured store. The loadKeystore step calls
 * warnIfExpiresSoon for each X.509 certificate to get its remaining days.
 */
package com.bea.guardian.agent.weblogic;

import com.bea.guardian.agent.CollectorException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanException;
import javax.management.ReflectionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import weblogic.management.configuration.DomainMBean;
import weblogic.management.configuration.ServerMBean;

public class PKICertificateCollector extends WebLogicCollector 
{
	private static final Log LOG = LogFactory.getLog(PKICertificateCollector.class);
	
	private static final String DATASPEC = "PKICertificateDataSpec";
	/**
	 * Namespace prefix for every element this collector writes; openTag binds it with the
	 * xmlns:cer declaration.
	 */
	private static final String PREFIX = "cer";

	private static final String CLOSING_TAG = ">";
	private static final String OPENING_TAG = "<";
	private static final String CLOSING_TAG_PREFIX = "</";
	
	private static final String KEYSTORE_FILENAME = "keystore";
	private static final String KEYSTORE_PASSPHRASE = "ks_pwd";
	private static final String demoIdentityKeystoreName = "DemoIdentity.jks";
	private static final String demoIdentityKeystorePassword = "DemoIdentityKeyStorePassPhrase";
	private static final String demoTrustKeystoreName = "DemoTrust.jks";
	private static final String demoTrustKeystorePassword = "DemoTrustKeyStorePassPhrase";
	
	/**
	 * Milliseconds in one day (24 * 60 * 60 * 1000), used to turn a certificate's remaining time
	 * into whole days.
	 */
	private static final int ONE_DAY = 86400000;
	/**
	 * Number of days left at or below which a certificate is logged at debug level.
	 */
	private static final int WARNING_PERIOD = 30;
	
	public boolean broadcast() {
		return false;
	}

	public void closeTag(OutputStream out) throws IOException {
		String s = getEndTime(PREFIX) + "</collectorData>";
		out.write(s.getBytes(ENCODE_STR));
	}	

	public String getInfo() {
		return "PKICertificateCollector";
	}

	/**
	 * The params map is cast but not read. If getKeyStoreInfo throws, its exception is wrapped in
	 * a CollectorException.
	 */
	public InputStream invoke(Object param) throws CollectorException {
		Map params = (Map) param;
		ByteArrayInputStream in = null;
		String result = null;
		
		try {
			result = getKeyStoreInfo();
		} catch (Exception e) {
			throw new CollectorException(e);
		}		
		
		// Every Java platform must support UTF-8, so the platform-default fallback is a formality.
		try {
			in = new ByteArrayInputStream(result.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			in = new ByteArrayInputStream(result.getBytes());
		}

		return in;
	}


	/**
	 * Builds one cer:pkiCertificateData element with a cer:server child for each server of the
	 * first Domain MBean returned; each server element holds the keystore fragments from
	 * loadKeystore. With no domain the result is just the empty root element pair.
	 */
	protected String getKeyStoreInfo() throws AttributeNotFoundException, MBeanException, ReflectionException, CollectorException 
	{
		JmxHelper jmx = new JmxHelper();
		Set    domains = jmx.getMBean("Domain");
		
		StringBuffer sb = new StringBuffer("");
		
		sb.append(OPENING_TAG + PREFIX + ":pkiCertificateData>");
		
		Iterator domain_iter = domains.iterator();

		// for the first domain only..
		if ( domain_iter.hasNext()) {
			DomainMBean domain = (DomainMBean) domain_iter.next();
			ServerMBean [] serverMB = domain.getServers();

			// for each server's keystores..
			for (int i =0; i < serverMB.length; i++) {
				
				String serverName = serverMB[i].getName();
				// Names the identity and trust combination, for example
				// "CustomIdentityAndJavaStandardTrust".
				String storeConfig = serverMB[i].getKeyStores();
				String storeName   = null;
				String storePass   = null;
				String storeType   = null;
				
				sb.append(OPENING_TAG + PREFIX + ":server name=\"" + serverName + "\" " + 
						"keystores=\"" + storeConfig + "\">");
				
				// The identity store is the leading part of the setting, so it is tested with
				// startsWith, while the trust store is found anywhere with indexOf;
				// "DemoIdentityAndDemoTrust" matches the DemoIdentity and DemoTrust blocks and
				// yields two keystore fragments.
				if (storeConfig.startsWith("CustomIdentity")) {
					storeName = serverMB[i].getCustomIdentityKeyStoreFileName();
					storePass = serverMB[i].getCustomIdentityKeyStorePassPhrase();
					storeType = serverMB[i].getCustomIdentityKeyStoreType();
					sb.append(loadKeystore(storeName, storePass, storeType, "CustomIdentity", serverName));
				}
				if (storeConfig.startsWith("DemoIdentity")) {
					// The demo store is located by replacing weblogic.policy in the policy file
					// path with the keystore file name, e.g. ".../server/lib/weblogic.policy"
					// becomes ".../server/lib/DemoIdentity.jks", so it is expected beside the
					// policy file.
					storeName = System.getProperty("java.security.policy").
						replaceAll("weblogic.policy", demoIdentityKeystoreName);
					storePass = demoIdentityKeystorePassword;
					// A null type makes loadKeystore fall back to the JVM's default keystore type.
					sb.append(loadKeystore(storeName, storePass, null, "DemoIdentity", serverName));
				}
				if (storeConfig.indexOf("CustomTrust") >= 0) {
					storeName = serverMB[i].getCustomTrustKeyStoreFileName();
					storePass = serverMB[i].getCustomTrustKeyStorePassPhrase();
					storeType = serverMB[i].getCustomTrustKeyStoreType();
					sb.append(loadKeystore(storeName, storePass, storeType, "CustomTrust", serverName));
				}
				if (storeConfig.indexOf("DemoTrust") >= 0) {
					storeName = System.getProperty("java.security.policy").
						replaceAll("weblogic.policy", demoTrustKeystoreName);
					storePass = demoTrustKeystorePassword;
					sb.append(loadKeystore(storeName, storePass, null, "DemoTrust",serverName));
				}
				if (storeConfig.indexOf("JavaStandardTrust") >= 0) {
					// The JVM's own cacerts, under java.home.
					storeName = System.getProperty("java.home") + File.separator + "lib" + File.separator
						+ "security" + File.separator + "cacerts";
					storePass = serverMB[i].getJavaStandardTrustKeyStorePassPhrase();
					if ((storePass == null) || (storePass.trim().length() == 0)) {
						// "The default password for the Java "cacerts" keystore default password is
						//  "changeit". If your JavaStandardTrust keystore was configured with a 
						//  customized password then set it via the WLS management console."
						storePass= "changeit";
					}
					sb.append(loadKeystore(storeName, storePass, null, "JavaStandardTrust", serverName));
				}
				
				// The server element is closed even when no keystore fragment was added or a load
				// failed.
				sb.append(CLOSING_TAG_PREFIX + PREFIX + ":server" + CLOSING_TAG);
			}
		}
		
		sb.append(CLOSING_TAG_PREFIX + PREFIX + ":pkiCertificateData" + CLOSING_TAG);
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("PKI Certificates result: " + sb.toString());
		}
		
		return sb.toString();
	}

	/**
	 * Opens and loads the keystore file and returns a cer:keystore element with a cer:certificate
	 * child for each X.509 entry. Any exception is caught, printed to stderr and the text built so
	 * far is returned, which is empty when loading failed before the header was appended, so
	 * getKeyStoreInfo simply moves on to the next store.
	 */
	protected String loadKeystore(String keystoreName, String keystorePass, String keystoreType, String identityOrTrust, String serverName)
	{
		StringBuffer sb = new StringBuffer("");
		try {
			FileInputStream storeStream = new FileInputStream(keystoreName);
			// The store type from the server config, or the default type where none is set.
			if ((keystoreType == null) || (keystoreType.trim().length() == 0)) {
				keystoreType = KeyStore.getDefaultType();
			}
			KeyStore keystore = KeyStore.getInstance(keystoreType);
			keystore.load(storeStream, keystorePass.toCharArray());
			String type = keystore.getType();
			// Counts every entry, including ones without an X.509 certificate, so numberOfEntries
			// can exceed the number of certificate elements written.
			int size = keystore.size();
			sb.append(OPENING_TAG + PREFIX + ":keystore name=\"" + keystoreName + "\" " + 
					"server=\"" + serverName + "\" " + 
					"category=\"" + identityOrTrust + "\" " + 
					"numberOfEntries=\"" + size + "\" " + 
					"type=\"" + type  + "\"" + CLOSING_TAG);

			Enumeration aliases = keystore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = (String)aliases.nextElement();
				long daysLeft = 0;
				// Trusted-certificate entries have no chain, so getCertificateChain gives null and
				// the length stays 1; a key entry with a three-certificate chain reports 3.
				long chainLength = 1;
				boolean isTrustedCertEntry = false;				
				String subject = null;
				String issuer = null;
				String notAfter = null;
				String notBefore = null;
				Certificate[] chain = keystore.getCertificateChain(alias);
				if ((chain != null) && (chain.length>0)) {
					chainLength = chain.length;
				}
				// True only for trusted-certificate entries; key entries report false.
				if (keystore.isCertificateEntry(alias)) {
					isTrustedCertEntry = true;
				}
				Certificate cert = keystore.getCertificate(alias);
				// A null certificate also fails instanceof, so such aliases and non-X.509
				// certificates produce no element.
				if (cert instanceof X509Certificate) {
					daysLeft = warnIfExpiresSoon(((X509Certificate)cert));
					notAfter = ((X509Certificate)cert).getNotAfter().toString();
					sb.append(OPENING_TAG + PREFIX + ":certificate " + 
						"alias=\"" + alias + "\" " + 
						"chainLength=\"" + chainLength + "\" " +
						"isTrustedCertEntry=\"" + isTrustedCertEntry + "\" " +
						"notAfter=\"" + notAfter + "\" " +
						"daysLeft=\"" + daysLeft + "\"" +
						"/>");
				}
			}
			storeStream.close();
			sb.append(CLOSING_TAG_PREFIX + PREFIX + ":keystore" + CLOSING_TAG);
		
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("Failed to load keystore " + keystoreName);
		}
		return sb.toString();
	}

	public void openTag(OutputStream out) throws IOException {

	String s = OPENING_TAG + "collectorData durationMillis=\"-1\" xsi1:type=\"cer:PKICertificateDataType\" xmlns:" +
		"tar=\"http://ns.example/ns/guardian/10/targetData\" " +
		"xmlns:cer=\"http://ns.example/ns/guardian/10/certCollector\">"
		+ getStartTime(PREFIX);
	out.write(s.getBytes(ENCODE_STR));
	}

	public boolean returnsData() {
		return true;
	}

	/**
	 * Standalone run that prints the fragments for three keystore files in a fixed directory,
	 * without any JMX lookup.
	 */
	public static void main(String[] args) 
	{
		PKICertificateCollector c = new PKICertificateCollector();
		String results = null;
		try { 
			System.out.println(c.loadKeystore("C:\\wls910\\weblogic91\\server\\lib\\" + demoIdentityKeystoreName, 
					                          demoIdentityKeystorePassword, null, "AdminServer", "DemoIdentityAndDemoTrust"));
			System.out.println(c.loadKeystore("C:\\wls910\\weblogic91\\server\\lib\\" + demoTrustKeystoreName, 
					                          demoTrustKeystorePassword, null, "AdminServer", "DemoIdentityAndDemoTrust"));
			System.out.println(c.loadKeystore("C:\\wls910\\weblogic91\\server\\lib\\cacerts", 
					                          "changeit", null, "AdminServer", "DemoIdentityAndJavaStandardTrust"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// returns number of days left
	private long warnIfExpiresSoon(X509Certificate cert) 
	{
		// Integer division truncates toward zero: 45.5 days left gives 45, expiry 12 hours ago
		// gives 0 and expiry 3.5 days ago gives -3.
		long daysLeft = (cert.getNotAfter().getTime()-System.currentTimeMillis())/ONE_DAY;
		// Already expired certificates have a negative count and are logged as well.
		if ( daysLeft <= WARNING_PERIOD)
		{
			LOG.debug("cert " + cert.getSubjectX500Principal().toString() + " expires in " + daysLeft + " days" +
					":\n" + "\n\n");
		}
		return daysLeft;
	}	
	
}
