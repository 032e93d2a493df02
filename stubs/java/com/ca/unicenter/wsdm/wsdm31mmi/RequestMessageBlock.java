/*
 * Stand-in for the manager's client library (the real one is not to be had): a bean of its
 * SOAP interface, with the fields that the observer uses.
 */
package com.ca.unicenter.wsdm.wsdm31mmi;

/**
 * The observations of one send.
 */
public class RequestMessageBlock implements java.io.Serializable {
    private ServiceRequestInfo[] serviceRequestInfoArray;
    private int count;

    public ServiceRequestInfo[] getServiceRequestInfoArray() {
        return serviceRequestInfoArray;
    }

    public void setServiceRequestInfoArray(ServiceRequestInfo[] serviceRequestInfoArray) {
        this.serviceRequestInfoArray = serviceRequestInfoArray;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
