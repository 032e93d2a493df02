/*
 * Stand-in for the manager's client library (the real one is not to be had): a bean of its
 * SOAP interface, with the fields that the observer uses.
 */
package com.ca.unicenter.wsdm.wsdm31mmi;

/**
 * The SOAP fault of an observation.
 */
public class FaultInfo implements java.io.Serializable {
    private String faultActor;
    private String faultCode;
    private String faultNode;
    private String faultString;
    private String[] faultDetails;
    private boolean wsdmfault;

    public String getFaultActor() {
        return faultActor;
    }

    public void setFaultActor(String faultActor) {
        this.faultActor = faultActor;
    }

    public String getFaultCode() {
        return faultCode;
    }

    public void setFaultCode(String faultCode) {
        this.faultCode = faultCode;
    }

    public String getFaultNode() {
        return faultNode;
    }

    public void setFaultNode(String faultNode) {
        this.faultNode = faultNode;
    }

    public String getFaultString() {
        return faultString;
    }

    public void setFaultString(String faultString) {
        this.faultString = faultString;
    }

    public String[] getFaultDetails() {
        return faultDetails;
    }

    public void setFaultDetails(String[] faultDetails) {
        this.faultDetails = faultDetails;
    }

    public boolean isWsdmfault() {
        return wsdmfault;
    }

    public void setWsdmfault(boolean wsdmfault) {
        this.wsdmfault = wsdmfault;
    }
}
