/*
 * Stand-in for the manager's client library (the real one is not to be had): a bean of its
 * SOAP interface, with the fields that the observer uses.
 */
package com.ca.unicenter.wsdm.wsdm31mmi;

/**
 * A content rule: XPath, action (1 alert, 2 log, 3 user id, 4-6 general 1-3), analysisType (1 request, 2 response, 3 both), severity 1-3.
 */
public class RuleInfo implements java.io.Serializable {
    private String operationName;
    private String operationNameSpace;
    private String rule;
    private int action;
    private int analysisType;
    private int severityLevel;
    private String alertName;
    private int operationGroupId;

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

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public int getAnalysisType() {
        return analysisType;
    }

    public void setAnalysisType(int analysisType) {
        this.analysisType = analysisType;
    }

    public int getSeverityLevel() {
        return severityLevel;
    }

    public void setSeverityLevel(int severityLevel) {
        this.severityLevel = severityLevel;
    }

    public String getAlertName() {
        return alertName;
    }

    public void setAlertName(String alertName) {
        this.alertName = alertName;
    }

    public int getOperationGroupId() {
        return operationGroupId;
    }

    public void setOperationGroupId(int operationGroupId) {
        this.operationGroupId = operationGroupId;
    }
}
