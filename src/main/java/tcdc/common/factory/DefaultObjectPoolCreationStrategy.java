/*
 * Builds bounded commons-pool GenericObjectPools whose factories make a new LocalStreamReader or
 * LocalStreamWriter for each pooled object. Reader and writer pools share the limits and
 * exhaustion behaviour set in createObjectPool, which subclasses can override.
 */
package tcdc.common.factory;

import java.net.URI;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

import tcdc.common.beans.io.LocalStreamReader;
import tcdc.common.beans.io.LocalStreamWriter;

public class DefaultObjectPoolCreationStrategy implements ObjectPoolCreationStrategy {
    
    public GenericObjectPool createReaderPoolFor(URI uri) {
        PoolableObjectFactory factory = new BasePoolableObjectFactory() {
            // The pool calls this when it needs a new object, not on every borrow, so idle readers
            // are reused.
            public Object makeObject() throws Exception {
                return new LocalStreamReader();
            }
        };
        return createObjectPool(factory);        
    }

    public GenericObjectPool createWriterPoolFor(URI uri) {
        PoolableObjectFactory factory = new BasePoolableObjectFactory() {
            public Object makeObject() throws Exception {
                return new LocalStreamWriter();
            }
        };
        return createObjectPool(factory);        
    }
    
    protected GenericObjectPool createObjectPool(PoolableObjectFactory factory) {
        GenericObjectPool pool = new OurGenericPool(factory);
            // At most three objects may be borrowed from each pool at the same time.
            pool.setMaxActive(3);
            // A fourth borrower waits until an object is returned.
            pool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);
        return pool;
    }

    /**
     * Generic object pool with a descriptive toString.
     */
    public static class OurGenericPool extends GenericObjectPool {
        public OurGenericPool(PoolableObjectFactory factory) {
            super(factory);
        }
        
        /**
         * Reports the pool's limits and current counts, which is what DefaultObjectPoolCache's
         * debug messages print for a pool.
         */
        @Override
        public String toString() {
            return "max active:" + getMaxActive() + ", num active:" + getNumActive() + ", num idle:" + getNumIdle() +
                ", time btwn eviction runs:" + getTimeBetweenEvictionRunsMillis();
        }
    }

}
