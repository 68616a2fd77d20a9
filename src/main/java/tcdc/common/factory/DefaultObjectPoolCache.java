/*
 * Keeps one commons-pool object pool per URI for readers and a separate one for writers, creating
 * them on demand through the supplied ObjectPoolCreationStrategy. getReaderFor and getWriterFor
 * return the existing pool or create one, while the doneWith methods close a URI's pool and drop
 * it from its map, so the next get builds a fresh pool. Each map is wrapped as a synchronized map,
 * and multi-step operations also lock on the map itself so that check, create, close and remove
 * happen as one unit.
 */
package tcdc.common.factory;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

public class DefaultObjectPoolCache implements ObjectPoolCache {

    private static final Logger log = Logger
            .getLogger(DefaultObjectPoolCache.class);

    /**
     * Cached object pools which are used for the host.
     */
    private Map<URI, GenericObjectPool> readerCache;

    /**
     * Holds writer pools the same way readerCache holds reader pools; the two maps are
     * independent, so one URI can have both.
     */
    private Map<URI, GenericObjectPool> writerCache;

    /**
     * Strategy interface used to get the reader or writer object pool for a given
     * host.
     */
    private ObjectPoolCreationStrategy creationStrategy;

    public DefaultObjectPoolCache(ObjectPoolCreationStrategy strategy) {
        readerCache = Collections.synchronizedMap(
                        new HashMap<URI, GenericObjectPool>());
        writerCache = Collections.synchronizedMap(
                        new HashMap<URI, GenericObjectPool>());
        this.creationStrategy = strategy;
    }

    public void doneWithReadersFor(URI uri) throws Exception {
        // Checked before taking the lock so that a URI with no pool returns at once.
        if (!readerObjectPoolExistsFor(uri)) {
            log.debug("Done with reader for " + uri
                    + " - no object pool exists");
            return; // do nothing.
        }

        synchronized (readerCache) {
            // Locking the map keeps the lookup, close and removal together; getReaderFor takes the
            // same monitor again, which works because Java locks are reentrant.
            ObjectPool pool = getReaderFor(uri);

            log.debug("Closing pool " + pool + " for " + uri
                    + ", and removing from reader cache");

            pool.close();
            readerCache.remove(uri);
        }

    }

    public void doneWithWritersFor(URI uri) throws Exception {
        if (!writerObjectPoolExistsFor(uri)) {
            log.debug("Done with writer for " + uri
                    + " - no object pool exists");
            return; // do nothing.
        }

        synchronized (writerCache) {
            ObjectPool pool = getWriterFor(uri);

            log.debug("Closing pool " + pool + " for " + uri
                    + ", and removing from writer cache");

            pool.close();
            writerCache.remove(uri);
        }
    }

    public ObjectPool getReaderFor(URI uri) {
        ObjectPool objectPool;
        synchronized (readerCache) {
            if (!readerObjectPoolExistsFor(uri)) {
                log.debug("Creating new reader objectpool for " + uri);

            	// Creation runs under the map lock, so concurrent first requests for one URI
            	// produce a single pool.
            	readerCache.put(uri, creationStrategy.createReaderPoolFor(uri));
            }

            objectPool = readerCache.get(uri);
            log.debug("Returning reader " + objectPool + " for " + uri);
        }
        return objectPool;
    }

    public ObjectPool getWriterFor(URI uri) {
        ObjectPool objectPool;
        synchronized (writerCache) {
            if (!writerObjectPoolExistsFor(uri)) {
                log.debug("Creating new writer objectpool for " + uri);
            	
                writerCache.put(uri, creationStrategy.createWriterPoolFor(uri));
            }

            objectPool = writerCache.get(uri);
            log.debug("Returning writer " + objectPool + " for " + uri);
        }
        return objectPool;
    }

    /**
     * A single-call check that relies on the synchronized map wrapper rather than an explicit
     * lock.
     */
    public boolean readerObjectPoolExistsFor(URI uri) {
        return readerCache.containsKey(uri);
    }

    public boolean writerObjectPoolExistsFor(URI uri) {
        return writerCache.containsKey(uri);
    }

}
