/*
 * Singleton facade that passes message traffic from message handlers to the observer machinery in
 * HandlerImpl. The first call to getWsdmHandlerUtil builds the one instance, which sets up the
 * connector factory and HandlerImpl and caches the content and alert channels; later calls ignore
 * their arguments. Contexts of open messages live in a shared ContextHolder that is created lazily
 * and run on a timer. The spool methods turn a context into a ServiceRequestInfo through
 * setupRequest, give it to HandlerImpl and then drop the context; most entry points return at once
 * while the observer status is DISABLED.
 */
package com.ca.wsdm.monitor;

import com.ca.unicenter.wsdm.wsdm31mmi.AlertInfo;
import com.ca.unicenter.wsdm.wsdm31mmi.OperationInfo;
import com.ca.unicenter.wsdm.wsdm31mmi.RegisterServiceBlock;
import com.ca.unicenter.wsdm.wsdm31mmi.SecurityRelationshipInfo;
import com.ca.unicenter.wsdm.wsdm31mmi.ServiceRequestInfo;
import com.ca.unicenter.wsdm.wsdm31mmi.TransactionInfo;
import com.ca.unicenter.wsdm.wsdm35mmi.ObserverInfo;
import com.ca.wsdm.monitor.connector.ExtWsdmInvocationHandler;
import com.ca.wsdm.observer.Channel;
import com.ca.wsdm.util.WsdmLogger;
import com.ca.wsdm.util.WsdmProductInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;

public class WsdmHandlerUtil  {
  // manager types
  public static final int MANAGER = 0;
  public static final int EXT_MANAGER = 1;
  // Observer status codes
  public static final int DISABLED = 0;
  public static final int ENABLED = 1;
  // Relationship exists status
  public static final int RELATIONSHIP_NOT_FOUND = 2;
  /**
   * String forms of the relationship status codes; the first matches RELATIONSHIP_NOT_FOUND's
   * value of 2.
   */
  private static final String RELATIONSHIP_NOT_FOUND_STRING = "2";
  private static final String MULTIPLE_RELATIONSHIP_STRING = "3";

  private static WsdmLogger log = WsdmLogger.getWsdmLogger("WsdmHandlerLog");
  // handlerImpl is used to talk to the Observer
  private static HandlerImpl handlerImpl;
  /**
   * Static, so the value set by the constructor or by setHandlerType is the one getHandlerType
   * returns to every caller.
   */
  private static int handlerType;
  // wsdmProductInfo contains version information
  private static WsdmProductInfo productInfo;
  /**
   * The single instance, assigned only inside the synchronized getWsdmHandlerUtil.
   */
  private static WsdmHandlerUtil myWsdmHandlerUtil = null;
  // Holds the WsdmMessageContext of messages that have not yet been
  // responded to.
  private static ContextHolder contextHolder = null;
  // Supported operation types
  private static final String OPER_TYPE_NOTIFICATION = "NOTIFICATION";
  public static final String OPER_TYPE_ONE_WAY = "ONE_WAY";
  public static final String OPER_TYPE_REQUEST_RESPONSE = "REQUEST_RESPONSE";
  private static final String OPER_TYPE_SOLICIT_RESPONSE = "SOLICIT_RESPONSE";
  /**
   * Per-instance, while alertsChannel is static so the static sendAlert can reach it; both stay
   * null if the constructor gets no HandlerImpl.
   */
  private Channel contentMonitorChannel;
  private static Channel alertsChannel;
  // Server or client observation type
  private static final String OBSERVATION_TYPE = "observationType";
  public static final int SERVER_OBSERVATION_TYPE = 1;
  public static final int CLIENT_OBSERVATION_TYPE = 2;

  /**
   * Constructor.
   * Create the WsdmHandlerUtil instance and get the handlerImpl.
   * @param properties
   * @throws ManagerEndpointNotDefinedException 
   */

  protected WsdmHandlerUtil(ObserverProperties properties, int handlerType) throws ManagerEndpointNotDefinedException {
    // Replaced each time an instance is built, though the singleton getter builds only one.
    productInfo = new WsdmProductInfo();
    this.handlerType = handlerType; 
   
    // create instance of the ManagerConnectorFactory
    ManagerConnectorFactory.getManagerConnectorFactory(properties);

    // create instance of the HandlerImpl
    handlerImpl = HandlerImpl.getHandlerImpl(properties, handlerType);

    // With no HandlerImpl, the config pool never receives the properties and both channels stay
    // null.
    if (handlerImpl != null) {
      handlerImpl.getObserverConfigPool().setObserverProperties(properties);
      this.contentMonitorChannel = handlerImpl.getContentMonitorChannel();
      this.alertsChannel = handlerImpl.getAlertsChannel();
    }
  }

  /**
   * Method getWsdmHandlerUtil.
   * @param properties
   * @return WsdmHandlerUtil
   * @throws ManagerEndpointNotDefinedException 
   */
  public static synchronized WsdmHandlerUtil getWsdmHandlerUtil(ObserverProperties properties, int handlerType) 
                                                                       throws ManagerEndpointNotDefinedException {
    // The synchronized method makes check-and-create atomic; properties and handlerType passed on
    // any later call are ignored.
    if (myWsdmHandlerUtil == null) {
      myWsdmHandlerUtil = new WsdmHandlerUtil(properties, handlerType);
    }
    return myWsdmHandlerUtil;
  }

  /**
   * Method initializeObserver.
   *
   */
  protected static void initializeObserver() {
  }

  /**
   * Method storeHandlerContext.
   * @param context
   */
  public void storeHandlerContext(WsdmMessageContext context) {
    if (context != null) {
      // Locking on the class lets only one caller create the holder and its Timer, even when first
      // calls overlap. The holder is then run every ContextHolder.FREQUENCY milliseconds, starting
      // after one period.
      synchronized (WsdmHandlerUtil.class) {
        if (contextHolder == null) {
          contextHolder = new ContextHolder();
          Timer timer = new Timer();
          timer.scheduleAtFixedRate(contextHolder, ContextHolder.FREQUENCY, ContextHolder.FREQUENCY);
        }
      }
      contextHolder.storeHandlerContext(context);
    } else {
      log.error("storeHandlerContext(): context is null");
    }
  }

  /**
   * Method getHandlerContext.
   * @param userId
   * @return WsdmMessageContext
   */
  public WsdmMessageContext getHandlerContext(String userId) {
    // Null before any context has been stored; a null or empty userId also gives null, without
    // logging.
    if (contextHolder == null) {
      return null;
    }
    WsdmMessageContext context = null;
    if (userId != null && userId.length() > 0) {
      context = contextHolder.getHandlerContext(userId);
      if (context == null) {
        log.error("getHandlerContext(): cant get context, uid " + userId + " not found");
      }
    }
    return context;
  }

  /**
   * Returns the operation type of the matching relationship, or
   * REQUEST_RESPONSE if none is set.
   * 
   * @param operationName
   * @param operationNameSpace
   * @return String
   */
  public String getOperationType(String operationName, 
                                 String operationNameSpace) {
    log.debug("WsdmHandlerUtil.getOperationType()");
    SecurityRelationshipInfo relInfo = handlerImpl.getRelationship(operationName, operationNameSpace);
    // A missing relationship, or a null or empty operation type, falls back to REQUEST_RESPONSE.
    if (relInfo != null && 
        relInfo.getOperationType() != null &&
        !relInfo.getOperationType().equals("")) { 
      return relInfo.getOperationType();
    } else {
      return OPER_TYPE_REQUEST_RESPONSE;
    }
  }

  /**
   * spoolNonSOAPRequest
   * @param wsdmMsgCtx, analyzeRequest
   */
  public void spoolNonSOAPRequest(WsdmMessageContext wsdmMsgCtx, boolean analyzeRequest) {
    if (isObserverDown()) {
     return; 
    }
    // When analyzeRequest is true, the content goes to the monitor with its response cleared (type
    // 1) before the message is spooled.
    if (analyzeRequest) {
      analyzeContent(wsdmMsgCtx, 1);
    } 
    spoolNonSOAPRequest(wsdmMsgCtx);
  }  

  /**
   * spoolNonSOAPRequest
   * @param wsdmMsgCtx
   */
  public void spoolNonSOAPRequest(WsdmMessageContext wsdmMsgCtx) {
    if (isObserverDown()) {
     return; 
    }
    // The end time is stamped here so that setupRequest can work out a non-zero duration.
    wsdmMsgCtx.setEndTime(System.currentTimeMillis());
    ServiceRequestInfo serviceRequestInfo = setupRequest(wsdmMsgCtx);
    HandlerImpl.addNonSOAPMessage(serviceRequestInfo);
    // Removed after spooling so the holder stops tracking a finished message.
    removeContext(wsdmMsgCtx);
  }    

  /**
   * sendAlert
   * @param alertInfoObject
   */
  protected static void sendAlert(AlertInfo alertInfoObject) {
    if (isObserverDown()) {
       return; 
    }
    // Uses the static channel cached by the constructor.
    alertsChannel.send(alertInfoObject);
  }

  /**
   * analyzeContent sends the content of a message on the
   *                content monitor channel
   * @param message WsdmMessageContext
   * @param messageType int (1 drops the response, 2 drops the request)
   */
  public void analyzeContent(WsdmMessageContext message, int messageType) {
    if (isObserverDown()) {
      return;
    }
    // setupRequest builds new objects, so the nulling below changes only what is sent on the
    // channel, not the context.
    ServiceRequestInfo wsdmPackage = setupRequest(message);
    TransactionInfo transactionInfo = wsdmPackage.getTransactionInfo();
    if (transactionInfo != null) {
      // 1 clears the response and 2 clears the request; any other value, such as the 3 from
      // spoolNonSOAPResponse, sends both.
      if (messageType == 1) {
        transactionInfo.setResponse(null);
      } else if (messageType == 2) {
        transactionInfo.setRequest(null);
      }
    }
    contentMonitorChannel.send(wsdmPackage);
  }

  /**
   * getObserverIp
   * @return String
   */
  protected static String getObserverIp() {
    InetAddress inetAddress = null;
    String ip = "";
    try {
      // Falls back to an empty string when the local host cannot be resolved.
      inetAddress = InetAddress.getLocalHost();
      ip = inetAddress.getHostAddress();
    } catch (UnknownHostException e) {
      ip = "";
    }
    return ip;
  }

  /**
   * setupRequest builds a ServiceRequestInfo with its TransactionInfo
   *              from the given message context.
   * @param message
   * @return ServiceRequestInfo
   */
  public static ServiceRequestInfo setupRequest(WsdmMessageContext message) {
    ServiceRequestInfo serviceRequest = new ServiceRequestInfo();
    TransactionInfo transaction = new TransactionInfo();
    transaction.setUserID(message.getUserID());
    transaction.setGeneral(message.getGeneral());
    serviceRequest.setObservationType(message.getObservationType());
    if (message.getServiceDependencyId() == null || 
        message.getServiceDependencyId().length() == 0) {
      // With no dependency id, the current thread's hashCode is used, so messages handled on the
      // same thread get the same id.
      serviceRequest.setServiceDependencyId(Integer.toString(Thread.currentThread().hashCode()));
    } else {
      serviceRequest.setServiceDependencyId(message.getServiceDependencyId());
    }
    serviceRequest.setOperationName(message.getOperationName());
    serviceRequest.setPortAddress(message.getPortName());
    transaction.setRequestorLocation(message.getRequestorLocation());
    serviceRequest.setOperationNameSpace(message.getOperationNameSpace());
    transaction.setTransactionId(message.getTransactionId());
    // The transaction time is the message's begin time.
    transaction.setTransactionTime(message.getBeginTime());
    transaction.setResponse(message.getResponseMessage());
    transaction.setRequest(message.getRequestMessage());
    serviceRequest.setResponseSize(message.getResponseSize());
    serviceRequest.setRequestSize(message.getRequestSize());
    // Duration stays 0 when either timestamp is unset (0).
    serviceRequest.setDuration(0L);
    serviceRequest.setTransactionInfo(transaction);
    long eTime = message.getEndTime();
    long bTime = message.getBeginTime();
    // make sure fractional durations come out as 1
    if (((eTime != 0L) && (bTime != 0L))) {
      long duration = eTime - message.getBeginTime();
      if (duration <= 0L) {
        duration = 1L; 
      }
      serviceRequest.setDuration(duration);
    }
    return serviceRequest;
  }

  /**
   * getObserverProperties
   * @param int observationType 
   * @return ObserverProperties
   */
  public ObserverProperties getObserverProperties(int observationType) {
    // The config pool is keyed by the decimal string of the type, so SERVER_OBSERVATION_TYPE 1
    // looks up "1".
    String observationTypeStr =  Integer.toString(observationType);
    ObserverProperties observerProperties = null;
    // Reads the current HandlerImpl through the static getter, not the field cached by the
    // constructor; null when there is none.
    HandlerImpl curHandlerImpl = HandlerImpl.getHandlerImpl();
    if (curHandlerImpl != null) {
      observerProperties 
        = curHandlerImpl.getObserverConfigPool().getObserverProperties(observationTypeStr);
    }
    return observerProperties;
  }    

  /**
   * getObserverProperties
   * @param String observationType 
   * @return ObserverProperties
   */
  public ObserverProperties getObserverProperties(String observationType) { 
    int type = 0;
    try {
       // A non-numeric string gives null; "2" ends up as the lookup key "2".
       type = Integer.parseInt(observationType);
    } catch (NumberFormatException e) {
      return null;
    }
    return getObserverProperties(type);
  }

  /**
   * getLog
   * @return WsdmLogger
   */
  public static WsdmLogger getLog() {
      // log is set when the class loads; the fallback fetches the logger of the same name.
      if (log != null) {
        return log;
      } else {
        return  WsdmLogger.getWsdmLogger("WsdmHandlerLog");
      }
  }

  /**
   * removeContext
   * @param WsdmMessageContext
   */
  protected void removeContext(WsdmMessageContext message) {
    // Does nothing when no context has ever been stored.
    if (contextHolder != null) {
      contextHolder.removeHandlerContext(message);
    }
  }

  /**
   * Method getContexts.
   */
  protected Hashtable getContexts() {
    // Null until the first storeHandlerContext call creates the holder.
    if (contextHolder == null) {
      return null;
    }
    return contextHolder.getContexts();
  }

  /**
   * get the observer type 
   * @return int 
   */
  protected static int  getHandlerType() {
    return handlerType;
  }
  
  /** 
  * set the observer type 
  */
  protected void setHandlerType(int handlerType) {
    this.handlerType = handlerType;
  }

  /**
   * registerService
   * @param String serviceRealization
   * @param String portType
   * @param OperationInfo[] opInfoArray
   */
  public void registerService(String serviceRealization, String portType, OperationInfo[] opInfoArray) {
    if (isObserverDown()) {
     return; 
    }
    ExtWsdmInvocationHandler extWsdmInvocationHandler = HandlerImpl.getPullConnection();
    // With no pull connection, the registration is only logged and dropped.
    if (extWsdmInvocationHandler == null) {
      log.error("ContentAnalyzer():remote server not created");
    } else {
      RegisterServiceBlock registerServiceBlock = new RegisterServiceBlock();
      registerServiceBlock.setServiceName(serviceRealization);
      registerServiceBlock.setTargetNameSpace(portType);
      registerServiceBlock.setOperationInfoArray(opInfoArray);
      // HandlerImpl gives the handler type as a string; parseInt throws NumberFormatException, not
      // caught here, if it is not numeric.
      extWsdmInvocationHandler.registerService(registerServiceBlock,
    		  new ObserverInfo( HandlerImpl.getObserverIp(), Integer.parseInt(HandlerImpl.getHandlerType()),
    				            new WsdmProductInfo().getVersion()), null);
    }
  }

  /**
   * spoolNonSOAPResponse
   * @param wsdmMsgCtx
   */
  public void spoolNonSOAPResponse(WsdmMessageContext wsdmMsgCtx) {
    if (isObserverDown()) {
      return; 
    }
    // Response path: spool with the end time set, send the full content (type 3, neither side
    // cleared), then drop the context.
    wsdmMsgCtx.setEndTime(System.currentTimeMillis());
    ServiceRequestInfo serviceRequestInfo = setupRequest(wsdmMsgCtx);
    HandlerImpl.addNonSOAPMessage(serviceRequestInfo);
    analyzeContent(wsdmMsgCtx, 3);
    removeContext(wsdmMsgCtx);
  }

  /**
   * registerWSDL
   * @param portTypeAddress
   */
  public void registerWSDL(String portTypeAddress) {
    if (isObserverDown()) {
      return; 
    }
    ExtWsdmInvocationHandler extWsdmInvocationHandler = HandlerImpl.getPullConnection();
    if (extWsdmInvocationHandler == null) {
      log.error("WsdmHandlerUtil():remote server not created");
    } else {
    	extWsdmInvocationHandler.registerWSDL(portTypeAddress, 
    			new ObserverInfo(HandlerImpl.getObserverIp(), Integer.parseInt(HandlerImpl.getHandlerType()),
    	        new WsdmProductInfo().getVersion()), null);
    }
  }

  /**
   * registerWSDL
   * @param wsdmMsgCtx
   */
  public void registerWSDL(WsdmMessageContext wsdmMsgCtx) {
    if (isObserverDown()) {
     return; 
    }
    String portTypeAddress = wsdmMsgCtx.getPortName();
    // A single space counts as a missing port, the same as null or empty.
    if (portTypeAddress == null || portTypeAddress.equals("") || 
        portTypeAddress.equals(" ")) {
      log.error("WsdmHandlerUtil.registerWSDL(): portNotFound");
      return;
    }
    ExtWsdmInvocationHandler extWsdmInvocationHandler = HandlerImpl.getPullConnection();
    if (extWsdmInvocationHandler == null) {
      log.error("WsdmHandlerUtil.registerWSDL()():remote server not created");
    } else {
      extWsdmInvocationHandler.registerWSDL(portTypeAddress, new ObserverInfo( HandlerImpl.getObserverIp(), 
                                            Integer.parseInt(HandlerImpl.getHandlerType()), 
                                            new WsdmProductInfo().getVersion()), null);
    }
  }

  /**
   * Checks the message's request size, response size and duration
   * against the thresholds of the matching relationship.
   * 
   * @param wsdmMsgCtx
   * @return boolean
   */
  protected boolean thresholdExceeded(WsdmMessageContext wsdmMsgCtx) {
    String operationName = wsdmMsgCtx.getOperationName();
    String operationNameSpace = wsdmMsgCtx.getOperationNameSpace();
    if (operationName == null || operationNameSpace == null) {
      log.error("WsdmHandlerUtil(): operationName or operationNameSpace is null");
      return false;
    }
    SecurityRelationshipInfo secRelInfo = HandlerImpl.getRelationship(operationName, operationNameSpace);
    if (secRelInfo == null) { 
      return false;
    }
    // -1 means no threshold is set for that measure.
    long reqThreshold = -1;
    long resThreshold = -1;
    long durationThreshold = -1;
    if (secRelInfo.getRequestSizeThreshold() != -1) {
      reqThreshold = secRelInfo.getRequestSizeThreshold();
    }
    if (secRelInfo.getResponseSizeThreshold() != -1) {
      resThreshold = secRelInfo.getResponseSizeThreshold();
    }
    if (secRelInfo.getDurationThreshold() != -1) {
      durationThreshold = secRelInfo.getDurationThreshold();
    }
    // Comparisons are inclusive and run in order: request size, response size, then duration.
    // Example: with a threshold of 500, a request size of 500 returns true at once.
    if (reqThreshold != -1 && wsdmMsgCtx.getRequestSize() >= reqThreshold) {
      return true;
    }
    if (resThreshold != -1 && wsdmMsgCtx.getResponseSize() >= resThreshold) {
      return true;
    }
    // Not clamped as in setupRequest; with no end time set the difference is negative, so the
    // duration test fails for any threshold of zero or more.
    long duration = wsdmMsgCtx.getEndTime() - wsdmMsgCtx.getBeginTime(); 
    if (durationThreshold != -1 && 
        duration >= durationThreshold) {
      return true;
    }
    return false;
  }

  /**
   * Disables the observer and stops the current handlerImpl.
   *
   */
  public static void stop() {
    log.debug("WsdmHandlerUtil(): stop");
    HandlerImpl curHandlerImpl = HandlerImpl.getHandlerImpl();
    if (curHandlerImpl != null) {
      // Status is set to DISABLED before stopping, so entry points that check isObserverDown
      // return early; with no HandlerImpl the status is left as it is.
      HandlerImpl.setObserverStatus(DISABLED);
      curHandlerImpl.stop();
      log.debug("WsdmHandlerUtil(): stopped: " + HandlerImpl.getObserverStatus());
    }
  }

  /**
   * Tells whether the observer is disabled.
   * 
   * @return boolean
   */
  public static boolean isObserverDown() {
    // Only DISABLED counts as down; any other status, such as ENABLED, counts as up.
    if (HandlerImpl.getObserverStatus() == DISABLED) {
      return true;
    }
    return false;
  }
 
  /**
   * getObservationType
   *
   * @param message
   * @return "client" or "server"
   */
  public static String getObservationType(Map message) {
    String observationType = "server";
    // Only the exact value "client" gives "client"; a missing key, null, empty string or anything
    // else, such as "CLIENT", gives "server". A value that is not a String would fail the cast.
    if (message.containsKey(OBSERVATION_TYPE)) {
      String observationTypeTemp = (String)message.get(OBSERVATION_TYPE);
      if (observationTypeTemp == null || observationTypeTemp.equals("")) {
        // assign default
        observationType = "server";
      } else if (observationTypeTemp != null && observationTypeTemp.equals("client")) {
        observationType = "client";
      } else {
        observationType = "server";
      }
    } else {
      // assign default 
      observationType = "server";
    } 
    return observationType;
  }
  
}
