/*
 * Stand-in for the manager's client library (the real one is not to be had): a bean of its
 * SOAP interface, with the fields that the observer uses.
 */
package com.ca.unicenter.wsdm.wsdm31mmi;

/**
 * A service to register.
 */
public class RegisterServiceBlock implements java.io.Serializable {
    private String serviceName;
    private String targetNameSpace;
    private OperationInfo[] operationInfoArray;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getTargetNameSpace() {
        return targetNameSpace;
    }

    public void setTargetNameSpace(String targetNameSpace) {
        this.targetNameSpace = targetNameSpace;
    }

    public OperationInfo[] getOperationInfoArray() {
        return operationInfoArray;
    }

    public void setOperationInfoArray(OperationInfo[] operationInfoArray) {
        this.operationInfoArray = operationInfoArray;
    }
}
