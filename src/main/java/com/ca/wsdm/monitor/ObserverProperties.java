/*
 * Holds the observer's settings as text, each preset to a default, and converts them to booleans
 * or ints each time a getter runs. Settings come from one of three constructors: an endpoint
 * alone, ten raw strings in order, or a configuration map. The map constructor normalises each key
 * that is present and leaves the default for each key that is absent. A non-numeric value is
 * accepted when stored and only fails when its int getter parses it. The block-unknown getter also
 * checks the handler's observer status, so its answer can change without any setter being called.
 */
package com.ca.wsdm.monitor;

import java.util.Map;

/**
 * This class manages all the properties of the SOAP handler
 */
public class ObserverProperties {
  // These are the handler properties names
  public static final String CONFIG_MANAGER_SOAP_ENDPOINT = "managerSoapEndpoint";
  public static final String CONFIG_BLOCK_UNKNOWN = "blockUnknown";
  public static final String CONFIG_AUTO_DISCOVER = "autoDiscover";
  public static final String CONFIG_QUEUE_SIZE_MIN = "queueSizeMin";
  public static final String CONFIG_QUEUE_SIZE_MAX = "queueSizeMax";
  private static final String CONFIG_HEARTBEAT_PING_SECONDS = "heartbeatPingSeconds";
  public static final String CONFIG_RELINFO_PING_SECONDS = "relInfoPingSeconds";
  public static final String CONFIG_LOG_SOAP = "logSoap";
  public static final String CONFIG_WAIT_PERIOD = "waitPeriod";
  public static final String CONFIG_CHECK_RELATIONSHIP = "checkRelationship";
  public static final String CONFIG_SEND_SOAP = "sendSoap";
  public static final String CONFIG_STANDALONE_MODE = "standaloneMode";
  public static final String CONFIG_OBSERVATION_TYPE = "observationType";
  
  // This is the real Manager side SOAP endpoint
  private String extManagerSoapEndpoint;

  /**
   * Defaults, kept when a setting is never supplied; numeric ones must stay parseable by
   * Integer.parseInt, and boolean ones are the text the getters pass to Boolean.valueOf.
   */
  private String checkRelationship = "true";
  private String sendSOAP = "true";
  private String blockUnknown = "false";
  private String logSoap = "false";
  private String waitPeriod = "5";
  private String queueSizeMin = "1";
  private String queueSizeMax = "0";
  private String heartbeatPingFreq = "60"; //seconds
  private String relationshipPingFreq = "60"; //seconds
  private String autodiscover = "true";
  private String standaloneMode = "false";
  private String observationType = Integer.toString(WsdmHandlerUtil.SERVER_OBSERVATION_TYPE);

  public ObserverProperties(String extManagerSoapEndpoint) {
    this.extManagerSoapEndpoint = extManagerSoapEndpoint;
  }

  /**
   * Stores each argument as given, without the yes/no translation the map constructor applies, so
   * a flag here reads as true only if it is "true" in any case; passing "yes" for blockUnknown
   * makes getBlockUnknown return false. checkRelationship, sendSOAP and observationType keep their
   * defaults.
   */
  public ObserverProperties(String extManagerSoapEndpoint, String blockUnknown,
      String logSoap, String waitPeriod, String queueSizeMin,
      String queueSizeMax, String heartbeatPingFreq, String relationshipPingFreq,
      String autodiscover, String standaloneMode) {
    this.extManagerSoapEndpoint = extManagerSoapEndpoint;
    this.blockUnknown = blockUnknown;
    this.logSoap = logSoap;
    this.waitPeriod = waitPeriod;
    this.queueSizeMin = queueSizeMin;
    this.queueSizeMax = queueSizeMax;
    this.heartbeatPingFreq = heartbeatPingFreq;
    this.relationshipPingFreq = relationshipPingFreq;
    this.autodiscover = autodiscover;
    this.standaloneMode = standaloneMode;
  }

  /**
   * A key mapped to null or to an empty string resets that setting to its default. Each value is
   * cast to String, so a value of another type throws ClassCastException.
   */
  public ObserverProperties(Map map) {
    String val = "";
    observationType = Integer.toString(WsdmHandlerUtil.SERVER_OBSERVATION_TYPE);
    // Only the client type string or "3" are kept as given; null, empty or any other text, for
    // example "7", becomes the server type.
    if (map.containsKey(CONFIG_OBSERVATION_TYPE)) {
      observationType = (String) map.get(CONFIG_OBSERVATION_TYPE);
      if ( observationType == null || observationType.equals("")){
        observationType = Integer.toString(WsdmHandlerUtil.SERVER_OBSERVATION_TYPE);
      }else if ( observationType != null && observationType.equals(Integer.toString(WsdmHandlerUtil.CLIENT_OBSERVATION_TYPE))){
        observationType = Integer.toString(WsdmHandlerUtil.CLIENT_OBSERVATION_TYPE);  
      }else if ( observationType != null && observationType.equals(Integer.toString(3))){
        observationType = Integer.toString(3);
      }else{
        observationType = Integer.toString(WsdmHandlerUtil.SERVER_OBSERVATION_TYPE);
      }
    }
    
    // Only "yes" in any case enables blocking; "true" or any other text disables it.
    if (map.containsKey(CONFIG_BLOCK_UNKNOWN)) {
      val = (String) map.get(CONFIG_BLOCK_UNKNOWN);
      if (val == null || val.equals("")) {
        blockUnknown = "false";
      } else {
        if (val.equalsIgnoreCase("yes"))
          blockUnknown = "true";
        else
          blockUnknown = "false";
      } //endif
    } //endif

    // Here the test is reversed: only "no" turns auto-discovery off, and any other non-empty text,
    // such as "false", leaves it on.
    if (map.containsKey(CONFIG_AUTO_DISCOVER)) {
      val = (String) map.get(CONFIG_AUTO_DISCOVER);
      if (val == null || val.equals("")) {
        autodiscover = "true";
      } else {
        if (val.equalsIgnoreCase("no"))
          autodiscover = "false";
        else
          autodiscover = "true";
      } //endif
    } //endif

    if (map.containsKey(CONFIG_LOG_SOAP)) {
      val = (String) map.get(CONFIG_LOG_SOAP);
      if (val == null || val.equals("")) {
        logSoap = "false";
      } else {
        if (val.equalsIgnoreCase("yes"))
          logSoap = "true";
        else
          logSoap = "false";
      } //endif
    } //endif


    // A present but empty value falls back to a built-in local endpoint, while an absent key
    // leaves the field null, because this constructor never assigns it beforehand.
    if (map.containsKey(CONFIG_MANAGER_SOAP_ENDPOINT)) {
      val = (String) map.get(CONFIG_MANAGER_SOAP_ENDPOINT);
      if (val == null || val.equals("")) {
        // Use default value (local)
        extManagerSoapEndpoint = "http://localhost:8282/wsdm31mmi/services/WSDM31MMI";
      } else {
        extManagerSoapEndpoint = val;
      } //endif
    } //endif



    // Numeric values are copied without checks; "ten" is accepted here and later throws
    // NumberFormatException from the matching int getter.
    if (map.containsKey(CONFIG_QUEUE_SIZE_MAX)) {
      val = (String) map.get(CONFIG_QUEUE_SIZE_MAX);
      if (val == null || val.equals("")) {
        queueSizeMax = "0";
      } else {
        queueSizeMax = val;
      } //endif
    } //endif

    if (map.containsKey(CONFIG_QUEUE_SIZE_MIN)) {
      val = (String) map.get(CONFIG_QUEUE_SIZE_MIN);
      if (val == null || val.equals("")) {
        queueSizeMin = "1";
      } else {
        queueSizeMin = val;
      } //endif
    } //endif

    if (map.containsKey(CONFIG_HEARTBEAT_PING_SECONDS)) { // The Heartbeat interval in sec
      val = (String) map.get(CONFIG_HEARTBEAT_PING_SECONDS);
      if (val == null || val.equals("")) {
        heartbeatPingFreq = "60";
      } else {
        heartbeatPingFreq = val;
      } //endif
    } //endif

    if (map.containsKey(CONFIG_RELINFO_PING_SECONDS)) { // The ManagedRelationship info interval in sec
      val = (String) map.get(CONFIG_RELINFO_PING_SECONDS);
      if (val == null || val.equals("")) {
        relationshipPingFreq = "60";
      } else {
        relationshipPingFreq = val;
      } //endif
    } //endif

    if (map.containsKey(CONFIG_WAIT_PERIOD)) {
      val = (String) map.get(CONFIG_WAIT_PERIOD);
      if (val == null || val.equals("")) {
        waitPeriod = "5";
      } else {
        waitPeriod = val;
      } //endif
    } //endif

    // An empty value keeps true; otherwise only "yes" means true and any other text, "true"
    // included, sets false. The sendSoap and standaloneMode blocks below follow the same yes-only
    // rule.
    if (map.containsKey(CONFIG_CHECK_RELATIONSHIP)) { // Should Manager be getting the relationship info
      val = (String) map.get(CONFIG_CHECK_RELATIONSHIP);
      if (val == null || val.equals("")) {
        checkRelationship = "true";
      } else {
        if(val.equalsIgnoreCase("yes"))
          checkRelationship = "true";
        else
          checkRelationship = "false";
      } //endif
    } //endif
    
    if (map.containsKey(CONFIG_SEND_SOAP)) { // Should SOAP events be sent to Manager
      val = (String) map.get(CONFIG_SEND_SOAP);
      if (val == null || val.equals("")) {
        sendSOAP = "true";
      } else {
        if(val.equalsIgnoreCase("yes"))
          sendSOAP = "true";
        else
          sendSOAP = "false";
      } //endif
    } //endif
    
    if (map.containsKey(CONFIG_STANDALONE_MODE)) { // Run the Observer in standalone mode
      val = (String) map.get(CONFIG_STANDALONE_MODE);
      if (val == null || val.equals("")) {
        standaloneMode = "false";
      } else {
        if(val.equalsIgnoreCase("yes"))
          standaloneMode = "true";
        else
          standaloneMode = "false";
      } //endif
    } //endif
  }


  /**
   * Not checked; passing null makes getManagerSoapEndpoint return null.
   */
  public void setManagerSoapEndpoint(String s) {
    extManagerSoapEndpoint = s;
  }

  public String getManagerSoapEndpoint() {
    return extManagerSoapEndpoint;
  }
  
  public boolean getBlockUnknown() {
    // Unknown requests are never blocked while the observer is disabled
    if ( HandlerImpl.getObserverStatus() == HandlerImpl.DISABLED ){
      return false;
    }
    // Boolean.valueOf is true only for "true" ignoring case, which is the text the map constructor
    // stores for an enabled flag.
    return Boolean.valueOf(blockUnknown).booleanValue();
  }

  public boolean getMessageLogging() {
    return Boolean.valueOf(logSoap).booleanValue();
  }

  public int getWaitPeriod() {
    // Parsed on every call, so a stored non-integer throws NumberFormatException here rather than
    // at construction; the other int getters behave the same way.
    return Integer.parseInt(waitPeriod);
  }

  public int getQueueSizeMin() {
    return Integer.parseInt(queueSizeMin);
  }

  public int getQueueSizeMax() {
    return Integer.parseInt(queueSizeMax);
  }

  public int getHeartbeatPingFreq() {
    return Integer.parseInt(heartbeatPingFreq);
  }

  public int getRelationshipPingFreq() {
    return Integer.parseInt(relationshipPingFreq);
  }

  public boolean getAutoDiscover() {
    return Boolean.valueOf(autodiscover).booleanValue();
  }
  
  public boolean getCheckRelationship() {
    return Boolean.valueOf(checkRelationship).booleanValue();
  }
  
  public boolean getSendSOAP() {
    return Boolean.valueOf(sendSOAP).booleanValue();
  }
  
  public boolean getStandaloneMode() {
    return Boolean.valueOf(standaloneMode).booleanValue();
  }
  
  public void setStandaloneMode( boolean v ){
    // Stores "true" or "false", the form getStandaloneMode parses.
    standaloneMode = String.valueOf(v);
  }
  
  public void setObservationType( String v){
    // Keeps exact matches for the client type, "3" or the server type and replaces anything else
    // with the server type; v must not be null because equals is called on it.
    if (v.equals(Integer.toString(WsdmHandlerUtil.CLIENT_OBSERVATION_TYPE)) ||v.equals(Integer.toString(3)) ||v.equals(Integer.toString(WsdmHandlerUtil.SERVER_OBSERVATION_TYPE)) ){
      observationType = v;
    }else{
      observationType = Integer.toString(WsdmHandlerUtil.SERVER_OBSERVATION_TYPE);
    }
  }
  
  public String getObservationType( ){
    // Whichever constructor or setter set it, the value is one of the three accepted type strings.
    return observationType;
  }
}
