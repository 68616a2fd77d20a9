/*
 * Holds one static Spring application context and serves the device and descriptor factories from
 * it as the beans "devicefactory" and "descriptorfactory". A context must be installed with one of
 * the configure methods before any getter is used; until then checkBeanFactory throws. clear
 * destroys the context's singletons and forgets the context, so configure has to be called again
 * afterwards.
 */
package tcdc.common.factory;

import org.apache.log4j.Logger;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class FactoryFactory extends AbstractFactory
{
   private static final Logger log = Logger.getLogger(FactoryFactory.class);
   
   /**
    * Volatile so that a context installed by configure on one thread is seen by getters on other
    * threads.
    */
   private static volatile ConfigurableApplicationContext factory = null;

   public static final String CONTEXT_NAME = "/commonContext.xml";

   public static final String DEVICE_FACTORY_CONTEXT = "device.factory.context";

   public FactoryFactory() throws FactoryException
   {
      // empty
   }

   public static DeviceFactory getDeviceFactory()
   {
      return (DeviceFactory)checkBeanFactory().getBean("devicefactory");
   }

   public static DescriptorFactory getDescriptorFactory()
   {
      return (DescriptorFactory)checkBeanFactory().getBean("descriptorfactory");
   }

   public static synchronized void clear()
   {
      if (factory != null)
      {
         // The message is written only while debug logging is enabled, even though it is logged at
         // info level.
         if (log.isDebugEnabled())
         {
            log.info("Destroying bean factory ... ");
         }

         // Destroying the singletons runs their destroy callbacks before the reference is dropped.
         factory.getBeanFactory().destroySingletons();
         factory = null;
      }
   }

   /**
    * Returns the context read once, so a clear on another thread cannot null it under the caller.
    */
   private static synchronized ConfigurableApplicationContext checkBeanFactory()
   {
      if (factory == null)
      {
         throw new RuntimeException(
            "Bean factory has not been set up. Please do this before using this class");
      }
      return factory;
   }

   public static ConfigurableApplicationContext getBeanFactory()
   {
      return checkBeanFactory();
   }

   public static void configure(String classPathLocation)
   {
      // Assigned before the refresh, so beans that reach this class while they are built find it.
      factory = new ClassPathXmlApplicationContext(new String[] {classPathLocation}, false);
      // refresh reads the XML bean definitions and creates the singleton beans.
      factory.refresh();
   }

   public static void configure(ConfigurableApplicationContext serverBeanFactory)
   {
      // The context is used as given and is not refreshed here; Spring's getBean fails on a
      // context that has not been refreshed.
      factory = serverBeanFactory;
   }
}
