/*
 * Formats message patterns from the StringResources bundle with one or two arguments, through a
 * single lazily built instance.
 */
package com.ca.wsdm.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Message texts from the StringResources bundle, with {0}, {1} placeholders filled in.
 */
public class StringResourceManager {

    private static StringResourceManager myStringResourceManager = null;

    private final ResourceBundle bundle = ResourceBundle.getBundle("com.ca.wsdm.util.StringResources");

    /**
     * Synchronized so that concurrent first calls build only one instance; the bundle loads when
     * that instance is made.
     */
    public static synchronized StringResourceManager getStringResourceManager() {
        if (myStringResourceManager == null) {
            myStringResourceManager = new StringResourceManager();
        }
        return myStringResourceManager;
    }

    public String getString(String key, Object arg) {
        return MessageFormat.format(bundle.getString(key), new Object[] { arg });
    }

    public String getString(String key, Object arg1, Object arg2) {
        // bundle.getString throws MissingResourceException for an unknown key, and a pattern {0}
        // of {1} with a and b gives a of b.
        return MessageFormat.format(bundle.getString(key), new Object[] { arg1, arg2 });
    }
}
