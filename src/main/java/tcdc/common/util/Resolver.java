/*
 * Wraps JDK name resolution in static helpers that log each call. When the system property 'mock'
 * is set, resolve and getHostAddress remember their results in one shared map, and
 * getCanonicalForLocalhost remembers the local canonical name. The local host address is cached in
 * every mode.
 */
package tcdc.common.util;

import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class Resolver {
	private static InetAddress localhost;
	private static final Logger log = Logger.getLogger(Resolver.class);
	/**
	 * Read once when the class loads, so setting the property later has no effect.
	 */
	private static boolean mockEnabled = System.getProperty("mock", null) != null  ;
	
	static {
		log.debug("Is resolver operating in mock mode?:" + mockEnabled);
	}
	private static Map<Object,Object> resolveCache = new HashMap<Object,Object>();
	private static String localHostName;
	
	/**
	 * The first result is kept for the life of the class, so later changes to the machine's
	 * address are not seen.
	 */
	public static InetAddress getLocalHost() throws UnknownHostException  {
		if (localhost==null) {
			localhost = InetAddress.getLocalHost();
		}
		return localhost;
	}
	
	public static String getCanonicalForLocalhost() throws UnknownHostException {
		log.debug("getCanonicalForLocalhost()");
		if (mockEnabled) {
			if (localHostName==null) {
				localHostName = getLocalHost().getCanonicalHostName();
			}
			return localHostName;
		}
		return getLocalHost().getCanonicalHostName();
	}
	
	public static String getCanonicalForAddress(InetAddress address) {
		if (log.isDebugEnabled()) {
			log.debug("getCanonicalForAddress(" + address + ")");
		}
		return address.getCanonicalHostName();
	}

	public static String getCanonicalForAddress(URL url) throws UnknownHostException {
		if (log.isDebugEnabled()) {
			log.debug("getCanonicalForAddress(" + url.toExternalForm() + ")");
		}
		return resolve(url.getHost()).getCanonicalHostName();
	}

	public static String getCanonicalForAddress(String address) throws UnknownHostException {
		if (log.isDebugEnabled()) log.debug("getCanonicalForAddress(" + address + ")");
		return resolve(address).getCanonicalHostName();
	}
	
	public static InetAddress resolve(String ipAddress) throws UnknownHostException {
		InetAddress ipa;
		// The cache is consulted only in mock mode, and a miss falls through to a real lookup.
		if (mockEnabled && (ipa = lookupInResolverCache(ipAddress))!=null) {
			if (log.isDebugEnabled()) {
				log.debug("Resolved " + ipAddress + " to " + ipa + " via cache");
			}
			return ipa;
		}
		
		if (log.isDebugEnabled()) {
			log.debug("resolve(" + ipAddress + ")");
		} 
		InetAddress inetAddr = InetAddress.getByName(ipAddress);
		if (mockEnabled) {
			resolveCache.put(ipAddress,inetAddr);
		}
		return inetAddr;
		
	}

	private static InetAddress lookupInResolverCache(String ipAddress) {
		if (resolveCache.containsKey(ipAddress)) {
			if (log.isDebugEnabled()) {
				log.debug("resolver is returning cached value for "  + ipAddress);
			}
			return (InetAddress) resolveCache.get(ipAddress);
		}
		
		Iterator iter = resolveCache.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next().toString();
			if (key.startsWith(ipAddress) ) {
				if (log.isDebugEnabled()) {
					log.debug("resolver is returning cached (searched) value for "  + ipAddress);
				}
				return (InetAddress) resolveCache.get(key);			
			}
		}
		
		return null;
	}

	
	public static String getHostAddress(InetAddress ipAddr) {
		// Entries added here map an InetAddress to its text, alongside the String-to-InetAddress
		// entries that resolve adds.
		if (mockEnabled && resolveCache.containsKey(ipAddr)) {
			return (String) resolveCache.get(ipAddr);
		}
		if (log.isDebugEnabled()) {
			log.debug("getHostAddress(" + ipAddr + ")");
		}
		String hostAddress = ipAddr.getHostAddress();
		if (mockEnabled) {
			resolveCache.put(ipAddr,hostAddress);
		}
		return hostAddress;
	}
	
	
	public static String getHostName(InetAddress ipAddr) {
		if (log.isDebugEnabled()) {
			log.debug("getHostName(" + ipAddr + ")");
		}
		return ipAddr.getHostName();
	}

}
