/*
 * FTPCache that holds nothing: every lookup misses and returns null, and stores and expiries are
 * ignored, so each listing must be fetched afresh.
 */
package tcdc.common.beans.device.network;

public class NullFTPCache implements FTPCache
{
    public boolean cacheEntryExistsFor(Object key)
    {
        return false;
    }

    public Object getCacheEntryFor(Object key)
    {
        return null;
    }

    public void expireContentAt(Object key)
    {
    }

    public void setCacheContentFor(Object key, Object content)
    {
    }
}
