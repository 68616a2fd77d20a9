/*
 * Builds device objects from device descriptors and keeps, per descriptor URI, each device's
 * FileOrDirectoryFactory in a DeviceFactoryCache, so that later path or URI lookups can be
 * resolved to a device or to FileOrDirectory instances. initialize reads every descriptor from the
 * DescriptorFactory, sorts them with CDROMLastComparator and passes each to getDevice. getDevice
 * dispatches on the descriptor's type to a per-type method, which either reuses the device already
 * cached for the URI or creates one and registers its factory through enterIntoMap. It also lends
 * StreamCopier objects from a lazily created commons-pool pool, and builds native or Java file
 * attributes depending on whether NativeLibraryFactory loaded its library.
 */
package tcdc.common.factory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

import tcdc.common.beans.StreamCopier;
import tcdc.common.beans.descriptor.CDROMDescriptor;
import tcdc.common.beans.descriptor.CIFSDescriptor;
import tcdc.common.beans.descriptor.DeviceDescriptor;
import tcdc.common.beans.descriptor.FTPDeviceDescriptor;
import tcdc.common.beans.descriptor.FloppyDeviceDescriptor;
import tcdc.common.beans.descriptor.MountableDeviceDescriptor;
import tcdc.common.beans.device.Device;
import tcdc.common.beans.device.FileOrDirectory;
import tcdc.common.beans.device.JavaBasedFileOrDirectory;
import tcdc.common.beans.device.attributes.Attributes;
import tcdc.common.beans.device.attributes.JavaAttributesImplementation;
import tcdc.common.beans.device.local.cdrom.CDROMDevice;
import tcdc.common.beans.device.local.cdrom.CDROMDeviceImpl;
import tcdc.common.beans.device.local.fixed.FixedDevice;
import tcdc.common.beans.device.local.fixed.FixedDeviceImpl;
import tcdc.common.beans.device.local.floppy.FloppyDevice;
import tcdc.common.beans.device.local.floppy.FloppyDeviceImpl;
import tcdc.common.beans.device.network.CIFSDevice;
import tcdc.common.beans.device.network.FTPDevice;
import tcdc.common.beans.device.network.FTPDeviceImpl;
import tcdc.common.exception.CommonException;

public class DeviceFactoryImpl extends AbstractFactory implements DeviceFactory
{
   /**
    * Only stores the collaborators; no device is built until initialize or one of the getDevice
    * paths runs.
    */
   public DeviceFactoryImpl(ObjectPoolCache cacheToInject, DescriptorFactory descriptorFactory) throws FactoryException
   {
      this.objectPoolCache = cacheToInject;
      this.descriptorFactory = descriptorFactory;
   }

   @Override
   public void initialize()
   {
      // Any failure while reading or sorting the descriptors is logged, and the factory stays
      // usable with whatever the cache holds, which may be nothing.
      try
      {
         log.info("Loading Device Cache");
         instantiateCollectionContent(descriptorFactory.getEveryDescriptor());
         log.info("Device factory initialization completed");
      }
      catch (Exception ex)
      {
         log.warn("Loading of device factory instance failed", ex);
         log.warn("*** An empty device factory has be instantiated! ***");
      }
   }

   private void instantiateCollectionContent(Collection<DeviceDescriptor> descriptorCollection)
   {
      // Copying into a new list lets any Collection be sorted and leaves the caller's collection
      // in its original order.
      ArrayList<DeviceDescriptor> sortedDescriptors = new ArrayList<DeviceDescriptor>(descriptorCollection);
      Collections.sort(sortedDescriptors, new CDROMLastComparator());
      for (DeviceDescriptor descriptor : sortedDescriptors)
      {
         log.info("Creating Device instance for descriptor: " + descriptor);
         try
         {
            // The returned device is ignored; what matters is the side effect of getDevice
            // registering the device's factory in the cache.
            getDevice(descriptor); // instantiate and add to cache
         }
         catch (Throwable e)
         {
            // Throwable is caught, so even an Error raised for one descriptor is logged and the
            // loop goes on with the next descriptor.
            log.error("Unable to create device " + descriptor, e);
         }
      }
   }

   public StreamCopier getStreamCopier(InputStream input, OutputStream output) throws FactoryException
   {
      try
      {
         // The copier stays on loan until it is handed back through returnCopierToPool; until then
         // it counts against the pool's active limit.
         StreamCopier copier = (StreamCopier)getStreamCopierPool().borrowObject();
         copier.setStreams(input, output);
         return copier;
      }
      catch (Exception e)
      {
         throw new FactoryException("Unable to get a stream copier from the pool", e);
      }
   }

   /**
    * Synchronized so that two threads making the first call cannot each create a separate pool.
    */
   private synchronized ObjectPool getStreamCopierPool()
   {
      if (streamCopierPool == null)
      {
         // Only makeObject is supplied; BasePoolableObjectFactory's activate and passivate do
         // nothing, so a copier taken from the pool keeps its previous streams until setStreams
         // replaces them.
         streamCopierPool = new GenericObjectPool(new BasePoolableObjectFactory()
         {
            public Object makeObject() throws Exception
            {
               return new StreamCopier();
            }
         });
      }
      return streamCopierPool;
   }

   /*
    * (non-Javadoc)
    * 
    * @see tcdc.common.factory.DeviceFactory#returnCopierToPool(tcdc.common.beans.StreamCopier)
    */
   public void returnCopierToPool(StreamCopier copier) throws FactoryException
   {
      try
      {
         getStreamCopierPool().returnObject(copier);
      }
      catch (Exception e)
      {
         throw new FactoryException("Unable to return the copier to the pool", e);
      }
   }


   /*
    * (non-Javadoc)
    * 
    * @see tcdc.common.factory.DeviceFactory#getDeviceForPath(java.lang.String)
    */

   public Device getDeviceForPath(String path) throws DeviceNotFoundException
   {
      URI localURL = null;
      try
      {
         // Any failure while building the URI, including an unchecked one, is reported as
         // DeviceNotFoundException with the original as cause.
         localURL = URIFactory.getFactory().constructURIForPath(path);
      }
      catch (Exception e)
      {
         throw new DeviceNotFoundException("Unable to construct a URL for path " + path, e);
      }
      return getDeviceForPath(localURL);
   }

   public Device getDeviceForPath(URI url) throws DeviceNotFoundException
   {
      try
      {
         // Only a FactoryException from the lookup is translated into DeviceNotFoundException; any
         // other exception propagates unchanged.
         FileOrDirectoryFactory deviceFactory = cache.get(url);
         return deviceFactory.getDevice();
      }
      catch (FactoryException e)
      {
         throw new DeviceNotFoundException("Couldn't find device for " + url, e);
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see tcdc.common.factory.DeviceFactory#getDeviceNamed(java.lang.String)
    */

   public Device getDeviceNamed(String name) throws FactoryException, DescriptorNotFoundException
   {
      // The name is resolved to a descriptor first; getDevice then returns the cached device for
      // its URI or builds and registers a new one.
      DeviceDescriptor descriptor = descriptorFactory.getDescriptorByName(name);
      return getDevice(descriptor);
   }

   /*
    * (non-Javadoc)
    * 
    * @see tcdc.common.factory.DeviceFactory#getDevice(tcdc.common.beans.descriptor.DeviceDescriptor)
    */

   public Device getDevice(DeviceDescriptor descriptor) throws FactoryException
   {
      // Checked first because every instanceof test below would be false for null and the final
      // error message calls descriptor.getClass().
      if (descriptor == null)
         throw new FactoryException("Cannot instantiate device, the given descriptor is null");
      try
      {
         // The first matching test wins, so a descriptor that is an instance of several of these
         // types is handled by the earliest branch; a subtype placed below a branch for its
         // supertype would never reach its own method.
         if (descriptor instanceof FTPDeviceDescriptor)
            return getFTPDevice((FTPDeviceDescriptor)descriptor);
         else if (descriptor instanceof FloppyDeviceDescriptor)
            return getFDDDevice((FloppyDeviceDescriptor)descriptor);
         else if (descriptor instanceof CDROMDescriptor)
            return getCDROMDevice((CDROMDescriptor)descriptor);
         else if (descriptor instanceof MountableDeviceDescriptor)
            return getLocalDevice((MountableDeviceDescriptor)descriptor);
         else if (descriptor instanceof CIFSDescriptor)
            return getCIFSDevice((CIFSDescriptor)descriptor);
      }
      catch (Exception e)
      {
         // Every exception from the per-type methods, including a FactoryException they already
         // raised, is wrapped again with this message.
         throw new FactoryException("Unable to create a URL for the descriptor: " + descriptor, e);
      }
      // Reached only when the descriptor matched none of the five types.
      throw new FactoryException(
         "Unable to instantiate device for given descriptor, I do not know how to handle instances of " + descriptor.getClass().getName());
   }

   public void reRegisterServerDescriptors(Collection descriptors)
   {
      // Expiry and re-registration happen as one step relative to any other code that synchronizes
      // on the same mutex, so that code never sees the ftp and smb entries half rebuilt.
      synchronized (cache.mutex)
      {
         log.debug("Expiring all entries from cache for protocol: ftp");
         cache.expireAllForProtocol("ftp");
         cache.expireAllForProtocol("smb");
         // Each element must be a DeviceDescriptor; the cast sits outside the try, so a different
         // element type stops the loop with a ClassCastException.
         Iterator iter = descriptors.iterator();
         while (iter.hasNext())
         {
            DeviceDescriptor descriptor = (DeviceDescriptor)iter.next();
            try
            {
               // Once their entries have been expired, deviceHasBeenInstantiated finds nothing for
               // these URIs, so new devices are built and registered in their place.
               getDevice(descriptor);
            }
            catch (FactoryException e1)
            {
               log.error("Unable to register descriptor for " + descriptor + " with device factory", e1);
            }
         }
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see tcdc.common.factory.DeviceFactory#getFileOrDirectoryFor(java.lang.String)
    */

   public FileOrDirectory getFileOrDirectoryFor(String path) throws FactoryException
   {
      try
      {
         if (path != null && path.startsWith("smb:/"))
         {
            return getFileOrDirectoryFor(new URI(path));
         }
         return getFileOrDirectoryFor(URIFactory.getFactory().constructURIForPath(path));
      }
      catch (Exception e)
      {
         // Failures from either branch, including a FactoryException from the URI overload, are
         // wrapped into a new FactoryException.
         throw new FactoryException("Unable to construct URL for path " + path, e);
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see tcdc.common.factory.DeviceFactory#getFileOrDirectoryFor(java.net.URI)
    */

   public FileOrDirectory getFileOrDirectoryFor(URI url) throws FactoryException
   {
      FileOrDirectoryFactory factory = cache.get(url);
      // The cache returns null when no registered factory serves the URI, and the cache's string
      // form is included in the message to help diagnose this.
      if (factory == null)
      {
         throw new FactoryException("There is no factory able to serve up FileOrDirectory instances "
            + "for the url " + url + ", the cache contains " + cache);
      }
      // The factory found for the URI builds the FileOrDirectory for that exact URI.
      return factory.instantiate(url);
   }

   /**
    * Create a logical device instance for an FTPDeviceDescriptor
    * 
    * @param descriptor
    * @return
    * @throws MalformedURLException
    * @throws FactoryException
    * @throws URISyntaxException
    */
   private FTPDevice getFTPDevice(FTPDeviceDescriptor descriptor) throws MalformedURLException, FactoryException,
      URISyntaxException
   {
      // A device already cached for this URI is returned only when its descriptor equals this
      // one; otherwise the new device replaces it in the cache.
      Device candidate = deviceHasBeenInstantiated(descriptor, FTPDeviceImpl.class);
      if (candidate != null && candidate.getDescriptor().equals(descriptor))
         return (FTPDevice)candidate;
      return (FTPDevice)enterIntoMap(new FTPDeviceImpl(descriptor), descriptor);
   }

   /**
    * Create a logical device instance for an MountableDeviceDescriptor
    * 
    * @param desc
    * @return
    * @throws MalformedURLException
    * @throws FactoryException
    * @throws URISyntaxException
    */
   private FixedDevice getLocalDevice(MountableDeviceDescriptor desc) throws FactoryException, MalformedURLException,
      URISyntaxException
   {
      // Unlike FTP and CIFS devices, a cached fixed device is reused without comparing its
      // descriptor with the one passed in.
      Device candidate = deviceHasBeenInstantiated(desc, FixedDeviceImpl.class);
      if (candidate != null)
         return (FixedDevice)candidate;
      return (FixedDevice)enterIntoMap(new FixedDeviceImpl(desc), desc);
   }

   private CIFSDevice getCIFSDevice(CIFSDescriptor desc) throws FactoryException, MalformedURLException,
      URISyntaxException
   {
      // The requested type here is the CIFSDevice class itself, which is also the class
      // instantiated below.
      Device candidate = deviceHasBeenInstantiated(desc, CIFSDevice.class);
      if (candidate != null && candidate.getDescriptor().equals(desc))
         return (CIFSDevice)candidate;
      return (CIFSDevice)enterIntoMap(new CIFSDevice(desc), desc);
   }

   /**
    * Create a logical device instance for an FloppyDeviceDescriptor
    * 
    * @param fddDescriptor
    * @return
    * @throws MalformedURLException
    * @throws FactoryException
    * @throws URISyntaxException
    */
   private FloppyDevice getFDDDevice(FloppyDeviceDescriptor fddDescriptor) throws FactoryException,
      MalformedURLException, URISyntaxException
   {
      // As with fixed devices, any cached floppy device for this URI is reused whatever its
      // descriptor.
      Device candidate = deviceHasBeenInstantiated(fddDescriptor, FloppyDeviceImpl.class);
      if (candidate != null)
         return (FloppyDevice)candidate;
      return (FloppyDevice)enterIntoMap(new FloppyDeviceImpl(fddDescriptor), fddDescriptor);
   }

   /**
    * Create a logical device for CD-ROM devices.
    * 
    * @return
    */
   private CDROMDevice getCDROMDevice(CDROMDescriptor descriptor) throws FactoryException
   {
      try
      {
         Device candidate = deviceHasBeenInstantiated(descriptor, CDROMDeviceImpl.class);
         if (candidate != null)
            return (CDROMDevice)candidate;
         // Unlike the other device types, the CD-ROM device receives the device cache itself at
         // construction.
         CDROMDeviceImpl device = new CDROMDeviceImpl(getCache(), descriptor);
         return (CDROMDevice)enterIntoMap(device, descriptor);
      }
      catch (Exception ce)
      {
         // Any failure, including a type mismatch reported by deviceHasBeenInstantiated, is
         // wrapped into one FactoryException.
         throw new FactoryException("Unable to instantiate the CDROM device", ce);
      }
   }

   /**
    * Returns the cached device for the descriptor's URI, or null if none is cached. Fails if the
    * cached device is not of the requested type.
    */
   private Device deviceHasBeenInstantiated(DeviceDescriptor descriptor, Class deviceType) throws FactoryException,
      MalformedURLException, URISyntaxException
   {
      // A MalformedURLException or URISyntaxException from toURI propagates to the caller;
      // getDevice wraps it.
      URI descriptorURI = descriptor.toURI();
      if (cache.getDoesFactoryExistForURI(descriptorURI))
      {
         FileOrDirectoryFactory factory = cache.get(descriptorURI);
         Device device = factory.getDevice();
         // Exact class equality is required, so a cached device whose class is a subclass of the
         // requested type also fails the check and causes the exception.
         if (device.getClass().equals(deviceType))
         {
            return device;
         }
         else
         {
            throw new FactoryException(MessageFormat.format(
               "Device for mount point {0} exists in the map, but cannot be returned because the request was "
                  + "for a device of type {1} but the map contains one of type {2}", descriptor.toURI().toString(),
               deviceType.getName(), device.getClass().getName()));
         }
      }
      return null;
   }

   /*
    * (non-Javadoc)
    * 
    * @see tcdc.common.factory.DeviceFactory#expireCacheForDevices(tcdc.common.beans.descriptor.DeviceDescriptor)
    */

   public void expireCacheForDevices(DeviceDescriptor descriptor) throws FactoryException
   {
      URI uri = null;
      try
      {
         uri = descriptor.toURI();
      }
      catch (Exception e)
      {
         throw new FactoryException("Unable to construct a URL for the descriptor", e);
      }
      // A FactoryException raised by the cache itself propagates unchanged; only failures while
      // building the URI are wrapped.
      cache.expire(uri);
   }

   private Device enterIntoMap(Device device, DeviceDescriptor descriptor) throws FactoryException
   {
      try
      {
         // The cache stores the device's FileOrDirectoryFactory, not the device; the device is
         // recovered later through factory.getDevice().
         cache.put(descriptor.toURI(), device.getFileOrDirectoryFactory());
         return device;
      }
      catch (Exception e)
      {
         throw new FactoryException("Unable to add the factory into the factory cache", e);
      }
   }

   /**
    * Only JavaBasedFileOrDirectory is handled: the platform's native implementation is used when
    * the library is loaded, otherwise the Java implementation. The first call to
    * NativeLibraryFactory.getInstance() may itself attempt to load the library.
    */
   public Attributes createAttributes(FileOrDirectory delegate) throws CommonException
   {
      if (delegate instanceof JavaBasedFileOrDirectory)
      {
         JavaBasedFileOrDirectory file = (JavaBasedFileOrDirectory)delegate;
         if (NativeLibraryFactory.getInstance().nativeLibraryLoaded())
            return NativeLibraryFactory.getInstance().createAttributesImplementation(file);
         else
         {
            // warningSent limits the warning to the first fallback made by this factory instance.
            if (!warningSent)
            {
               log.warn("Warning: No native attributes implementation has been loaded. Funtionality will be limited");
               warningSent = true;
            }
            return new JavaAttributesImplementation(file);
         }
      }
      throw new CommonException("Time to implement DeviceFactory.createAttributes() for: "
         + delegate.getClass().getName());
   }

   /*
    * (non-Javadoc)
    * 
    * @see tcdc.common.factory.DeviceFactory#getSystemTemporaryDirectory()
    */
   public String getSystemTemporaryDirectory()
   {
      // The information provider is DefaultInformationProvider unless another one has been set on
      // InformationProviderFactory.
      return InformationProviderFactory.getInstance().getFactoryInformationProvider().getTemporaryDirectoryName();
   }

   /*
    * (non-Javadoc)
    * 
    * @see tcdc.common.factory.DeviceFactory#getUserHomeDirectory()
    */
   public String getUserHomeDirectory()
   {
      return InformationProviderFactory.getInstance().getFactoryInformationProvider().getUserHomeDirectoryName();
   }

   /*
    * (non-Javadoc)
    * 
    * @see tcdc.common.factory.DeviceFactory#addFileOrDirectoryFactory(java.net.URI,
    * tcdc.common.factory.FileOrDirectoryFactory)
    */

   public void addFileOrDirectoryFactory(URI uri, FileOrDirectoryFactory creator) throws FactoryException
   {
      // Unlike enterIntoMap, this refuses to register a second factory for a URI that already has
      // one.
      if (cache.getDoesFactoryExistForURI(uri))
      {
         throw new FactoryException("Unable to add a factory for uri " + uri + ", one is already registered");
      }
      cache.put(uri, creator);
   }

   /*
    * (non-Javadoc)
    * 
    * @see tcdc.common.factory.DeviceFactory#removeFileOrDirectoryFactory(java.net.URI)
    */

   public void removeFileOrDirectoryFactory(URI uri)
   {
      try
      {
         // The checked FactoryException is turned into a RuntimeException because this method
         // declares no exceptions.
         cache.expire(uri);
      }
      catch (FactoryException e)
      {
         throw new RuntimeException("Unable to expire the creator for URI " + uri, e);
      }
   }

   public DeviceFactoryCache getCache()
   {
      return cache;
   }

   public ObjectPoolCache getObjectPoolCache()
   {
      return objectPoolCache;
   }

   /**
    * The cache receives this factory and the ALLOW_EVICTION flag at construction.
    */
   private DeviceFactoryCache cache = new DeviceFactoryCache(this, DeviceFactoryCache.ALLOW_EVICTION);

   private static final Logger log = Logger.getLogger(DeviceFactoryImpl.class);

   /**
    * Only stored here and exposed through getObjectPoolCache.
    */
   private ObjectPoolCache objectPoolCache;

   /**
    * Null until the first call to getStreamCopierPool, which creates it while holding the object's
    * lock.
    */
   private ObjectPool streamCopierPool;

   Collection systemDescriptorCollection = new ArrayList();

   private final DescriptorFactory descriptorFactory;

   private boolean warningSent = false;

}
