package com.ca.wsdm.commons.logging;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Named logger over commons-logging. It writes the local request log ("LOCAL_REQUEST_LOG") and,
 * through WsdmLogger, every other log of the observer.
 */
public class Logger {

    private final Log log;

    public Logger(String name) {
        log = LogFactory.getLog(name);
    }

    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    public void debug(String message) {
        log.debug(message);
    }

    public void info(String message) {
        log.info(message);
    }

    public void warn(String message) {
        log.warn(message);
    }

    public void error(String message) {
        log.error(message);
    }
}
