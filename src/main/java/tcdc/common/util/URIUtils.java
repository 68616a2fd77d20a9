package tcdc.common.util;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jcifs.smb.SmbFile;

import org.apache.log4j.Logger;

public class URIUtils implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(URIUtils.class);

    public boolean isURLRemote(URI uri) {
		
		// A URI with no host, such as file:/tmp/x, counts as local, and ftp or smb URIs count as
		// not remote whatever their host.
		if (uri.getHost()==null || uri.getHost().equals("")) return false;
		
		if (isKnownProtocol(uri)) {
			return false;
		}
		if (isOnLocalHost(uri)) {
			return false;
		}
		
		return true;
	}

	public boolean isKnownProtocol(URI uri) {
		if ("ftp".equalsIgnoreCase(uri.getScheme())) {
			return true;		
		}
		if ("smb".equalsIgnoreCase(uri.getScheme())) {
			return true;
		}
		
		return false;
	}

	public boolean isOnLocalHost(URI url) {
		if (url.getHost()==null || url.getHost().equals("")) return false;
		try {
			return isLocalAddress(url.getHost());
		} catch (UnknownHostException e) {
			// An unresolvable host is treated as not local, so isURLRemote reports it as remote.
			log.error("Unable to resolve address " + url.getHost() + ", assuming it to be a remote address");
			return false;
		}
	}
    
	public boolean isLocalAddress(String host) throws UnknownHostException {
		
		InetAddress[] hostAddresses = java.net.InetAddress.getAllByName(host);
		if (hostAddresses==null) {
			throw new RuntimeException(
					"Unable to resolve the url host " + host +
					" to any IP address. This may indicate a problem with the " +
					"network configuration on this host");
		}
		
		// Local addresses come from resolving this machine's canonical name, not from enumerating
		// its network interfaces.
		InetAddress[] localInterfaces = java.net.InetAddress.getAllByName(Resolver.getLocalHost().getCanonicalHostName());
		if (localInterfaces==null) {
			throw new RuntimeException(
					"Unable to get the local interfaces for this machine. "
							+ host
							+ "This may indicate a problem with the "
							+ "network configuration on this host");
		}
		
		for(int index=0;index<hostAddresses.length;index++) {
			InetAddress address = hostAddresses[index];
			for(int localIndex=0;localIndex<localInterfaces.length;localIndex++) {
				InetAddress localInterface = localInterfaces[localIndex];
				if (address.equals(localInterface)
						|| address.isAnyLocalAddress()
						|| address.isLoopbackAddress()
						|| address.isLinkLocalAddress()) {
					return true;
				}

			}
		}
		
		return false;
		
		
	}


	public static URI toURI(SmbFile file) throws URISyntaxException {
		String uncPath = file.getUncPath();
		return new URI("smb",null,file.getServer(),-1,"/" + uncPath,null,null);
	}




	public static URI convertFromHTTPToFile(URI uri) {
		try {
			if (!uri.getScheme().equals("http")) return uri;
			return new URI("file",uri.getHost(),uri.getPath(),uri.getQuery(), uri.getFragment());
		} catch (URISyntaxException e) {
			log.error("Unable to construct file URI from " + uri, e);
			return uri;
		}
	}




	
	public static URI convertFromFileToHTTP(URI uri, int httpPortNumber) {
		try {
			if (!shouldBeReplaced(uri)) return uri; 
			return new URI("http",uri.getUserInfo(),uri.getHost(),httpPortNumber,uri.getPath(),uri.getQuery(), uri.getFragment());
		} catch (URISyntaxException e) {
			log.error("Unable to construct HTTP URI from " + uri, e);
			return uri;
		}
	}

	public static boolean shouldBeReplaced(URI uri) {
		return uri.getScheme().equals("file");
	}




	/**
	 * removeAll returns true when it removed at least one element, that is, when the two address
	 * sets overlap. A name that cannot be resolved gives an empty set, and so a result of false.
	 */
	public static boolean anyIpAddressMatch(String first, String second) {
		Set<String> firstAddresses = getAddressesFor(first);
		Set<String> secondAddresses = getAddressesFor(second);
		return secondAddresses.removeAll(firstAddresses);
	}




	private static Set<String> getAddressesFor(String ipAddress) {
		try {
			InetAddress[] allByName = InetAddress.getAllByName(ipAddress);
			List<InetAddress> list = Arrays.asList(allByName);
			HashSet<String> hashSet = new HashSet<String>();
			for (Iterator<InetAddress> iterator = list.iterator(); iterator.hasNext();) {
				InetAddress address = iterator.next();
				hashSet.add(address.getHostAddress());
			}
			// These literal names also gain the machine's own address, so they can match the
			// machine's real name.
			if ("127.0.0.1".equals(ipAddress) || "localhost".equals(ipAddress)) {
				hashSet.add(InetAddress.getLocalHost().getHostAddress());
			}
			return hashSet;
		} catch (UnknownHostException e) {
			log.error("Error getting all addresses for " + ipAddress);
			return new HashSet<String>();
		}
	}


	
	public static String getPathFromURI(URI uri) {
		try {
			String path = getSmbURIString(uri);
			
	
			if (!path.startsWith("smb://")) {
				return path;
			}
			return path.substring("smb:/".length());
		}catch (Throwable t) {
			throw new RuntimeException("Unable to get path from URI",t);
		}
	}


	

	public static String getPathFromURI(String path) {
		try {
			path = getSmbURIString(path);
			if (!path.startsWith("smb://")) {
				return path;
			}
			return path.substring("smb:/".length());
		}catch (Throwable t) {
			throw new RuntimeException("Unable to get path",t);
		}
	}



	public static String getSmbURIString(URI uri) throws MalformedURLException {
		if (uri == null) {
			throw new RuntimeException("Cannot return real path for URI which is null.");
		}
	
		String path = uri.getPath();
		if (uri.getScheme()!=null) {
			if (uri.getScheme().equals("smb")) {
				String smbURIString = getSmbURIString(path);
				// getSmbURIString(String) returns the same object when the path is not UNC, so
				// identity here means no conversion took place and the full URI text is returned.
				if (smbURIString==path) {
					return uri.toString();
				}
				return smbURIString;
			}
		} 
		return path;
	}



	public static boolean isUNCPath(URI uri) {
		return isUNCPath(
			uri.getPath()
			);
	}
	
	public static boolean isUNCPath(String path) {
		return getMatcherForUNCPath(path).matches();
	}



	public static String getSmbURIString(String path) {
		// a UNC path is converted into an smb:// URI string, anything else is returned unchanged
		if (isUNCPath(path)) {
			Matcher matcher = getMatcherForUNCPath(path);
			if (!matcher.matches()) {
				throw new RuntimeException("isUNCPath - but returned matcher doesn't match " + path);
			}
			
			String server = matcher.group(1);
			String share = matcher.group(4);
			String remainder = matcher.group(5);
			
			String result = "smb://";
			if (server != null) {
				result=result+server;
				if (share != null) {
					result += "/" + share;
					if (remainder == null || remainder.length() == 0) {
						result+="/"; 
					}
					result+=remainder;
				} else {
					result+="/";
				}
			}
			result = result.replace('\\', '/');
			return result;
		}
		return path;
	}


	// \\\\([^\\]+)(\\(|(\w+)(.*))|)
	// first parenthetical group gives host: any name up to the next backslash, dots and dashes included
	private static Pattern uncPattern = Pattern.compile("\\\\\\\\([^\\\\]+)(\\\\(|(\\w+)(.*))|)");
	
	
	private static Matcher getMatcherForUNCPath(String path) {
		String pathToMatch = path;
		// A leading slash is dropped so that UNC text held as a URI path, such as /\\srv\share,
		// still matches.
		if (pathToMatch.startsWith("/")) {
			pathToMatch = path.substring(1);
		}
		return uncPattern.matcher(pathToMatch);
	}

}
