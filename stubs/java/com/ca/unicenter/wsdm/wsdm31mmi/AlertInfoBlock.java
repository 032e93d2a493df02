/*
 * Stand-in for the manager's client library (the real one is not to be had): a bean of its
 * SOAP interface, with the fields that the observer uses.
 */
package com.ca.unicenter.wsdm.wsdm31mmi;

/**
 * The alerts of one send.
 */
public class AlertInfoBlock implements java.io.Serializable {
    private AlertInfo[] alertInfoArray;
    private String handlerType;
    private String observerLocation;
    private int count;

    public AlertInfo[] getAlertInfoArray() {
        return alertInfoArray;
    }

    public void setAlertInfoArray(AlertInfo[] alertInfoArray) {
        this.alertInfoArray = alertInfoArray;
    }

    public String getHandlerType() {
        return handlerType;
    }

    public void setHandlerType(String handlerType) {
        this.handlerType = handlerType;
    }

    public String getObserverLocation() {
        return observerLocation;
    }

    public void setObserverLocation(String observerLocation) {
        this.observerLocation = observerLocation;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
