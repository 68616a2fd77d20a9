/*
 * Stores FileOrDirectoryFactory objects in a tree keyed first by lower-cased URI scheme, then by
 * lower-cased host, then by each lower-cased path part, where every Entry holds an optional
 * factory and a map of child entries. put builds the chain of entries for a URI's path and sets
 * the factory on its last entry. get walks the same chain and returns the deepest factory found on
 * the way. expire clears the factory at the exact path and then prunes branches that no longer
 * hold any factory. Almost every public method locks on the shared mutex, and the eviction mode
 * decides whether expire acts, is ignored or throws.
 */
package tcdc.common.factory;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

import tcdc.common.beans.device.JavaFileOperations;
import tcdc.common.util.URIUtils;

public class DeviceFactoryCache
{
	
	
	/**
	 * Only expire consults these modes; expireAllForProtocol clears entries whatever the mode.
	 */
	public static final int ALLOW_EVICTION = 1;
	public static final int IGNORE_EVICTION = 2;
	public static final int DISALLOW_EVICTION = 3;
	
	private int evictionMode = ALLOW_EVICTION;
	
	private static final Logger log = Logger.getLogger(DeviceFactoryCache.class);
		
	/**
	 * Scheme name to host name to root Entry for that host; an alias host maps to the same Entry
	 * object as the host it copies.
	 */
	private Map<String,Map<String,Entry>>cache = new TreeMap<String,Map<String,Entry>>();
	public Object mutex = new Integer(0);

	/**
	 * Passing in an outside lock object lets other code hold the same lock as this cache across
	 * several of its calls.
	 */
	public DeviceFactoryCache(Object mutex,int evictionMode)
	{
		this.mutex = mutex;
		this.evictionMode = evictionMode;
	}
	
	
	public void put(URI file,FileOrDirectoryFactory fodFactory) throws FactoryException
	{
		if(fodFactory==null)
			throw new FactoryException("You cannot put null into the cache, for " + file);
		
		synchronized (mutex)
		{
			// getHostCache creates missing scheme and host maps, so put works for a new host, but
			// a URI without a host throws FactoryException.
			Entry hostCache = getHostCache(file.getScheme(),file.getHost());
			addPartsToCache(hostCache,file,fodFactory);
		}
	}
	
	/**
	 * Creates each missing child Entry along the path, so a path whose parts are a then b ends at
	 * host -> a -> b. The factory is set on that final Entry, and an empty path sets it on the
	 * host entry itself.
	 */
	private void addPartsToCache(Entry rootEntry,URI file,FileOrDirectoryFactory fodFactory) throws FactoryException
	{
		Entry cache = rootEntry;
		
		String path = URIUtils.getPathFromURI(file);
		
		try
		{
			Collection parts = JavaFileOperations.splitPath(path.toLowerCase());
			for(Iterator iterator = parts.iterator();iterator.hasNext();)
			{
				String directoryPart = (String)iterator.next();
				if(!cache.getDirMap().containsKey(directoryPart))
				{
					cache.getDirMap().put(directoryPart,new Entry());
				}				
				else
				{
					Object existing = cache.getDirMap().get(directoryPart);
					if(!(existing instanceof Entry))
						throw new FactoryException("Unable to add file '" + file + "' to the host cache, there exists a " + 
								existing.getClass() + " at the location for directoryPart: " + directoryPart);					
				}
				
				cache = cache.getDirMap().get(directoryPart);
			}
		}
		catch(Exception e)
		{
			throw new FactoryException("Unable to add the file " + file + " into the hostcache",e);
		}
		
		if(log.isDebugEnabled())
		{
			log.debug("Adding entry " + path + " -> " + fodFactory );
		}		
		
		// Any factory already at this entry is replaced without warning.
		cache.setFactory(fodFactory);
	}
	
	
	/**
	 * this is VERY intensive, use sparringly.
	 */
	public int size()
	{
		int totalSize = 0;
		
		synchronized (mutex)
		{
			for(Iterator protocolIter = cache.values().iterator();protocolIter.hasNext();)
			{
				Map protocolCache = (Map)protocolIter.next();
				for(Iterator hostIter = protocolCache.values().iterator();hostIter.hasNext();)
				{
					Entry hostCache = (Entry)hostIter.next();
					totalSize += countFileOrDirectoryFactories(hostCache);
				}
			}
		}
		
		return totalSize;
	}
	
	/**
	 * Depth-first recursion: this entry counts 1 if it holds a factory, plus the counts of all its
	 * descendants.
	 */
	private int countFileOrDirectoryFactories(Entry cache)
	{
		int count = 0;
		
		if(cache.getFactory()!=null)
			count ++;
		
		for(Iterator iterator = cache.getDirMap().keySet().iterator();iterator.hasNext();)
		{
			Object dirMapKey = iterator.next();
			
			Entry cacheEntry = cache.getDirMap().get(dirMapKey);			
			count += countFileOrDirectoryFactories(cacheEntry);
		}
		
		return count;
	}
	
	
	
	/**
	 * Creates and keeps an empty map for an unknown scheme, so even lookups add keys.
	 */
	public Map<String,Entry> getProtocolCache(String protocolName) throws FactoryException
	{
		if(protocolName==null)
			throw new FactoryException("Cant request a protocol cache for null");
		protocolName = protocolName.toLowerCase();
		
		synchronized (mutex)
		{		
			if(!cache.containsKey(protocolName))
			{
				cache.put(protocolName,new TreeMap<String,Entry>());
			}
			return cache.get(protocolName);
		}
	}
	
	/**
	 * Never returns null: a missing host gets a new empty Entry. A null host still creates the
	 * scheme map before throwing.
	 */
	public Entry getHostCache(String protocolName,String hostName) throws FactoryException
	{
		synchronized (mutex)
		{			
			Map<String,Entry>protocolCache = getProtocolCache(protocolName);
			if(hostName==null)
				throw new FactoryException("Cannot lookup host cache, for null hostname");
			
			hostName = hostName.toLowerCase();
			
			if(!protocolCache.containsKey(hostName))
			{
				protocolCache.put(hostName,new Entry());
			}			
			return protocolCache.get(hostName);
		}
	}	
	
	/**
	 * Returns the factory of the deepest entry along the path that has one, falling back to the
	 * host entry's factory. It throws if none of these has a factory.
	 */
	public FileOrDirectoryFactory get(URI file) throws FactoryException
	{
		if(file==null)
			throw new FactoryException("Cannot get a factory for a null URL");
		
		synchronized (mutex)
		{		
			Entry hostCache = getHostCache(file.getScheme(),file.getHost());
			
			if(hostCache==null)
				throw new FactoryException("Unable to return an entry for scheme " + file.getScheme() + " and host " + file.getHost() + ", no host cache exists");
			
			return getFactoryForURI(hostCache,file);
		}
	}
	
	/**
	 * True only when the entry at the full path itself holds a factory. An ancestor's factory does
	 * not count, unlike get. An empty path asks about the host entry itself.
	 */
	public boolean getDoesFactoryExistForURI(URI uri) throws FactoryException
	{
		if(uri==null)
			throw new FactoryException("Cannot request status of factory, for a null URI");
		
		synchronized (mutex)
		{
			Entry hostCache = getHostCache(uri.getScheme(),uri.getHost());
			Entry exactMatchFromURI = getExactMatchFromURI(hostCache, uri);
			
			return exactMatchFromURI!=null && exactMatchFromURI.getFactory()!=null;
		}
	}
	
	
	public void expire(URI uri) throws FactoryException
	{
		// Under DISALLOW_EVICTION this throws, and under IGNORE_EVICTION this returns, before the
		// lock is taken and before anything changes.
		checkEvictionMode(uri);
		if(evictionMode==IGNORE_EVICTION)
			return;
		
		synchronized(mutex)
		{
			Entry hostCache = getHostCache(uri.getScheme(),uri.getHost());		
			
			logStateOfCacheEntry(hostCache, "Attempting removal of cache entry for " + uri + " from the hostCache");
			
			// False means the path is not in the tree, so there is nothing to report.
			if(!expireCacheEntryAndLeafNodes(hostCache,uri))
				return;
			
			if(log.isDebugEnabled())
				log.debug("After expiry, the cache now contains " + hostCache);
		}
	}

	
	/**
	 * returns true if the host cache has changed
	 */
	private boolean expireCacheEntryAndLeafNodes(Entry hostCache,URI uri)
	{
		log.debug("Expiring cache for entry and it's leaves: " + uri + " with hostCache: " + hostCache);

		Entry current = getExactMatchFromURI(hostCache, uri);		
		if(current==null)
			return false;
		
		// Only this entry loses its factory; factories on its descendants stay in place.
		current.setFactory(null);
		// Cleanup scans the whole host tree, not just this path, and removes every branch that
		// holds no factory anywhere below it.
		cleanupHostCache(hostCache);
										
		return true;
	}
	
	/**
	 * Returns the host entry itself for an empty path, and null for any part missing from the tree.
	 * A failure to split the path becomes a RuntimeException.
	 */
	private Entry getExactMatchFromURI(Entry hostCache,URI uri)
	{
		Collection uriParts = null;
		String path = URIUtils.getPathFromURI(uri);
		try
		{
			uriParts = JavaFileOperations.splitPath(path.toLowerCase());
		} 
		catch (Exception e)
		{
			throw new RuntimeException("Unable to split the path " + path + " into parts",e);
		}

		Entry current = hostCache;
		for(Iterator iterator = uriParts.iterator();iterator.hasNext();)
		{
			String uriPart = (String)iterator.next();
			if(!current.getDirMap().containsKey(uriPart))
			{
				return null;
			}
			current = current.getDirMap().get(uriPart);
		}
		return current;
	}	
	
	/**
	 * Post-order: children are cleaned before their parent is tested, so chains of empty entries
	 * collapse in one pass. For example, with a factory only at a/b, expiring a/b removes b and
	 * then a. The host entry itself is never removed.
	 */
	private void cleanupHostCache(Entry hostCache)
	{
		log.debug("Cleaning up the hostCache " + hostCache);
		
		if(hostCache.getDirMap().size()>0)
		{
			for(Iterator iterator = hostCache.getDirMap().values().iterator();iterator.hasNext();)
			{
				Entry entry = (Entry)iterator.next();
				cleanupHostCache(entry);
				if(entry.canBeRemoved())
				{
					log.debug("Removing entry " + entry + " from host cache");
					// Removing through the iterator avoids a ConcurrentModificationException while
					// the map's values are being walked.
					iterator.remove();
				}
			}
		}
	}
	
	/**
	 * Example: with factories on the host entry and at a, looking up a/b/c gives a's factory and
	 * looking up x gives the host's factory.
	 */
	private FileOrDirectoryFactory getFactoryForURI(Entry hostCache,URI uri) throws FactoryException
	{
		Entry cacheEntryFor = getCacheEntryFor(hostCache,uri);
		if(cacheEntryFor==null)
			throw new FactoryException("Unable to return the factory for " + uri + ", starting from " +
					hostCache + ", nothing exists.");
		
		FileOrDirectoryFactory factory = cacheEntryFor.getFactory();
		if(factory==null)
			throw new FactoryException("Error getting factory, the entry exists in the cache, but no factory is defined, for uri " + uri);
							
		return factory;
	}

	private Entry getCacheEntryFor(Entry hostCache,URI uri)
	{	
		//Walks the path parts and keeps the deepest entry that has a factory.
		Entry selected = null;
		
		selected = hostCache;
		Entry current = hostCache;
		String path;
		try
		{
			path = URIUtils.getPathFromURI(uri);
			
			Collection uriParts = JavaFileOperations.splitPath(path.toLowerCase());
			for(Iterator iterator = uriParts.iterator();iterator.hasNext();)
			{
				String uriPart = (String)iterator.next();

				// The first path part with no entry ends the walk, and the deepest factory seen so
				// far wins.
				if(!current.getDirMap().containsKey(uriPart))
					return selected;
				
				current = current.getDirMap().get(uriPart);
				
				if(current.getFactory()!=null)
				{
					selected = current;
				}
			}
			
			return selected;

		} 
		catch (Exception e) 
		{
			throw new RuntimeException("Error while traversing the host cache maps",e);
		}
	}	
	
	/**
	 * In each scheme that already has 'from', 'to' maps to the same Entry object. Later puts and
	 * expiries under either name show under both. Both names are lower-cased, like every host key.
	 */
	public void addHostAlias(String from, String to) throws FactoryException
	{
		synchronized (mutex)
		{
			for(Iterator protocolIterator = cache.keySet().iterator();protocolIterator.hasNext();)
			{
				String protocolName = protocolIterator.next().toString();
				Map<String,Entry> protocolCache = cache.get(protocolName);
				// Schemes without the source host are skipped with a warning, so the alias exists
				// only where the source host has already been seen.
				if(!protocolCache.containsKey(from.toLowerCase()))
				{
					log.warn("No alias created for protocol " + protocolName + ", " + from + " has no entries for this protocol");
					continue;
				}
				
				// getHostCache locks the same mutex again, which Java allows because monitors are
				// reentrant.
				Entry hostCache = getHostCache(protocolName,from);
				// An existing entry under the alias name is replaced, along with all its
				// factories.
				protocolCache.put(to.toLowerCase(),hostCache);
				
				log.debug("Alias created from " + from + " -> " + to + " for protocol: " + protocolName);
			}
		}
	}

	
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("[DeviceFactoryCache:");
		buffer.append(" cache: ");
		buffer.append(cache);		
		buffer.append("]");
		
		return buffer.toString();
	}

	public int getEvictionMode()
	{
		return evictionMode;
	}
	/**
	 * Not synchronized; expire reads the mode before it takes the lock.
	 */
	public void setEvictionMode(int evictionMode)
	{
		this.evictionMode = evictionMode;
	}

	
	/**
	 * A node in the path tree: an optional factory plus child entries keyed by lower-cased path
	 * part.
	 */
	public static class Entry
	{
		private FileOrDirectoryFactory factory;		
		private Map<String,Entry> map = new HashMap<String,Entry>();

		public FileOrDirectoryFactory getFactory()
		{
			return factory;
		}
		/**
		 * True only when neither this entry nor any of its descendants holds a factory.
		 */
		public boolean canBeRemoved()
		{
			return !doesFactoryExistFromHere();
		}
		
		private boolean doesFactoryExistFromHere()
		{
			for(Iterator iter = map.values().iterator();iter.hasNext();)
			{
				Entry entry = (Entry)iter.next();
				
				if(entry.doesFactoryExistFromHere())
					return true;
			}
			
			return factory!=null;
		}
		
		public Map<String,Entry> getDirMap()
		{
			return map;
		}

		public void setFactory(FileOrDirectoryFactory factory)
		{
			this.factory = factory;
		}
		
		public String toString() 
		{
			StringBuffer buffer = new StringBuffer();
			if(getFactory()!=null)
			{
				buffer.append(factory);
				buffer.append(" with map ");				
			}
			else
			{
				buffer.append("map ");
			}
				
			buffer.append(getDirMap());
			
			return buffer.toString();
		}		
	}
	
	/**
	 * ALLOW_EVICTION passes silently. IGNORE_EVICTION logs a warning with the caller's stack, and
	 * expire then leaves the cache unchanged. DISALLOW_EVICTION throws.
	 */
	private void checkEvictionMode(URI uri)
	{
		// Throwing and catching at once captures the current call stack so the warning shows who
		// asked for the eviction.
		if(evictionMode==IGNORE_EVICTION)
		{
			//this is just a quick way of getting a stack trace
			//which indicates how it's been called.
			try
			{
				throw new RuntimeException("This is the stack trace for the eviction");
			}
			catch(RuntimeException re)
			{
				log.warn("Request to evict " + uri + " was ignored",re);
			}
		}
			
		if(evictionMode==DISALLOW_EVICTION)
		{
			throw new RuntimeException("Attepting to evit " + uri + " from cache, but eviction is disallowed");
		}
	}
	
	private void logStateOfCacheEntry(Entry hostCache,String message)
	{
		// The stack trace is built only when debug logging is on, so the check costs nothing
		// otherwise.
		if(log.isDebugEnabled())
		{
			try
			{
				throw new RuntimeException("Here's the trace for the call");
			}
			catch(RuntimeException re)
			{
				log.debug(message + hostCache,re);
			}			
		}
	}

	/**
	 * Drops every host under the scheme, aliases included, regardless of eviction mode. A
	 * FactoryException, raised here only for a null scheme, is logged rather than rethrown.
	 */
	public void expireAllForProtocol(String protocol)
	{
		try
		{
			synchronized (mutex)
			{
				Map protocolCache = getProtocolCache(protocol);
				log.debug("Expiring all entries from " + protocolCache);
				protocolCache.clear();
			}
		}
		catch(FactoryException e)
		{
			log.error("Unable to expire entries for protocol " + protocol,e);
		}
	}	
}
