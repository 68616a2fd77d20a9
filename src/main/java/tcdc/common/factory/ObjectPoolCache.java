package tcdc.common.factory;

import java.net.URI;

import org.apache.commons.pool.ObjectPool;

/**
 * This interface defines the methods which must be implemented by a class providing methods to create and maintain a
 * cache of reader and writer object pools per URI.
 */
public interface ObjectPoolCache
{
   /**
    * Pools are kept per URI, separately for readers and writers. The exists methods report whether
    * a pool is present.
    */
   public ObjectPool getReaderFor(URI uri);

   public ObjectPool getWriterFor(URI uri);

   boolean readerObjectPoolExistsFor(URI uri);

   boolean writerObjectPoolExistsFor(URI uri);

   void doneWithReadersFor(URI uri) throws Exception;

   void doneWithWritersFor(URI uri) throws Exception;
}
