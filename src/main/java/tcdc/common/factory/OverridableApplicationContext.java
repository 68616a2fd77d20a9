/*
 * Spring classpath XML context whose getBean(String) first looks in a map of override objects
 * keyed by bean name, so a registered object replaces the configured bean for that name until the
 * override is removed. The map is created on first use and can be emptied with looseAllOverrides.
 */
package tcdc.common.factory;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Overridable version of application context. Allows beans to be overridden and the overrides to be reset.
 */
public class OverridableApplicationContext extends ClassPathXmlApplicationContext
{
   public OverridableApplicationContext(String file)
   {
      // This superclass constructor loads the XML file and refreshes the context immediately.
      super(file);
   }

   @Override
   public Object getBean(String name) throws BeansException
   {
      // containsKey is used, so an override registered with a null value returns null instead of
      // falling through to the configured bean.
      if (getOverrides().containsKey(name))
      {
         return getOverrides().get(name);
      }
      // Only this getBean(String) overload consults the overrides; other lookups go straight to
      // the bean factory.
      return super.getBean(name);
   }

   private Map<String, Object> getOverrides()
   {
      if (overrides == null)
      {
         overrides = new HashMap<String, Object>();
      }
      return overrides;
   }

   public void override(String beanName, Object object)
   {
      getOverrides().put(beanName, object);
   }

   public void looseOverride(String beanName)
   {
      getOverrides().remove(beanName);
   }

   public void looseAllOverrides()
   {
      getOverrides().clear();
   }

   private Map<String, Object> overrides;
}
