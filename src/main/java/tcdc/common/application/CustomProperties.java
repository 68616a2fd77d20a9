package tcdc.common.application;

import java.util.Properties;

/**
 * The easiest way to understand this. is to realise the following lookup techniques
 * are used in the search.
 *
 * search the properties in this order for each property
 * 1. look up each property on the java command line <code>-D<name>=<value></code> first
 * 2. then load any property file in the classpath
 */
public class CustomProperties extends Properties {
    private static final long serialVersionUID = 1L;

    /**
     * A system property overrides the file only when it is present and non-null. Enumerating keys
     * still yields only the loaded entries.
     */
    public String getProperty(String propertyName) {
        if (System.getProperties().containsKey(propertyName)
                && System.getProperty(propertyName) != null) {
            return System.getProperties().getProperty(propertyName);
        } else {
            return super.getProperty(propertyName);
        }
    }
}
