/*
 * Stand-in for the mbs framework's class of the same name, which is not part
 * of this project: only the members the DB bundle calls.
 */
package com.zalnoren.util.common;

import java.util.Properties;

import org.osgi.framework.BundleContext;

/**
 * Reads the framework's properties, which fall back to the system properties.
 */
public final class PropertyUtils {

    private PropertyUtils() {
    }

    public static String getProperty(BundleContext bc, String key) {
        return bc.getProperty(key);
    }

    public static boolean getBoolean(BundleContext bc, String key) {
        return "true".equalsIgnoreCase(bc.getProperty(key));
    }

    public static int getInteger(BundleContext bc, String key, int def) {
        String value = bc.getProperty(key);
        if (value != null) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException nfe) {
                // the default is used
            }
        }
        return def;
    }

    /**
     * Returns the properties of the framework the context belongs to.
     */
    public static Properties getProperties(final BundleContext bc) {
        return new Properties() {
            private static final long serialVersionUID = 1L;

            public String getProperty(String key) {
                return bc.getProperty(key);
            }
        };
    }
}
