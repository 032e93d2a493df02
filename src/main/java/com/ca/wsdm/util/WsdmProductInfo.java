package com.ca.wsdm.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The observer's version, written into version.properties by the build.
 */
public class WsdmProductInfo {

    /**
     * Read once: the observer builds a WsdmProductInfo for every send to the manager.
     */
    private static final String version = readVersion();

    private static String readVersion() {
        InputStream in = WsdmProductInfo.class.getResourceAsStream("version.properties");
        if (in != null) {
            try {
                Properties props = new Properties();
                props.load(in);
                in.close();
                return props.getProperty("version", "");
            } catch (IOException e) {
                // the version stays empty
            }
        }
        return "";
    }

    public String getVersion() {
        return version;
    }
}
