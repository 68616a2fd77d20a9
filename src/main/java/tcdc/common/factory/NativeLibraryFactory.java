/*
 * Detects the operating system from the os.name property, loads the native library named DA4 once
 * on supported platforms, and hands out device operations and file Attributes objects built for
 * that platform. getInstance creates the single instance lazily and attempts the load in the same
 * synchronized step, recording the outcome in the static nativeLibraryLoaded flag that the other
 * methods read. getOSType maps the platform name to one of the OS_ constants; that value decides
 * whether a load is attempted at all and which Attributes class is created by reflection.
 */
package tcdc.common.factory;

import java.lang.reflect.Constructor;

import org.apache.log4j.Logger;

import tcdc.common.beans.descriptor.MountableDeviceDescriptor;
import tcdc.common.beans.device.DeviceOperations;
import tcdc.common.beans.device.JavaBasedFileOrDirectory;
import tcdc.common.beans.device.JavaDeviceOperationImpl;
import tcdc.common.beans.device.NativeDeviceOperationsImpl;
import tcdc.common.beans.device.attributes.Attributes;
import tcdc.common.beans.device.attributes.UnixAttributesImpl;
import tcdc.common.beans.device.attributes.Win32AttributesImpl;
import tcdc.common.beans.device.local.MountableDevice;
import tcdc.common.beans.device.mac.MacNativeDeviceOperationsImpl;
import tcdc.common.beans.device.mac.MacOSXAttributesImpl;

/**
 * This class provides a platform-dependent interface into the Device layer, chooses the correct
 * library to load, and loads it.
 * 
 */

public class NativeLibraryFactory extends AbstractFactory
{
   /**
    * These values only serve as return codes of getOSType and are compared against its result.
    */
   public static final int OS_LINUX = 1;

   public static final int OS_UNIX = 2;

   public static final int OS_WINDOWS = 3;

   public static final int OS_MAC = 4;

   public static final int OS_UNKNOWN = 5;

   /**
    * No factories!
    */

   protected NativeLibraryFactory() throws FactoryException
   {
      // empty
   }

   /**
    * Double-checked creation: instance is volatile, and the second null check inside the lock
    * keeps two racing threads from creating it, and loading the library, twice.
    */
   public static NativeLibraryFactory getInstance() throws FactoryException
   {
      if (instance == null)
      {
         synchronized (NativeLibraryFactory.class)
         {
            if (instance == null)
            {
               log.info("Our classloader is: " + NativeLibraryFactory.class.getClassLoader());
               log.info("Attempting to load native libraries for platform " + getPlatformIdentifier());
               // Published only after the load, so no caller sees the instance before the flag.
               NativeLibraryFactory created = new NativeLibraryFactory();
               // A load is attempted only on Linux, Windows and Mac OS X; on other platforms only
               // a warning is logged and nativeLibraryLoaded stays false.
               if (nativeLibraryShouldExist())
                  loadNativeLibrary();
               else
                  log.warn("Native libraries not implemented for platform " + getPlatformIdentifier());
               instance = created;
            }
         }
      }
      return instance;
   }

   public synchronized DeviceOperations getDeviceOperationsImplementation(MountableDevice device)
      throws FactoryException
   {
      // The device's descriptor must be a MountableDeviceDescriptor, otherwise this cast throws
      // ClassCastException.
      MountableDeviceDescriptor desc = (MountableDeviceDescriptor)device.getDescriptor();
      // With the library loaded, Mac gets its own native implementation and other platforms the
      // generic one; without it the Java implementation is used. All three are built on the mount
      // point.
      if (nativeLibraryLoaded())
      {
         if (isMac())
            return new MacNativeDeviceOperationsImpl(desc.getMountPoint());
         return new NativeDeviceOperationsImpl(desc.getMountPoint());
      }
      else
         return new JavaDeviceOperationImpl(desc.getMountPoint());

   }
   

   public Attributes createAttributesImplementation(JavaBasedFileOrDirectory forFile) throws FactoryException
   {
      if (forFile == null)
         throw new FactoryException("Unable to instantiate an Attributes implementation for a null file");
      // Throws unless the library is loaded; a load is attempted only on Linux, Windows and Mac,
      // so past this check getClassToInstantiate always finds a class.
      checkForLoadedLibrary();
      Class classToInstantiate = getClassToInstantiate();
      Constructor constructor = getConstructorForAttributesClass(classToInstantiate);
      try
      {
         // Any failure while constructing, including an exception thrown inside the constructor,
         // is wrapped into a FactoryException.
         return (Attributes)constructor.newInstance(new Object[] { forFile });
      }
      catch (Exception ex)
      {
         throw new FactoryException("Error calling constructor of class " + classToInstantiate.getName(), ex);
      }
   }

   private Constructor getConstructorForAttributesClass(Class classToInstantiate) throws FactoryException
   {
      Constructor constructor = null;
      try
      {
         Class[] fileArguments = new Class[] { JavaBasedFileOrDirectory.class };
         // getConstructor only finds public constructors, so the class must declare a public
         // constructor taking exactly one JavaBasedFileOrDirectory.
         constructor = classToInstantiate.getConstructor(fileArguments);
      }
      catch (NoSuchMethodException nsme)
      {
         throw new FactoryException("Unable to construct Native Attributes implementation, the "
            + "single argument 'File' constructor for class " + classToInstantiate.getName() + " could not be found",
            nsme);
      }
      return constructor;
   }

   private Class getClassToInstantiate() throws FactoryException
   {
      Class classToInstantiate = null;
      // There is no default branch, so OS_UNIX and OS_UNKNOWN leave the result null.
      switch (getOSType())
      {
         case NativeLibraryFactory.OS_MAC:
            classToInstantiate = MacOSXAttributesImpl.class;
            break;
         case NativeLibraryFactory.OS_WINDOWS:
            classToInstantiate = Win32AttributesImpl.class;
            break;
         case NativeLibraryFactory.OS_LINUX:
            classToInstantiate = UnixAttributesImpl.class;
            break;
      }
      return classToInstantiate;
   }

   private void checkForLoadedLibrary() throws FactoryException
   {
      if (!nativeLibraryLoaded())
         throw new FactoryException("No native library exists for this platform (identified as '"
            + getPlatformIdentifier() + "'. Unable to create a native Attributes implementation");
   }

   /**
    * Return one of the constants OS_LINUX, OS_UNIX, OS_WINDOWS, OS_MAC, OS_UNKNOWN.
    */

   public static int getOSType()
   {
      // The name tests run in order and are case-sensitive: "Linux" must match exactly, "Windows
      // 10" contains "Windows", "Mac OS X" must match exactly, and a name containing "nix" is
      // Unix. "SunOS" matches none of these and gives OS_UNKNOWN.
      String ident = getPlatformIdentifier();
      if (ident.equals("Linux"))
         return NativeLibraryFactory.OS_LINUX;
      else if (ident.indexOf("Windows") != -1)
         return NativeLibraryFactory.OS_WINDOWS;
      else if (ident.equals("Mac OS X"))
         return NativeLibraryFactory.OS_MAC;
      else if (ident.indexOf("nix") != -1)
         return NativeLibraryFactory.OS_UNIX;
      return NativeLibraryFactory.OS_UNKNOWN;
   }

   /**
    * Returns the value returned by invoking {@link System#getProperty} with the argument
    * <code>os.name</code>, which is used to create an identification string.
    * 
    * @return The String used to identify the platform.
    */

   public static String getPlatformIdentifier()
   {
      return System.getProperty("os.name");
   }

   public static boolean nativeLibraryShouldExist()
   {
      return getOSType() == OS_LINUX || getOSType() == OS_WINDOWS || getOSType() == OS_MAC;
   }

   /**
    * @return Returns the libraryLoaded.
    */

   public boolean nativeLibraryLoaded()
   {
      return nativeLibraryLoaded;
   }

   /**
    * Try to load the correct native library for the current platform.
    */

   private static void loadNativeLibrary()
   {
      try
      {
         // System.loadLibrary maps the name to the platform file name, such as DA4.dll on Windows
         // or libDA4.so on Linux, and searches java.library.path for it.
         System.loadLibrary("DA4");
         nativeLibraryLoaded = true;
      }
      catch (UnsatisfiedLinkError ule)
      {
         // The JVM allows a native library to be bound by only one class loader; when another
         // loader already holds it, the load fails with this message and the library is treated as
         // loaded.
         if (ule.getMessage().indexOf("already loaded in another") != -1)
         {
            nativeLibraryLoaded = true;
            log.warn(ule.getMessage());
         }
         else
         {
            log.error("Unable to load the native library DA4", ule);
            nativeLibraryLoaded = false;
         }
      }
   }

   /**
    * Static, and written only by loadNativeLibrary, which runs from within getInstance's
    * synchronized block.
    */
   private static boolean nativeLibraryLoaded = false;

   private static volatile NativeLibraryFactory instance = null;

   private final static Logger log = Logger.getLogger(NativeLibraryFactory.class);

   public static boolean isExistingOSCaseSensitive()
   {
      // Any platform other than Windows, including Mac and unknown platforms, is treated as
      // case-sensitive.
      return getOSType() != OS_WINDOWS;
   }

   public static boolean isMac()
   {
      return getOSType() == OS_MAC;
   }
}
