/*
 * Stand-in for the manager's client library (the real one is not to be had): a bean of its
 * SOAP interface, with the fields that the observer uses.
 */
package com.ca.unicenter.wsdm.wsdm31mmi;

/**
 * An alert raised by a content rule.
 */
public class AlertInfo implements java.io.Serializable {
    private String operationNameSpace;
    private String operationName;
    private String portAddress;
    private String alertName;
    private TransactionInfo[] transactionInfoArray;
    private String violationMessageShort;
    private String violationMessageLong;
    private String thresholdString;
    private String violationString;
    private int severityLevel;
    private boolean sendWsdmAlert;
    private Integer operationGroupId;

    public String getOperationNameSpace() {
        return operationNameSpace;
    }

    public void setOperationNameSpace(String operationNameSpace) {
        this.operationNameSpace = operationNameSpace;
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

    public String getAlertName() {
        return alertName;
    }

    public void setAlertName(String alertName) {
        this.alertName = alertName;
    }

    public TransactionInfo[] getTransactionInfoArray() {
        return transactionInfoArray;
    }

    public void setTransactionInfoArray(TransactionInfo[] transactionInfoArray) {
        this.transactionInfoArray = transactionInfoArray;
    }

    public String getViolationMessageShort() {
        return violationMessageShort;
    }

    public void setViolationMessageShort(String violationMessageShort) {
        this.violationMessageShort = violationMessageShort;
    }

    public String getViolationMessageLong() {
        return violationMessageLong;
    }

    public void setViolationMessageLong(String violationMessageLong) {
        this.violationMessageLong = violationMessageLong;
    }

    public String getThresholdString() {
        return thresholdString;
    }

    public void setThresholdString(String thresholdString) {
        this.thresholdString = thresholdString;
    }

    public String getViolationString() {
        return violationString;
    }

    public void setViolationString(String violationString) {
        this.violationString = violationString;
    }

    public int getSeverityLevel() {
        return severityLevel;
    }

    public void setSeverityLevel(int severityLevel) {
        this.severityLevel = severityLevel;
    }

    public boolean isSendWsdmAlert() {
        return sendWsdmAlert;
    }

    public void setSendWsdmAlert(boolean sendWsdmAlert) {
        this.sendWsdmAlert = sendWsdmAlert;
    }

    public Integer getOperationGroupId() {
        return operationGroupId;
    }

    public void setOperationGroupId(Integer operationGroupId) {
        this.operationGroupId = operationGroupId;
    }
}
