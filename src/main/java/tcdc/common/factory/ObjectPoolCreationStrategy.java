package tcdc.common.factory;

import java.net.URI;

import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * This interface defines the methods which must be implemented by a class providing object pools for reader pools and
 * writer pools. 
 */
public interface ObjectPoolCreationStrategy
{
   /**
    * Supplies the reader pool and the writer pool for one URI separately.
    */
   GenericObjectPool createReaderPoolFor(URI uri);

   GenericObjectPool createWriterPoolFor(URI uri);
}
