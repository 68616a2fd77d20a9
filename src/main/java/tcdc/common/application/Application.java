/*
 * Loads one shared set of application properties from the classpath on first use and hands them
 * out through a lazily created singleton. getInstance creates or returns the instance.
 * getProperties reads the file named by a system property, or the default name, into a
 * CustomProperties object, then logs each entry and caches the result. The convenience getters
 * read their keys from that cache. killSingleton and setStaticApplicationInstance replace the
 * shared instance, so the next caller gets a fresh load or a substitute.
 */
package tcdc.common.application;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Logger;

public class Application {
    /**
     * Null until the file is first found and read; once set, this instance never reloads it.
     */
    private Properties properties;
    /**
     * The system property holding the name of the properties file.
     */
    public static final String APPLICATION_PROPERTIES_PROP = "tcdc.application.properties";
    public static final String DEFAULT_APPLICATION_PROPERTIES_NAME = "application.properties";
    public static final String SCRIPT_DIR = "script.dir";
    public static final String PLATFORM_TEST_PROPS_CLASS = "platform.testing.props.class";

    protected Application() {
    }

    public String getPlatformTestingPropertiesClassName() {
        return getProperties().getProperty(PLATFORM_TEST_PROPS_CLASS);
    }

    public String getScriptDir() {
        return getProperties().getProperty(SCRIPT_DIR, "./");
    }

    public synchronized Properties getProperties() {
        if (properties == null) {
            log("Loading application properties from " + getPropertiesFileName() + " for the first time");
            InputStream is = Application.class.getResourceAsStream(getPropertiesFileName());
            // The field is still null at this point, so a later call tries the load again instead
            // of caching the failure.
            if (is == null) {
                throw new RuntimeException("Unable to load properties file " + getPropertiesFileName() //$NON-NLS-1$
                        + " from the classpath, it cannot be found"); //$NON-NLS-1$
            }
            properties = new CustomProperties();
            try {
                properties.load(is);
                log("Loaded properties from input stream OK");
            } catch (IOException ioe) {
                // The partly filled object stays cached, so later calls do not retry the read.
                log("*LOADING DEFAULTS* - Error setting up properties, "
                        + ioe.getMessage() + ". *LOADING DEFAULTS*");
            } finally {
                try {
                    is.close();
                } catch (IOException ioe) {
                    // the properties are read; a failed close loses nothing
                }
            }
            // Runs after the field is set, so the nested getProperties calls inside return the
            // cache rather than reloading.
            printProperties();
        }
        return properties;
    }

    private void printProperties() {
        log("--- Applicaton Properties Start ---");
        for (Enumeration keys = getProperties().keys(); keys.hasMoreElements();) {
            Object key = keys.nextElement();
            log(key.toString() + "=" + getProperties().getProperty(key.toString()));
        }
        log("--- Applicaton Properties End ---");
    }

    /**
     * Returns the name of the application properties file.
     * @return String - filename of the properties file.
     */
    protected String getPropertiesFileName() {
        // The leading slash makes getResourceAsStream resolve from the classpath root; for
        // example, -Dtcdc.application.properties=test.properties gives /test.properties.
        return "/" + System.getProperty(APPLICATION_PROPERTIES_PROP, DEFAULT_APPLICATION_PROPERTIES_NAME);
    }

    private void log(String message) {
        if (log == null) {
            System.err.println(message);
        } else {
            log.info(message);
        }
    }

    public static synchronized Application getInstance() {
        if (instance == null) {
            instance = new Application();
        }
        return instance;
    }

    protected void setStaticApplicationInstance(Application newInstance) {
        instance = newInstance;
    }

    private static final Logger log = Logger.getLogger(Application.class);
    private static Application instance = null;

    /**
     * The next getInstance builds a new instance, which loads the properties file again.
     */
    public static synchronized void killSingleton() {
        instance = null;
    }
}
