/*
 * Collects the data for one alert. The constructors copy the operation namespace, name and port
 * from a message context and attach one transaction record. Setters change the message, threshold,
 * violation, severity, group and send flag, and sendAlert copies them into the held AlertInfo
 * before passing it to WsdmHandlerUtil.sendAlert. The no-argument constructor leaves the alert
 * without operation data or transactions until addTransactions is called.
 */
package com.ca.wsdm.monitor;

import com.ca.unicenter.wsdm.wsdm31mmi.AlertInfo;
import com.ca.unicenter.wsdm.wsdm31mmi.ServiceRequestInfo;
import com.ca.unicenter.wsdm.wsdm31mmi.TransactionInfo;
import com.ca.wsdm.commons.logging.Logger;

public class WsdmAlertContext {
  
  private static Logger localRequestLog = new Logger("LOCAL_REQUEST_LOG");
  
  private String violationMessageLong = "";
  private int severityLevel = 1;
  /**
   * Passed to the alert boxed as an Integer by sendAlert; stays -1 unless setOperationGroupId is
   * called.
   */
  private int operationGroupId = -1;
  private boolean sendWsdmAlert = true;
  
  /*
   *  Threshold / violation fields of the alert
   */
  private String threshold = "";
  private String violation = "";
  
  private AlertInfo alert = new AlertInfo();
  private TransactionInfo[] transactions = null;
  
  private boolean isSecurityAlert = false;
  
  public WsdmAlertContext() {
  }
  
  public WsdmAlertContext (WsdmMessageContext context, String longMessage, String violation, String threshold, boolean isSecurityAlert) {
    super();
    this.isSecurityAlert = isSecurityAlert;
    this.alert.setOperationNameSpace(context.getOperationNameSpace());
    this.alert.setOperationName(context.getOperationName());
    this.alert.setPortAddress(context.getPortName());
    this.violationMessageLong = longMessage;
    this.threshold = threshold;
    this.violation = violation;
    addTransactions(context);
  }
  
  /**
   * Message, threshold and violation stay empty strings and the alert is not a security alert
   * until the setters change them.
   */
  public WsdmAlertContext ( WsdmMessageContext context ) {
    super();
    this.alert = new AlertInfo();
    this.alert.setOperationNameSpace(context.getOperationNameSpace());
    this.alert.setOperationName(context.getOperationName());
    this.alert.setPortAddress(context.getPortName());
    addTransactions(context);
  }

  
  /**
   * @return Returns the severityLevel.
   */
  public int getSeverityLevel() {
    return severityLevel;
  }

  /**
   * @param severityLevel The severityLevel to set.
   */
  public void setSeverityLevel(int severityLevel) {
    this.severityLevel = severityLevel;
  }
  
  
  public int getOperationGroupId() {
    return operationGroupId;
  }

  public void setOperationGroupId(int operationGroupId) {
    this.operationGroupId = operationGroupId;
  }

  public boolean getSendWsdmAlert() {
    return sendWsdmAlert;
  }

  public void setSendWsdmAlert(boolean sendWsdmAlert) {
    this.sendWsdmAlert = sendWsdmAlert;
  }
  

  /**
   * Sets the long violation message that is sent with the alert
   * when sendAlert is called.
   */
  public void setViolationMessageLong( String message ) {
    this.violationMessageLong = message;
  }

  public String getViolationMessageLong() {
    return this.violationMessageLong;
  }

  public void setViolation(String violation) {
    this.violation = violation;
  }
  
  public String getThreshold() {
    return this.threshold;
  }
  
  public void setThreshold(String threshold) {
    this.threshold = threshold;
  }

  /**
   * Replaces any earlier transactions with a single entry taken from the request info built for
   * the context, so calling it twice does not add a second entry.
   */
  public void addTransactions(WsdmMessageContext context) {
    ServiceRequestInfo sri = WsdmHandlerUtil.setupRequest(context);
    transactions = new TransactionInfo[1];
    transactions[0] = sri.getTransactionInfo();
    alert.setTransactionInfoArray(transactions);
  }

  public void setIsSecurityAlert(boolean isSecurityAlert) {
    this.isSecurityAlert = isSecurityAlert;
  }

  public boolean getIsSecurityAlert() {
    return isSecurityAlert;
  }

  public void sendAlert() {
    // The prefixed message is written back to the field, so the startsWith check stops a second
    // sendAlert call from adding the prefix again.
    if (getIsSecurityAlert() && ! (violationMessageLong.startsWith("TxMWSDM"))) {
      violationMessageLong = "TxMWSDM" + violationMessageLong;
    }
    alert.setViolationMessageLong(violationMessageLong);
    alert.setThresholdString(threshold);
    alert.setViolationString(violation);
    alert.setSeverityLevel(severityLevel);
    alert.setSendWsdmAlert(sendWsdmAlert);
    // Values are copied only when sending, so setter calls made after sendAlert take effect on the
    // next send.
    alert.setOperationGroupId(new Integer(operationGroupId));

    WsdmHandlerUtil.sendAlert(alert);
  }
}
