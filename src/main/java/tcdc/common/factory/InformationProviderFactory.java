package tcdc.common.factory;

/**
 * This factory provides an instance of the necessary information provider class for the current
 * platform. It also allows an implementation to be set and assumes that if one is never set, that
 * the default is required.
 */
public class InformationProviderFactory
{
   /**
    * No factories!
    */

   protected InformationProviderFactory()
   {
      // empty
   }

   /**
    * Sets the <code>FactoryInformationProvider</code> for this factory.
    * 
    * @param infoProvider A non-null implementation of <code>FactoryInformationProvider</code>
    */

   public void setFactoryInformationProvider(FactoryInformationProvider infoProvider)
   {
      // A later call replaces the provider for every caller of getInstance. A null here makes
      // getFactoryInformationProvider return null.
      informationProvider = infoProvider;
   }

   /**
    * Return the implementation of <code>FactoryInformationProvider</code> which this class is
    * managing.
    * 
    * @return
    */
   public FactoryInformationProvider getFactoryInformationProvider()
   {
      return informationProvider;
   }

   /**
    * Get an instance of InformationProviderFactory.
    */

   public static InformationProviderFactory getInstance()
   {
      // The single instance is created lazily, with DefaultInformationProvider as its provider
      // until one is set. It is published only once its provider is in place.
      if (instance == null)
      {
         synchronized (InformationProviderFactory.class)
         {
            if (instance == null)
            {
               InformationProviderFactory created = new InformationProviderFactory();
               created.informationProvider = DefaultInformationProvider.getInstance();
               instance = created;
            }
         }
      }
      return instance;
   }

   private FactoryInformationProvider informationProvider = null;

   private static volatile InformationProviderFactory instance = null;
}
