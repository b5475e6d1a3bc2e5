/*
 * Loads one properties file into a shared static set and answers lookups, letting JVM system
 * properties of the same name take precedence. getInstance lazily builds the singleton, whose
 * constructor runs the load, so lookups work only after the first getInstance call. The file name
 * comes from the system property pl.pelritec.procertum.properties.file, or defaults to
 * proCertumAPI.properties. It is looked up first as a class-path resource and then as a filesystem
 * path. Any load failure is only logged, which leaves an empty set rather than an exception.
 */
package pl.pelritec.procertum.internal;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonProperties {

    private static final Logger logger = LoggerFactory.getLogger(CommonProperties.class);

    private static CommonProperties instance = null;

    /**
     * Static, so every constructed instance, subclasses included, replaces this one shared set,
     * and getProperty on any instance reads whichever set was loaded last.
     */
    private static Properties properties = null;
    
    protected CommonProperties() {
        initProperties();
    }
    
    protected void initProperties() {
       properties = loadProperties(new Properties());
    }

    /**
     * Synchronized so that concurrent first calls create, and load the file for, only one
     * instance.
     */
    public synchronized static CommonProperties getInstance() {
        if (instance == null) {
            instance = new CommonProperties();
        }
        return instance;
    }

    protected Properties loadProperties(Properties defaultProps) {
        ClassLoader classLoaderW = this.getClass().getClassLoader();

        return staticLoadProperties(classLoaderW, defaultProps);
    }
    
    /**
     * The result is never null: when the file is missing or unreadable the error is logged and the
     * returned set holds only the given defaults.
     */
    public static Properties staticLoadProperties(ClassLoader classLoaderW, Properties defaultProps) {
        // initialize properties with the given defaults
        Properties props = new Properties(defaultProps);

        // the file name may be overridden by a system property
        String propertyFileName = "proCertumAPI.properties";
        try {
            // If the override property is unset, run returns null and the default name is restored
            // just below.
            propertyFileName = AccessController.doPrivileged(new SystemPropertyAction("pl.pelritec.procertum.properties.file"));
            if (propertyFileName == null)
                propertyFileName = "proCertumAPI.properties";
        } catch (Exception e) {
            logger.error("", e);
        }

        loadResourceProperties(classLoaderW, props, propertyFileName);
        
        return props;
    }
    
    /**
     * Returns the system property of the given name, or the value from the loaded properties file.
     */
    public String getProperty(String propertyName) {
        try {
            // A system property set on the JVM overrides the file value; a failure reading it is
            // ignored, so the file value is used instead.
            String value = AccessController.doPrivileged(new SystemPropertyAction(propertyName));
            if (null != value) 
                return value;
        } catch (Exception e) {
        }
        
        return properties.getProperty(propertyName);
    }
    
    /**
     * Like {@link #getProperty(String)}, but returns the default value for a missing or blank property.
     */
    public String getProperty(String propertyName, String defaultValue) {
        String value = getProperty(propertyName);
        // Blank counts as missing: a stored value of "   " yields defaultValue, just as an absent
        // one does.
        if (null == value || value.trim().equals(""))
            value = defaultValue;
        
        return value;
    }        

/**
 * When neither a class-path resource nor a file of that name exists, the FileInputStream
 * constructor throws FileNotFoundException, which is logged, and props is left unchanged.
 */
protected static void loadResourceProperties(ClassLoader classLoaderW, Properties props, String propFileName) {
    InputStream in = null;
    try {
        in = classLoaderW.getResourceAsStream(propFileName);
        if(in == null) 
        	in = new FileInputStream(propFileName);
        
        if(in != null) {
        	props.load(in);
        	in.close();
        }
    } catch (IOException e) {
        logger.error("", e);
    } finally {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                logger.error("", e);
            }
        }
    }
}

    /**
     * Wraps System.getProperty so that callers can run the lookup through
     * AccessController.doPrivileged.
     */
    private static class SystemPropertyAction implements PrivilegedAction<String> {

        private String propertyName;

        public SystemPropertyAction(String propertyName) {
            this.propertyName = propertyName;
        }

        @Override
        public String run() {
            return System.getProperty(propertyName);
        }
    }
}
