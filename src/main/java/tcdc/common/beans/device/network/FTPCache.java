/*
 * Cache keyed by arbitrary objects, with lookup, storage and expiry of entries.
 */
package tcdc.common.beans.device.network;

public interface FTPCache {
	public boolean cacheEntryExistsFor(Object key);
	public Object getCacheEntryFor(Object key);
	public void expireContentAt(Object key);
	public void setCacheContentFor(Object key, Object content);
}
