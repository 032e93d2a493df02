/*
 * Stand-in for the manager's client library (the real one is not to be had): a bean of its
 * SOAP interface, with the fields that the observer uses.
 */
package com.ca.unicenter.wsdm.wsdm31mmi;

/**
 * One observed request, response or fault.
 */
public class ServiceRequestInfo implements java.io.Serializable {
    private int observationType;
    private String serviceDependencyId;
    private String operationName;
    private String portAddress;
    private String operationNameSpace;
    private long requestSize;
    private long responseSize;
    private long duration;
    private TransactionInfo transactionInfo;
    private FaultInfo faultInfo;

    public int getObservationType() {
        return observationType;
    }

    public void setObservationType(int observationType) {
        this.observationType = observationType;
    }

    public String getServiceDependencyId() {
        return serviceDependencyId;
    }

    public void setServiceDependencyId(String serviceDependencyId) {
        this.serviceDependencyId = serviceDependencyId;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public String getPortAddress() {
        return portAddress;
    }

    public void setPortAddress(String portAddress) {
        this.portAddress = portAddress;
    }

    public String getOperationNameSpace() {
        return operationNameSpace;
    }

    public void setOperationNameSpace(String operationNameSpace) {
        this.operationNameSpace = operationNameSpace;
    }

    public long getRequestSize() {
        return requestSize;
    }

    public void setRequestSize(long requestSize) {
        this.requestSize = requestSize;
    }

    public long getResponseSize() {
        return responseSize;
    }

    public void setResponseSize(long responseSize) {
        this.responseSize = responseSize;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public TransactionInfo getTransactionInfo() {
        return transactionInfo;
    }

    public void setTransactionInfo(TransactionInfo transactionInfo) {
        this.transactionInfo = transactionInfo;
    }

    public FaultInfo getFaultInfo() {
        return faultInfo;
    }

    public void setFaultInfo(FaultInfo faultInfo) {
        this.faultInfo = faultInfo;
    }
}
