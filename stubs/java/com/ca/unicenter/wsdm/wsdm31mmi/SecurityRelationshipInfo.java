/*
 * Stand-in for the manager's client library (the real one is not to be had): a bean of its
 * SOAP interface, with the fields that the observer uses.
 */
package com.ca.unicenter.wsdm.wsdm31mmi;

import com.ca.unicenter.wsdm.wsdm35mmi.PrefixTable;

/**
 * An operation known to the manager: its type, state, prefix table and thresholds (-1 for none).
 */
public class SecurityRelationshipInfo implements java.io.Serializable {
    private String operationName;
    private String operationNameSpace;
    private String operationType;
    private PrefixTable prefixTable;
    private boolean isEnabled;
    private long requestSizeThreshold = -1;
    private long responseSizeThreshold = -1;
    private long durationThreshold = -1;

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public String getOperationNameSpace() {
        return operationNameSpace;
    }

    public void setOperationNameSpace(String operationNameSpace) {
        this.operationNameSpace = operationNameSpace;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public PrefixTable getPrefixTable() {
        return prefixTable;
    }

    public void setPrefixTable(PrefixTable prefixTable) {
        this.prefixTable = prefixTable;
    }

    public boolean isIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public long getRequestSizeThreshold() {
        return requestSizeThreshold;
    }

    public void setRequestSizeThreshold(long requestSizeThreshold) {
        this.requestSizeThreshold = requestSizeThreshold;
    }

    public long getResponseSizeThreshold() {
        return responseSizeThreshold;
    }

    public void setResponseSizeThreshold(long responseSizeThreshold) {
        this.responseSizeThreshold = responseSizeThreshold;
    }

    public long getDurationThreshold() {
        return durationThreshold;
    }

    public void setDurationThreshold(long durationThreshold) {
        this.durationThreshold = durationThreshold;
    }
}
