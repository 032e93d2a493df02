package com.ca.wsdm.util;

import com.ca.wsdm.commons.logging.Logger;

import java.util.Date;

/**
 * The observer's named logs. writeToWsdmLogger writes a QA record line, stamped with the time
 * unless the stamp was turned off.
 */
public class WsdmLogger extends Logger {

    private boolean timestampEnabled = true;

    private WsdmLogger(String name) {
        super(name);
    }

    public static WsdmLogger getWsdmLogger(String name) {
        return new WsdmLogger(name);
    }

    public void setTimestampEnabled(boolean timestampEnabled) {
        this.timestampEnabled = timestampEnabled;
    }

    public void writeToWsdmLogger(String record) {
        info(timestampEnabled ? new Date() + " " + record : record);
    }
}
