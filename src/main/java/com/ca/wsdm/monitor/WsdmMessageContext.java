/*
 * Holds the data that monitoring handlers gather for one service call: names, sizes, times,
 * message texts, identifiers and observation type. It can also render a SOAP 1.1 fault envelope as
 * a string. Every constructor funnels into the int constructor, which stamps a new transaction ID,
 * the begin time and HandlerImpl's handler type. The begin time is fixed there, and the end time
 * can only be set from within the package or subclasses, such as by the handler utility when it
 * spools the call. The two fault renderers build a detached DOM envelope and serialize it with the
 * XML declaration prefixed, and they return an empty string if anything fails.
 */
package com.ca.wsdm.monitor;

import com.ca.wsdm.util.EnvelopeUtil;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPFault;

import org.apache.axis.AxisFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WsdmMessageContext {
	
	
    /**
     * This declaration is prepended by hand, because only the envelope element is serialized.
     */
    private static String xmlVersion = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    private static String ENVELOPE = "Envelope";
	private static String BODY = "Body";
	private static String FAULT = "Fault";
	private static String FAULTCODE = "faultcode";
	private static String FAULTACTOR = "faultactor";
	private static String FAULTSTRING = "faultstring";
	private static String FAULTNODE = "faultnode";
	private static String FAULTDETAIL = "detail";
	
	/**
	 * The prefix and the SOAP 1.1 envelope namespace are used for the Envelope, Body and Fault
	 * elements; the fault's child elements are created without a namespace.
	 */
	private static String FAULTSOAPPREFIX = "soapenv";
	private static String FAULTNS = "http://schemas.xmlsoap.org/soap/envelope/";
	private static String AXISPREFIX = "ns1";
	private static String AXISNS = "http://xml.apache.org/axis/";
	

	//members
	private String handlerType;		// handler type identify SOAP handler, HTTPMonitor
	/**
	 * This field holds the operation namespace: it is read and written through the
	 * OperationNameSpace accessors, and the handler utility treats it as the service name.
	 */
	private String serviceName;		// service name
	private String operationName;	// operation name
	private String portName;		// port name
	/**
	 * Sizes and times are plain longs that the handlers fill in; beginTime and endTime are
	 * System.currentTimeMillis values.
	 */
	private long requestSize;		
	private long responseSize;
	private long responseTime;
    private long beginTime;
    private long endTime;
    private String requestorLocation;
    private String requestMessage;
    private String responseMessage;
    private String transactionId;
    private ServiceRequest serviceRequest;
    private int observationType;
    private String userID;
    /**
     * Stored and returned as the same array reference, with no copy.
     */
    private String[] general;
    private String serviceDependencyId;
    
    //constants
    public static final String TRANSACTION_ID = "transaction_id";
    public static final String OPERATION_NAME = "operation_name";
    public static final String OPERATION_NAMESPACE = "operation_namespace";
    public static final String SERVICE_ENDPOINT = "service_endpoint";
    public static final String REQUESTOR_LOCATION = "requestor_location";
    public static final String REQUEST_SIZE = "request_size";
    public static final String RESPONSE_SIZE = "response_size";
    public static final String REQUEST_TIME = "request_time";
    public static final String REQUEST_DURATION = "duration";
    public static final String REQUEST_MESSAGE = "request_message";
    public static final String RESPONSE_MESSAGE = "response_message";
    public static final String HANDLER_TYPE = "handler_type";
    public static final String OBSERVATION_TYPE = "observation_type";
    
    
    /**
     * The default observation type comes from WsdmHandlerUtil.SERVER_OBSERVATION_TYPE.
     */
    public WsdmMessageContext() {
    	this(WsdmHandlerUtil.SERVER_OBSERVATION_TYPE);
    	
    }
    
    /**
     * A non-numeric string makes Integer.parseInt throw NumberFormatException; the
     * ObserverProperties constructor parses the configured type the same way.
     */
    public WsdmMessageContext(String observationType) {
    	this (Integer.parseInt(observationType));
    }
    
    public WsdmMessageContext(ObserverProperties config) {
    	this (Integer.parseInt(config.getObservationType()));
    }
    
    /**
     * The order is fixed: a new transaction ID is generated and the begin time is taken once at
     * construction, so reusing a context for another call keeps the old ID and start time.
     */
    public WsdmMessageContext(int observationType) {
    	
       	setTransactionId(ServiceRequest.generateTransactionId());
    	setBeginTime(System.currentTimeMillis() );
    	setObservationType(observationType);
    	handlerType = HandlerImpl.getHandlerType();
    }
    
    /** 
     * Method getOperationNameSpace
     * @return operation namespace
     */
    public String getOperationNameSpace() {
        return serviceName;
    }

    /** 
     * Method setOperationNameSpace set operation namespace
     * @param serviceName namespace
     */
    public void setOperationNameSpace(String serviceName) {
        this.serviceName = serviceName;
    }

    /** 
     * @return operation name
     */
    public String getOperationName() {
        return operationName;
    }

    /** 
     * @param operationName    
     */
    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    /** 
     * @return port name
     */
    public String getPortName() {
        return portName;
    }

    /**
     * @param portName    
     */    
    public void setPortName(String portName) {
        this.portName = portName;
    }
    
    /** 
     * @return request size
     */
    public long getRequestSize() {
    	return requestSize;
    }
    
    /** 
     * @param requestSize    
     */
    public void setRequestSize(long requestSize) {
    	this.requestSize = requestSize;
    }
    
    /** 
     * @return response size
     */
    public long getResponseSize() {
    	return responseSize;
    }
    
    /** 
     * @param responseSize    
     */
    public void setResponseSize(long responseSize) {
    	this.responseSize = responseSize;
    }
    
    /** 
     * @return requestor location
     */
    public String getRequestorLocation() {
    	return requestorLocation;
    }
    
    public void setRequestorLocation(String requestorLocation) {
    	this.requestorLocation = requestorLocation;

    }
    
    /** 
     * @return transaction ID
     */
    public String getTransactionId() {
    	return transactionId;
    }
    
    /** 
     * @param transactionId    
     */
    public void setTransactionId(String transactionId) {
    	this.transactionId =  transactionId;
    }
    
    /** 
     * @return request message
     */   
    public String getRequestMessage() {
    	return requestMessage;
    }
    
    /** 
     * @param requestMessage    
     */
    public void setRequestMessage(String requestMessage) {
    	this.requestMessage = requestMessage;
    }
    
    /** 
     * @param responseMessage    
     */
    public void setResponseMessage(String responseMessage) {
            this.responseMessage = responseMessage;
    }


    /** 
     * @return response message
     */
    public String getResponseMessage() {
    	return responseMessage;
    }
    
    /** 
     * @param beginTime    
     */
    private void setBeginTime(long beginTime) {
    	// Private, so the begin time cannot change after the constructor sets it.
    	this.beginTime = beginTime;
    }

    /** 
     * @return begin time	
     */
    public long getBeginTime() {
    	return this.beginTime;
    }

    /**
     * @param endTime	
	 */
    protected void setEndTime(long endTime) {
    	// Protected, so outside this package only subclasses can set the end time; the handler
    	// utility sets it just before it records a request or fault.
    	this.endTime = endTime;
    }
    
    /** 
     * @return end time	
     */
    protected long getEndTime() {
    	return this.endTime;
    }
    
    /** 
     * @param handlerType    
     */
    protected void setHandlerType(String handlerType) {
        this.handlerType = handlerType;
    }
    
    public void setUserID(String userID) {
        this.userID = userID;
    }
    
    public String getUserID() {
        return this.userID;
    }
    
    public void setGeneral(String[] general) {
        this.general = general;
    }
    
    public String[] getGeneral() {
        return this.general;
    }
    
    public void setServiceDependencyId(String serviceDependencyId) {
        this.serviceDependencyId = serviceDependencyId;
    }
    
    public String getServiceDependencyId() {
        return this.serviceDependencyId;
    }
    
    public int getObservationType() {
        return this.observationType;
    }
    
    public void setObservationType(int observationType) {
        this.observationType = observationType;
    }

    
    /********
     * Build WSDM SOAP Fault Message
     ********/
    
    public String createSoapFaultString(AxisFault fault) {
		// An empty result means the build failed; the XML declaration is only added on success.
		String result = "";
		
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setIgnoringComments(true);
			// Namespace awareness is needed because the Envelope, Body and Fault elements are
			// created with createElementNS.
			factory.setNamespaceAware(true);
			factory.setIgnoringElementContentWhitespace(true);

			Document doc = factory.newDocumentBuilder().newDocument();
			
			
			// The Root element is only a parent for the envelope and never appears in the output.
			Element root = doc.createElement("Root");
			
			//Build the envelope
			Element envelope = doc.createElementNS(FAULTNS, FAULTSOAPPREFIX + ":" +  ENVELOPE);
			// The xmlns declaration is added explicitly, because createElementNS alone does not
			// emit a namespace attribute when the tree is serialized.
			envelope.setAttribute("xmlns:"+FAULTSOAPPREFIX,FAULTNS);
			Element soapBody = doc.createElementNS(FAULTNS, FAULTSOAPPREFIX + ":" +  BODY);
			Element soapFault = doc.createElementNS(FAULTNS, FAULTSOAPPREFIX + ":" +  FAULT);
			
			Element faultCode = doc.createElement(FAULTCODE);
			Element faultNode = doc.createElement(FAULTNODE);
			Element faultActor = doc.createElement(FAULTACTOR);
			
			Element faultString = doc.createElement(FAULTSTRING);
			Element detail = doc.createElement(FAULTDETAIL);
			
			
			root.appendChild(envelope);
			envelope.appendChild(soapBody);
					
			soapBody.appendChild(soapFault);
			// Each fault part is added only when non-null, in the order code, actor, string, node.
			// An AxisFault with only a fault string yields a Fault element holding just
			// faultstring.
			if (fault.getFaultCode() != null) {
				soapFault.appendChild(faultCode);
				faultCode.appendChild(doc.createTextNode(fault.getFaultCode().toString()));
				
			}			
			
			if (fault.getFaultActor() != null) {
				soapFault.appendChild(faultActor);
				faultActor.appendChild(doc.createTextNode(fault.getFaultActor().toString()));
			}
			
			if (fault.getFaultString() != null) {
				soapFault.appendChild(faultString);
				faultString.appendChild(doc.createTextNode(fault.getFaultString().toString()));
			}
			
			if (fault.getFaultNode() != null) {
				soapFault.appendChild(faultNode);
				faultNode.appendChild(doc.createTextNode(fault.getFaultNode().toString()));
			}
			
			// copy each Axis detail element as a plain element with its text value
			Element[] axisDetail = fault.getFaultDetails();
			// A detail element is added only when at least one Axis detail element exists, so an
			// empty array produces no detail.
			if (axisDetail != null){
				if (axisDetail.length > 0){
					Node detailNode = soapFault.appendChild(detail);
					for (int i = 0;i< axisDetail.length; i++) {
						// The element name is taken from the node name, then the tag name. If no
						// name is found, createElement("") throws a DOMException, and the whole
						// method returns an empty string.
						String tagname = axisDetail[i].getNodeName();
						if (tagname == null || tagname.length() == 0) 
							axisDetail[i].getLocalName();
						if (tagname == null || tagname.length() == 0) 
							tagname = axisDetail[i].getTagName();
						if (tagname == null || tagname.length() == 0) 
							tagname = "";
						
						// Only the first child's node value is copied. For example,
						// <code>42</code> gives "42", while a first child that is an element has a
						// null value, which leaves the copied element without text.
						Node child = axisDetail[i].getFirstChild();						
						String faultDetail = "";
						if (child != null)						
							faultDetail  = child.getNodeValue();
						
						Element faultDetailElement = doc.createElement(tagname);
						detailNode.appendChild(faultDetailElement);
						if (faultDetail != null)
							faultDetailElement.appendChild(doc.createTextNode(faultDetail));
						
					}
				}
			}
			
			// Only the envelope subtree is converted to a string by EnvelopeUtil.
			result = EnvelopeUtil.convertToString(envelope);
			
		} catch (Exception exp) {
			// Any failure, whether in the parser configuration, the DOM calls or the
			// serialization, is logged and yields an empty string.
			WsdmHandlerUtilSOAP.getLog().error("WsdmMessageContext.createSoapFaultString():" + exp.getMessage());
			return "";
		}
		
		result = xmlVersion + result;
		return result;    	
    	
    }
    
    public String createSoapFaultString(SOAPFault fault) {
		// Mirrors the AxisFault version but copies only the fault code, actor and string, so a
		// SOAPFault's detail and node never appear in the output.
		String result = "";
		
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setIgnoringComments(true);
			factory.setNamespaceAware(true);
			factory.setIgnoringElementContentWhitespace(true);

			Document doc = factory.newDocumentBuilder().newDocument();
			
			
			Element root = doc.createElement("Root");
			
			//Build the envelope
			Element envelope = doc.createElementNS(FAULTNS, FAULTSOAPPREFIX + ":" +  ENVELOPE);
			envelope.setAttribute("xmlns:"+FAULTSOAPPREFIX,FAULTNS);
			Element soapBody = doc.createElementNS(FAULTNS, FAULTSOAPPREFIX + ":" +  BODY);
			Element soapFault = doc.createElementNS(FAULTNS, FAULTSOAPPREFIX + ":" +  FAULT);
			
			Element faultCode = doc.createElement(FAULTCODE);
			Element faultActor = doc.createElement(FAULTACTOR);
			
			Element faultString = doc.createElement(FAULTSTRING);
			doc.createElement(FAULTDETAIL);
			
			
			root.appendChild(envelope);
			envelope.appendChild(soapBody);
					
			soapBody.appendChild(soapFault);
			if (fault.getFaultCode() != null) {
				soapFault.appendChild(faultCode);
				faultCode.appendChild(doc.createTextNode(fault.getFaultCode().toString()));
				
			}			
			
			if (fault.getFaultActor() != null) {
				soapFault.appendChild(faultActor);
				faultActor.appendChild(doc.createTextNode(fault.getFaultActor().toString()));
			}
			
			if (fault.getFaultString() != null) {
				soapFault.appendChild(faultString);
				faultString.appendChild(doc.createTextNode(fault.getFaultString().toString()));
			}			   
			
			// The result is the serialized envelope with the XML declaration prefixed, or an empty
			// string if an exception was caught.
			result = EnvelopeUtil.convertToString(envelope);
			
		} catch (Exception exp) {
			WsdmHandlerUtilSOAP.getLog().error("WsdmMessageContext.createSoapFaultString():" + exp.getMessage());
			return "";
		}
		
		result = xmlVersion + result;
		return result;    	
    	
    }
	
}
