package tcdc.common.factory;

/**
 * This interface specifies the behavior needed in order to provide platform-specific information
 * which must be known by the factory layer.
 */

public interface FactoryInformationProvider
{
   /**
    * Platform-specific directory names that the factory layer needs.
    */
   String getPersistenceDirectory();

   String getTemporaryDirectoryName();

   String getUserHomeDirectoryName();
}
