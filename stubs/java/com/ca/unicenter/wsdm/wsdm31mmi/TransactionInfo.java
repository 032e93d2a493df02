/*
 * Stand-in for the manager's client library (the real one is not to be had): a bean of its
 * SOAP interface, with the fields that the observer uses.
 */
package com.ca.unicenter.wsdm.wsdm31mmi;

/**
 * The transaction of an observation: ids, time, extracted values and message texts.
 */
public class TransactionInfo implements java.io.Serializable {
    private String userID;
    private String[] general;
    private String requestorLocation;
    private String transactionId;
    private long transactionTime;
    private String request;
    private String response;

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String[] getGeneral() {
        return general;
    }

    public void setGeneral(String[] general) {
        this.general = general;
    }

    public String getRequestorLocation() {
        return requestorLocation;
    }

    public void setRequestorLocation(String requestorLocation) {
        this.requestorLocation = requestorLocation;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public long getTransactionTime() {
        return transactionTime;
    }

    public void setTransactionTime(long transactionTime) {
        this.transactionTime = transactionTime;
    }

    public String getRequest() {
        return request;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
