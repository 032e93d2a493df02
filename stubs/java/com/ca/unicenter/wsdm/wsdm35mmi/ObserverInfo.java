/*
 * Stand-in for the manager's client library (the real one is not to be had): a bean of its
 * SOAP interface, with the fields that the observer uses.
 */
package com.ca.unicenter.wsdm.wsdm35mmi;

/**
 * The observer that sends a call: its address, handler type and version.
 */
public class ObserverInfo implements java.io.Serializable {
    private String ip;
    private int handlerType;
    private String version;

    public ObserverInfo() {
    }

    public ObserverInfo(String ip, int handlerType, String version) {
        this.ip = ip;
        this.handlerType = handlerType;
        this.version = version;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getHandlerType() {
        return handlerType;
    }

    public void setHandlerType(int handlerType) {
        this.handlerType = handlerType;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
