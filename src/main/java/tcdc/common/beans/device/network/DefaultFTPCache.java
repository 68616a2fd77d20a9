package tcdc.common.beans.device.network;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import tcdc.common.beans.device.AccessDeniedException;
import tcdc.common.beans.device.Entry;

/**
 * An in-memory HashMap with no synchronization. Keys may be Entry objects or full-name strings.
 */
public class DefaultFTPCache implements FTPCache {
	private static final Logger log = Logger.getLogger(DefaultFTPCache.class);
	private Map<Object, Object> cache = new HashMap<Object, Object>();
	/**
	 * A missing key and a key stored with null both give null here. Use cacheEntryExistsFor to
	 * tell them apart.
	 */
	private final Object EMPTY = null;

	public boolean cacheEntryExistsFor(Object key) {
		return cache.containsKey(key);
	}

	public Object getCacheEntryFor(Object key) {
		if (cache.containsKey(key)) {
			return cache.get(key);
		}
		return EMPTY;
	}

	/**
	 * For an Entry, related keys are expired too: the parent's and its own full name's. Failures
	 * become RuntimeException, and the key itself is always removed.
	 */
	public void expireContentAt(Object key) {
		cache.remove(key);
		if (key instanceof Entry) {
			Entry entry = (Entry)key;
			try {
				expireForFiles(entry);
				expireForDirectories(entry);
			} catch (Exception e) {
				throw new RuntimeException("Unable to expire content for parent of " + key, e);
			}
		}
	}

	private void expireForDirectories(Entry entry) throws AccessDeniedException {
		if (entry.isDirectory()) {		
			if (entry.getHasParent()) {
				Entry parent = entry.getParent();
				expireEntry(parent);
			}
			expireEntry(entry.getFullName());
		}
	}

	/**
	 * After the parent is expired, a remaining entry under the file's own full name (a listing
	 * from when the path was a directory) is stale and is removed too.
	 */
	private void expireForFiles(Entry entry) throws AccessDeniedException {
		if (entry.isFile()) {
			expireEntry(entry.getParent());
			cache.remove(entry.getFullName());
		}
	}

	/**
	 * For an Entry, both its full-name key and the Entry key are removed. Keys mapped to null are
	 * left in place.
	 */
	private Object expireEntry(Object entry) {
		if (entry instanceof Entry) {
			expireEntry(((Entry)entry).getFullName());
		}		
		if (cache.get(entry) != null) {
			if (log.isDebugEnabled()) {
				Object cachedEntry = cache.get(entry);
				log.debug("Expiring " + entry + " of type:" + cachedEntry.getClass().toString() + ", which is:" + cachedEntry);
			}
			return cache.remove(entry);
		} else {
			return null;
		}
	}

	public void setCacheContentFor(Object key, Object content) {
		cache.put(key, content);
	}
}
