/*
 * Maintains one shared helper that SOAP message handlers use to check each incoming call, record
 * requests and faults, and reject calls with SOAP faults. The first call to the static factory
 * builds the single instance, and later calls only push fresh observer properties into
 * HandlerImpl's configuration pool. Each rejection path picks a fault code and fault string and
 * funnels through one private builder. That builder records the fault through spoolFault and then
 * throws a SOAPFaultException, so none of those methods return normally. Requests, responses and
 * faults are handed to HandlerImpl as non-SOAP messages, and the message context is removed once a
 * fault or one-way request has been recorded.
 */
package com.ca.wsdm.monitor;

import com.ca.unicenter.wsdm.wsdm31mmi.FaultInfo;
import com.ca.unicenter.wsdm.wsdm31mmi.SecurityRelationshipInfo;
import com.ca.unicenter.wsdm.wsdm31mmi.ServiceRequestInfo;
import com.ca.wsdm.monitor.connector.ExtWsdmInvocationHandler;
import com.ca.wsdm.util.WsdmLogger;

import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.soap.SOAPFaultException;
import javax.xml.soap.Detail;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;

// This class provides helper functions for SOAP handlers

public class WsdmHandlerUtilSOAP extends WsdmHandlerUtil {
	private static WsdmLogger log = WsdmLogger.getWsdmLogger("WsdmHandlerLog");
	
	//declare constants
	private static final String WSDM_FAULT_CODE_IDENTIFICATION = "Wsdm_Error_Identification";
	/**
	 * Fault codes become the local part of the thrown fault's QName and the recorded fault code;
	 * identification covers missing or unknown service, operation or message data, and access
	 * covers disabled operations.
	 */
	private static final String WSDM_FAULT_CODE_ACCESS = "Wsdm_Error_Access";
	private static final String WSDM_HEARTBEAT_FAULT_CODE_ACCESS = "Wsdm_Heartbeat_Fault";
	
	/**
	 * Fault strings are sent as the SOAP faultstring and recorded unchanged, except the heartbeat
	 * string, which is extended with handler type and observer IP before use.
	 */
	private static final String WSDM_FAULT_STRING_INVALID_OPERATION = "Invalid Operation";
	private static final String WSDM_FAULT_STRING_INVALID_HTTP_REQEST = "Invalid HTTP Request";
	private static final String WSDM_FAULT_STRING_INVALID_SOAP_MESS = "Invalid SOAP Message";
	private static final String WSDM_FAULT_STRING_INVALID_SERVICE = "Invalid Service";
	private static final String WSDM_FAULT_STRING_INVALID_PORTADDRESS = "Invalid Port Address";
	private static final String WSDM_FAULT_STRING_NO_PROVISION = "Non-deployed Service";
	private static final String WSDM_FAULT_STRING_ACCESS_DENIED = "Access Denied";
	private static final String WSDM_FAULT_STRING_OPERATION_DISABLED = "Operation Disabled";
	private static final String WSDM_FAULT_STRING_UNEXPECTED = "Unexpected Error";
	private static final String WSDM_FAULT_STRING_INVALID_LICENSE = "Invalid license";
	private static final String WSDM_FAULT_STRING_HEARTBEAT = "WSDM Heartbeat Fault";
	
	/**
	 * A header element is taken as a heartbeat only when it targets this actor and its local name
	 * matches the heartbeat name, ignoring case.
	 */
	private static final String WSDM_HEARTBEAT_ACTOR = "WsdmHeartbeatActor";
	private static final String WSDM_HEARTBEAT = "WsdmHeartbeat";
	/**
	 * Serves three roles at once: the faultactor of every fault thrown here, the namespace of the
	 * fault code QName, and the value spoolFault compares against to flag a fault as raised by
	 * WSDM itself.
	 */
	private static final String WSDM_FAULT_ACTOR = "http://ca.com/WsdmFault";

    //Singleton
    private static WsdmHandlerUtilSOAP myWsdmHandlerUtil = null;

    //member variable
    private static ExtWsdmInvocationHandler remotePullServer = null;
	
    /**
     * Private so that instances come only from the synchronized factory; the pull connection is
     * fetched from HandlerImpl into the shared static field.
     */
    private WsdmHandlerUtilSOAP(ObserverProperties properties, int observationType) throws ManagerEndpointNotDefinedException{
        super(properties,observationType);

        //get the connector from HandlerImpl
        remotePullServer = HandlerImpl.getPullConnection();
    }

    /**
     * Synchronized so that concurrent handlers cannot build two instances. After the first call
     * the instance is reused, and a different observationType passed later has no effect on it;
     * only the properties are forwarded.
     */
    public static synchronized WsdmHandlerUtilSOAP getWsdmHandlerUtilSOAP(ObserverProperties properties, int observationType) throws ManagerEndpointNotDefinedException {
        if(myWsdmHandlerUtil == null) {
            myWsdmHandlerUtil = new WsdmHandlerUtilSOAP(properties, observationType);
        } else {
        	// update the handler with the latest properties
        	HandlerImpl handlerImpl = HandlerImpl.getHandlerImpl();
        	// When HandlerImpl has no instance yet, the new properties are dropped and the
        	// existing helper is still returned.
        	if (handlerImpl != null){
        		handlerImpl.getObserverConfigPool().setObserverProperties(properties);
        	}

        }

        return myWsdmHandlerUtil;
    }
    
    public String[] getAllCatalogWsdlUrls() {
    	return getPullConnection().getAllCatalogWsdlUrls();
    }
    
    /**
     * Fetches the connection again on each call while it is still null, so a connection that
     * HandlerImpl makes available after construction is picked up later.
     */
    private ExtWsdmInvocationHandler getPullConnection() {
    	
    	if(remotePullServer == null) {
    		remotePullServer = HandlerImpl.getPullConnection();
    	}
    	
    	return remotePullServer;
    }
    

    
    /******
     * Build SOAP Fault
     ******/    
    public void throwHeartbeatSOAPFaultException(WsdmMessageContext context) {
    	
    	// The fault string carries the handler type and observer IP, for example "WSDM Heartbeat
    	// Fault ADJ_OBS_HANDLER_TYPE=x ADJ_OBS_IP=y", and it is passed on as the fault string.
    	String faultCode = WSDM_HEARTBEAT_FAULT_CODE_ACCESS;
    	String faultString = WSDM_FAULT_STRING_HEARTBEAT;
    	
    	String additionalInfo = faultString 
    		+ " ADJ_OBS_HANDLER_TYPE=" + getHandlerType() 
    		+ " ADJ_OBS_IP=" + getObserverIp();
    	
    	throwSOAPFaultException(context, faultCode, additionalInfo);
    }    
    
        
    /**
     * The identification-code faults below differ only in their fault string: invalid service,
     * invalid port address, non-deployed operation, invalid operation and invalid SOAP message.
     */
    private void throwInvalidServiceSOAPFaultException(WsdmMessageContext context) {
    	String faultCode = WSDM_FAULT_CODE_IDENTIFICATION;
    	String faultString = WSDM_FAULT_STRING_INVALID_SERVICE;
    	throwSOAPFaultException(context, faultCode, faultString);
    }
    
    private void throwInvalidPortAddressSOAPFaultException(WsdmMessageContext context) {
    	String faultCode = WSDM_FAULT_CODE_IDENTIFICATION;
    	String faultString = WSDM_FAULT_STRING_INVALID_PORTADDRESS;
    	throwSOAPFaultException(context, faultCode, faultString);
    }    
    


    /**
     * This is the only fault built here with the access fault code; it is raised when a known
     * relationship is disabled.
     */
    private void throwOperationDisabledSOAPFaultException(WsdmMessageContext context) {
    	
    	String faultCode = WSDM_FAULT_CODE_ACCESS;
    	String faultString = WSDM_FAULT_STRING_OPERATION_DISABLED;
    	
    	throwSOAPFaultException(context, faultCode, faultString);
    }
    
    
    private void throwOperationNotProvisionedSOAPFaultException(WsdmMessageContext context) {
    	
    	String faultCode = WSDM_FAULT_CODE_IDENTIFICATION;
    	String faultString = WSDM_FAULT_STRING_NO_PROVISION;
    	throwSOAPFaultException(context,faultCode, faultString);
    }

    private void throwInvalidOperationSOAPFaultException(WsdmMessageContext context) {
    	
    	String faultCode = WSDM_FAULT_CODE_IDENTIFICATION;
    	String faultString = WSDM_FAULT_STRING_INVALID_OPERATION;
    	throwSOAPFaultException(context, faultCode, faultString);
    }
    
    public void throwInvalidSOAPMessageSOAPFaultException(WsdmMessageContext context) {
    	String faultCode = WSDM_FAULT_CODE_IDENTIFICATION;
    	String faultString = WSDM_FAULT_STRING_INVALID_SOAP_MESS;
    	throwSOAPFaultException(context,faultCode, faultString);
    }
    
 
    
    
    /**
     * The order matters: the fault is spooled before the throw, because nothing after the throw
     * runs, and the spool is the only record of the rejected call.
     */
    private void throwSOAPFaultException(WsdmMessageContext context, String faultCode, String faultString) {
    	String faultActor = WSDM_FAULT_ACTOR;
    	// The fault actor URI is the namespace and the fault code is the local part of the fault
    	// code QName.
    	QName qname = new QName(faultActor, faultCode );

		// If SOAPFactory cannot create a Detail, the error is logged and the fault is still
		// thrown, with a null detail.
		Detail allDetail = null;
		try {
			allDetail = SOAPFactory.newInstance().createDetail();
		}
		catch (SOAPException e) {
			log.error("throwSOAPFaultException" + e);
		}
		// The fault node is passed as null and the actor is WSDM_FAULT_ACTOR, so the record is
		// flagged as a WSDM fault. spoolFault may still skip recording when the observer is down
		// or the context lacks its identifiers.
		this.spoolFault(context,faultActor, faultCode, faultString, null);
		
		throw new SOAPFaultException(qname, faultString, faultActor, allDetail);
    }
    
   
    /***
     * spool response from non-SOAP accessible handler
     ***/
    public void spoolResponse(WsdmMessageContext context) {
    	
    	//if observer is down, then simply return
    	if (isObserverDown()) {
    		// Nothing is spooled while the observer is down; otherwise the base class records the
    		// response.
    		return;
    	}
    	
    	super.spoolNonSOAPResponse(context);
    	
    	
    }
    
    
    /**
     * spool request from non-SOAP accessible handler
    */
    public String spoolRequest(WsdmMessageContext context) {
    	
    	//if observer is down, then simply return
    	if (isObserverDown()) return null; 
    	
    	// get operation type
    	String oType = getOperationType(context.getOperationName(), context.getOperationNameSpace());
    	// Only a ONE_WAY operation is finished here: it gets its end time, it is queued, it is
    	// analyzed with mode 1, and its context is removed. Other known types are returned with
    	// the context untouched.
    	if (oType != null){
    		if (oType.equals("ONE_WAY")) {
    			context.setEndTime(System.currentTimeMillis());
    			// add non-soap message
    			HandlerImpl.addNonSOAPMessage(WsdmHandlerUtil.setupRequest(context));
    			analyzeContent(context,1);
				removeContext(context);
    		}
    		return oType;
    	} else {
    		// An operation whose type cannot be found is reported as REQUEST_RESPONSE rather than
    		// null, so callers handle it as a two-way call.
    		log.error("spoolRequest(): operation type not detected, will be treated as reqeust/response type");
    		return "REQUEST_RESPONSE";
    	}

 
    	
    }
    
    
    
    /**
     * Convenience overload that records no fault node.
     */
    public void spoolFault(WsdmMessageContext context, String faultActor, String faultCode, String faultString, String[] faultDetails) {
    	
    	spoolFault (context,faultActor,faultCode,faultString,null,faultDetails);
    	
    }
    
    public void spoolFault(WsdmMessageContext context, String faultActor, String faultCode, String faultString, String faultNode, String[] faultDetails) {
    	
        log.debug("WsdmHandlerUtilSOAP.spoolFault()");
    	ServiceRequestInfo sReqInfo;
    	FaultInfo        fInfo;
    	
    	
    	
    	//if observer is down, then simply return
    	if (isObserverDown()) return;    	
	
    	
    	// check context
    	if (!checkFaultOperationName(context)) return;
    	
    	
		// This point is reached only when the observer is up and the context has a transaction ID,
		// namespace and operation name; otherwise the fault is silently not recorded. The end time
		// is set before setupRequest so the built request includes it.
		context.setEndTime(System.currentTimeMillis());
		// analyze ServiceRequest
		
		sReqInfo = WsdmHandlerUtil.setupRequest(context);
		
		// setup fault 
		
		fInfo = new FaultInfo();
		
		fInfo.setFaultActor(faultActor);
		fInfo.setFaultCode(faultCode);
		fInfo.setFaultNode(faultNode);
		fInfo.setFaultString(faultString);
		fInfo.setFaultDetails(faultDetails);
		// The WSDM flag is true only for faults whose actor exactly equals WSDM_FAULT_ACTOR, which
		// is true of every fault thrown by this class; a null or other actor gives false.
		if (faultActor!= null){
	    	if (faultActor.equals(WSDM_FAULT_ACTOR))
	    		fInfo.setWsdmfault(true);
			else
				fInfo.setWsdmfault(false);
		}
		else
			fInfo.setWsdmfault(false);

		
		
		
		sReqInfo.setFaultInfo(fInfo);
		// add non-soap message
		HandlerImpl.addNonSOAPMessage(sReqInfo);
		
		
		// Mode 3 marks fault analysis, as opposed to mode 1 for one-way requests. The context is
		// removed last, after it has been queued and analyzed.
		analyzeContent(context,3);
		removeContext(context);    		

    	
    }
    
    /**
     * A true result never reaches the caller, because a detected heartbeat causes a heartbeat
     * fault to be spooled and thrown; a normal return is therefore false.
     */
    public boolean isWsdmHeartbeat(WsdmMessageContext context,SOAPHeader header) {
    	
    	boolean isHeartBeat = false;
    	  	
    	if (header != null){
    		Iterator i = header.examineHeaderElements(WSDM_HEARTBEAT_ACTOR);
    		if (i != null) {
    			while(i.hasNext()){
    				SOAPHeaderElement she = (SOAPHeaderElement)i.next();
    				if (she != null) {
    					Name n = she.getElementName();
    					if (n != null) {
    						String name = n.getLocalName();
    						if (name!= null){
    							// The loop keeps scanning after a match; any one matching element
    							// among those for the heartbeat actor is enough.
    							if (name.equalsIgnoreCase(WSDM_HEARTBEAT))
    								isHeartBeat = true;
    						}
    					}
    				}
    			}
    		}
    		
    	}
    	
    	if (isHeartBeat) 
    		throwHeartbeatSOAPFaultException(context);
    	
    	return isHeartBeat;
    }
    

    /**
     * Returns ENABLED or RELATIONSHIP_NOT_FOUND, or throws a SOAP fault. A known relationship
     * either returns ENABLED or throws, so the blockUnknown and autoDiscover checks apply only
     * when no relationship is found.
     */
    public int isRelationshipEnabled(WsdmMessageContext context) {   	
    	
		// A null context returns ENABLED before the observer properties are read.
		this.getLog().debug("isRelationshipEnabled");
		
		// without a context, the relationship is treated as enabled
		if (context == null)  return ENABLED;

		ObserverProperties configBean = getObserverProperties(context.getObservationType());
		
		// Turning relationship checking off bypasses the relationship lookup, blockUnknown and
		// autoDiscover.
		if(configBean.getCheckRelationship() == false) {
			//If this is set, then simply return true, regardless of the 
			//relationship status
			return ENABLED;
		}

    	String serviceName=context.getOperationNameSpace();
    	String operation=context.getOperationName();    	
		
    	
		// get relationship from HandlerImpl
		SecurityRelationshipInfo status = HandlerImpl.getRelationship(operation, serviceName);
		
		
		// The relationship is looked up by operation name and operation namespace; the namespace
		// serves as the service name.
		if (status != null){
			
			this.getLog().debug("isRelationshipEnabled:status:"+status);
			
			if (status.isIsEnabled()) {
				return ENABLED;
			} else {
				// throw WSDM SOAP exception
				this.throwOperationDisabledSOAPFaultException(context);
			}
		}		
		
		// blockUnknown is checked before autoDiscover, so when both are set an unknown operation
		// is rejected with a non-deployed fault.
		if (configBean.getBlockUnknown()) {
			// if block Unknown operations
			throwOperationNotProvisionedSOAPFaultException(context);
		}
		
		// Without blockUnknown, an unknown operation is allowed when autoDiscover is on and is
		// otherwise reported as RELATIONSHIP_NOT_FOUND.
		if (configBean.getAutoDiscover())
			return ENABLED;
		 else {
			 this.getLog().debug("isRelationshipEnabled:2");
			 return RELATIONSHIP_NOT_FOUND;
		 }
    }
    
    /**
     * Guards fault spooling; the first missing value, checked in the order transaction ID,
     * namespace, operation name, is logged and makes the method return false.
     */
    private boolean checkFaultOperationName(WsdmMessageContext context) {
    	if (context == null) return false;
    	if (context.getTransactionId() == null||context.getTransactionId().equals("") ) {
    		this.getLog().error("WsdmHandlerUtilSOAP::checkFaultOperationName unable to get transaction ID");
    		return false;
    	}
    	if (context.getOperationNameSpace() == null||context.getOperationNameSpace().equals("") ) {
    		this.getLog().error("WsdmHandlerUtilSOAP::checkFaultOperationName unable to get serviceName");
    		return false;
    	}
    	
    	if (context.getOperationName() == null||context.getOperationName().equals("")) {
    		this.getLog().error("WsdmHandlerUtilSOAP::checkFaultOperationName unable to get operationName");
    		return false;
    	} 
    	
		
		return true;        
    }
    
	/**
	 * Each missing value either returns quietly or throws a fault, depending on blockUnknown. A
	 * missing namespace or operation gives false, while a missing port still gives true, so only
	 * the first two stop processing when unknown calls are not blocked.
	 */
	public boolean checkRequiredInfo(WsdmMessageContext context) {
		
    	
		// Unlike the other checks, a namespace consisting of a single space also counts as
		// missing.
		if (context.getOperationNameSpace() == null||context.getOperationNameSpace().equals("") || context.getOperationNameSpace().equals(" ")) {
			this.getLog().error("WsdmHandlerUtilSOAP::checkRequiredInfo: unable to get serviceName");
			if(!getObserverProperties(context.getObservationType()).getBlockUnknown()) {
				return false;
			} else {
				//Throw invalid service exception
				throwInvalidServiceSOAPFaultException(context);
			}
		}
		
		this.getLog().debug("WsdmHandlerUtilSOAP::checkRequiredInfo: ServiceName="+context.getOperationNameSpace());
		
		if (context.getOperationName() == null||context.getOperationName().equals("")) {
			this.getLog().error("WsdmHandlerUtilSOAP::checkRequiredInfo: unable to get operationName");
			if(!getObserverProperties(context.getObservationType()).getBlockUnknown()) {
				return false;
			} else {
				//Non deployed 
				this.throwOperationNotProvisionedSOAPFaultException(context);
			}
			
		}
		
		// A blank port is tolerated without blockUnknown; with it, the call is rejected as an
		// invalid port address.
		if (context.getPortName() == null||context.getPortName().equals("")) {
			this.getLog().error("WsdmHandlerUtilSOAP::checkRequiredInfo unable to get portName");
			if(!getObserverProperties(context.getObservationType()).getBlockUnknown()) {
				return true;
			} else {
				//Throw the invalid port address exception
				throwInvalidPortAddressSOAPFaultException(context);
			}
		}
		return true;
		
	}	    
    
    /**
     * Null parts become empty strings, so the key always has three "###"-separated fields; for
     * example ("urn:s", null, "op") gives "urn:s######op".
     */
    public String getResourceIdentifier(String operationNameSpace, String portName, String operationName){
    	 String definitelyNotNullserviceName;
         String definitelyNotNullportName;
         String definitelyNotNulloperationName;
         if (operationNameSpace == null){
             definitelyNotNullserviceName = "";
         } else {
            definitelyNotNullserviceName = operationNameSpace;
         }
         if (portName == null){
             definitelyNotNullportName = "";
         } else {
             definitelyNotNullportName = portName;
         }
         if (operationName == null){
             definitelyNotNulloperationName = "";
         } else {
             definitelyNotNulloperationName = operationName;
         }
         String retName = definitelyNotNullserviceName  + "###"
                 + definitelyNotNullportName+ "###"
                 + definitelyNotNulloperationName;
    	return retName;

    }

}
