package tcdc.common.factory;

import tcdc.common.beans.device.request.RemovableRequestHandler;

/**
 * This factory provides the <code>RemovableRequestHandler</code> that removable devices hand their
 * requests to. Until one is set there is none, and requests are not handled; commonContext.xml sets a
 * SwingRemovableRequestHandler.
 */
public class RequestHandlerFactory
{
   /**
    * No factories!
    */

   protected RequestHandlerFactory()
   {
      // empty
   }

   /**
    * Sets the <code>RemovableRequestHandler</code> for this factory.
    * 
    * @param handler the handler every removable device's requests go to, null for none
    */

   public void setImplementation(RemovableRequestHandler handler)
   {
      implementation = handler;
   }

   /**
    * @return the handler that this class is managing, null when none has been set
    */
   public RemovableRequestHandler getImplementation()
   {
      return implementation;
   }

   /**
    * Get an instance of RequestHandlerFactory.
    */

   public static RequestHandlerFactory getInstance()
   {
      if (instance == null)
      {
         synchronized (RequestHandlerFactory.class)
         {
            if (instance == null)
            {
               instance = new RequestHandlerFactory();
            }
         }
      }
      return instance;
   }

   private RemovableRequestHandler implementation = null;

   private static RequestHandlerFactory instance = null;
}
