/*
 * Observes SOAP exchanges as a JAX-RPC handler. init turns the handler parameters into
 * ObserverProperties and gets the WsdmHandlerUtilSOAP that spools observations. handleRequest
 * captures the request text and size, parses the operation name and namespace out of that text,
 * and runs the heartbeat and enabled checks. It then stores the WsdmMessageContext and puts its
 * transaction id on the message context. handleResponse and handleFault find the context again
 * through that id property and spool the response, or the fault with its details as name=text
 * strings. A request that is not stored therefore leaves its answer unobserved.
 */
package com.ca.wsdm.handlers;

import com.ca.wsdm.encoding.SimpleServiceDeserializer;
import com.ca.wsdm.monitor.HandlerImpl;
import com.ca.wsdm.monitor.ManagerEndpointNotDefinedException;
import com.ca.wsdm.monitor.ObserverProperties;
import com.ca.wsdm.monitor.WsdmHandlerUtil;
import com.ca.wsdm.monitor.WsdmHandlerUtilSOAP;
import com.ca.wsdm.monitor.WsdmMessageContext;
import com.ca.wsdm.util.WsdmLogger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.GenericHandler;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

import org.apache.axis.AxisFault;
import org.apache.axis.Constants;
import org.apache.axis.SOAPPart;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The observer's JAX-RPC handler. It starts the observer in init and spools each request,
 * response and fault to it. The SOAP faults of WsdmHandlerUtilSOAP (heartbeat, operation
 * disabled, unknown operation) end handleRequest and reach the caller.
 */
public class WsdmJaxRpcHandler extends GenericHandler {

    /**
     * Static, so all instances share it, and every line goes to the WsdmHandlerLog log.
     */
    private static WsdmLogger log = WsdmLogger.getWsdmLogger("WsdmHandlerLog");

    private ObserverProperties properties;

    /**
     * Set only by init, and it stays null when the manager endpoint is not defined.
     */
    private WsdmHandlerUtilSOAP wsdmHandlerUtil;

    /**
     * The handler parameters are the ObserverProperties settings; observationType "client"
     * observes the client side.
     */
    public void init(HandlerInfo info) {
        // Every handler parameter passes into ObserverProperties, and the client check below then
        // overrides only the observation type.
        properties = new ObserverProperties(info.getHandlerConfig());
        if (WsdmHandlerUtil.getObservationType(info.getHandlerConfig()).equals("client")) {
            // ObserverProperties takes the type as text, so the constant is stored as its decimal
            // string.
            properties.setObservationType(Integer.toString(WsdmHandlerUtil.CLIENT_OBSERVATION_TYPE));
        }
        try {
            wsdmHandlerUtil = WsdmHandlerUtilSOAP.getWsdmHandlerUtilSOAP(properties, HandlerImpl.JAXRPC_HANDLER);
        } catch (ManagerEndpointNotDefinedException e) {
            log.error("WsdmJaxRpcHandler.init(): manager endpoint not defined");
        }
    }

    /**
     * Returns true on every path, so the chain goes on whether or not the request was observed;
     * only an exception stops it.
     */
    public boolean handleRequest(MessageContext messageContext) {
        SOAPMessageContext soapContext = (SOAPMessageContext) messageContext;
        WsdmMessageContext context = new WsdmMessageContext(properties);
        try {
            SOAPMessage message = soapContext.getMessage();
            // The request text is captured first, because the operation names are parsed out of
            // that same text.
            String request = setMessage(context, message, true);
            // The parser works on the serialized text rather than on the SOAPMessage, and the
            // service name it finds becomes the operation namespace.
            SimpleServiceDeserializer names = new SimpleServiceDeserializer(request);
            names.parse();
            context.setOperationName(names.getOperationName());
            context.setOperationNameSpace(names.getServiceName());
            // TRANS_URL is the Axis property for the target URL, used here as the port name, and
            // MC_REMOTE_ADDR is the caller's remote address.
            context.setPortName((String) messageContext.getProperty(org.apache.axis.MessageContext.TRANS_URL));
            context.setRequestorLocation((String) messageContext.getProperty(Constants.MC_REMOTE_ADDR));
            // The heartbeat check reads the SOAP header, and any runtime exception it throws
            // leaves through the rethrow below.
            wsdmHandlerUtil.isWsdmHeartbeat(context, message.getSOAPPart().getEnvelope().getHeader());
        } catch (RuntimeException e) {
            // Runtime exceptions pass up untouched so that they end the handler chain and reach
            // the caller; only checked exceptions become a log line.
            throw e;
        } catch (Exception e) {
            log.error("WsdmJaxRpcHandler.handleRequest(): request not observed: " + e);
            // A request that cannot be serialized or parsed goes through unobserved rather than
            // failing the call.
            return true;
        }
        // An unknown operation with discovery off (RELATIONSHIP_NOT_FOUND) passes unobserved.
        if (!wsdmHandlerUtil.checkRequiredInfo(context) || wsdmHandlerUtil.isRelationshipEnabled(context) != WsdmHandlerUtil.ENABLED) {
            // Such requests pass on with no stored context, so their answers find none later.
            return true;
        }
        // The context is stored before its id goes onto the message context, because
        // handleResponse and handleFault look it up by that id property.
        wsdmHandlerUtil.storeHandlerContext(context);
        messageContext.setProperty(WsdmMessageContext.TRANSACTION_ID, context.getTransactionId());
        // Spooling comes last, after the context can already be reached when the answer arrives.
        wsdmHandlerUtil.spoolRequest(context);
        return true;
    }

    /**
     * Returns true on every path, and a failure to read the answer is only logged.
     */
    public boolean handleResponse(MessageContext messageContext) {
        WsdmMessageContext context = getContext(messageContext);
        if (context == null) {
            return true;
        }
        SOAPFault fault = null;
        // If reading the body fails, fault stays null and the answer is spooled as a plain
        // response without its text.
        try {
            SOAPMessage message = ((SOAPMessageContext) messageContext).getMessage();
            SOAPBody body = message.getSOAPPart().getEnvelope().getBody();
            if (body.hasFault()) {
                fault = body.getFault();
            } else {
                // Only an answer without a fault has its text and byte size set here; a fault is
                // measured from its generated fault text below.
                setMessage(context, message, false);
            }
        } catch (Exception e) {
            log.error("WsdmJaxRpcHandler.handleResponse(): response text not read: " + e);
        }
        if (fault == null) {
            wsdmHandlerUtil.spoolResponse(context);
            return true;
        }
        // On the client side Axis hands a fault answer to handleResponse.
        String faultText = context.createSoapFaultString(fault);
        context.setResponseMessage(faultText);
        // This size counts the characters of the fault text, whereas setMessage counts the bytes
        // of the serialized message.
        context.setResponseSize(faultText.length());
        // Axis reads the detail in as a plain element, so getDetail() finds none.
        List details = new ArrayList();
        // Children are read as DOM nodes only to check their local name. Only a child named detail
        // is searched, and within it only element children are kept, so whitespace text is
        // dropped.
        for (Iterator parts = fault.getChildElements(); parts.hasNext();) {
            Node part = (Node) parts.next();
            if ("detail".equals(part.getLocalName())) {
                for (Iterator entries = ((SOAPElement) part).getChildElements(); entries.hasNext();) {
                    Object entry = entries.next();
                    if (entry instanceof Element) {
                        details.add(entry);
                    }
                }
            }
        }
        // toArray gives detailTexts a typed Element array; a fault with no detail yields an empty
        // array and so no detail strings.
        wsdmHandlerUtil.spoolFault(context, fault.getFaultActor(), fault.getFaultCode(), fault.getFaultString(),
            detailTexts((Element[]) details.toArray(new Element[details.size()])));
        return true;
    }

    /**
     * Axis has put the fault into the response message, which its handler chain keeps in that
     * form, so the fault is taken as it stands.
     */
    public boolean handleFault(MessageContext messageContext) {
        WsdmMessageContext context = getContext(messageContext);
        if (context == null) {
            return true;
        }
        AxisFault fault;
        try {
            // The casts expect the Axis message context and an AxisFault as the response's current
            // form. A ClassCastException, or a null pointer when no response message is set, is
            // caught as a RuntimeException and the fault goes unobserved.
            fault = (AxisFault) ((SOAPPart) ((org.apache.axis.MessageContext) messageContext).getResponseMessage()
                .getSOAPPart()).getCurrentMessage();
        } catch (RuntimeException e) {
            log.error("WsdmJaxRpcHandler.handleFault(): fault not read: " + e);
            return true;
        }
        String faultText = context.createSoapFaultString(fault);
        context.setResponseMessage(faultText);
        context.setResponseSize(faultText.length());
        // String.valueOf turns the fault code QName into its {namespace}local text; unlike the
        // client path, this call also passes the fault node.
        wsdmHandlerUtil.spoolFault(context, fault.getFaultActor(), String.valueOf(fault.getFaultCode()),
            fault.getFaultString(), fault.getFaultNode(), detailTexts(fault.getFaultDetails()));
        return true;
    }

    /**
     * Each fault detail as its name, "=" and its text.
     */
    private String[] detailTexts(Element[] details) {
        // A null array gives an empty result. Only the first child's value is used, so
        // <stackTrace>at A</stackTrace> gives stackTrace=at A and an empty element gives
        // stackTrace=. An element whose first child is another element gives its name followed by
        // =null, since DOM elements have a null node value.
        String[] faultDetails = new String[details == null ? 0 : details.length];
        for (int i = 0; i < faultDetails.length; i++) {
            Node text = details[i].getFirstChild();
            faultDetails[i] = details[i].getLocalName() + "=" + (text == null ? "" : text.getNodeValue());
        }
        return faultDetails;
    }

    public void destroy() {
        // Stops through a static call on WsdmHandlerUtil, not through this instance's
        // wsdmHandlerUtil.
        WsdmHandlerUtil.stop();
    }

    public QName[] getHeaders() {
        // The handler declares no SOAP header blocks as processed by it.
        return new QName[0];
    }

    private WsdmMessageContext getContext(MessageContext messageContext) {
        // Looks the context up by the transaction id property that handleRequest sets just before
        // spooling.
        return wsdmHandlerUtil.getHandlerContext((String) messageContext.getProperty(WsdmMessageContext.TRANSACTION_ID));
    }

    /**
     * Sets the message's text and size as the request or the response of the context.
     */
    private String setMessage(WsdmMessageContext context, SOAPMessage message, boolean request) throws Exception {
        // writeTo produces the message bytes. They are decoded as UTF-8 for the text, while the
        // size stays a byte count, so a two-byte character counts 2 in the size but 1 in the text.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);
        String text = out.toString("UTF-8");
        if (request) {
            context.setRequestMessage(text);
            context.setRequestSize(out.size());
        } else {
            context.setResponseMessage(text);
            context.setResponseSize(out.size());
        }
        // The text is returned so that handleRequest can parse the operation names from it.
        return text;
    }
}
