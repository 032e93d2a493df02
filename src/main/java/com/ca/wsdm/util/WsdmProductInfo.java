package com.ca.wsdm.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The observer's version, written into version.properties by the build.
 */
public class WsdmProductInfo {

    private String version = "";

    public WsdmProductInfo() {
        InputStream in = WsdmProductInfo.class.getResourceAsStream("version.properties");
        if (in != null) {
            try {
                Properties props = new Properties();
                props.load(in);
                in.close();
                version = props.getProperty("version", "");
            } catch (IOException e) {
                // the version stays empty
            }
        }
    }

    public String getVersion() {
        return version;
    }
}
