/*
 * Processes each ServiceRequestInfo observation taken from the input channel and decides whether
 * to pass it on to the output channel. For each one it looks up the observer properties for its
 * observation type. It may register the service's WSDL with the manager and checks for a fault or
 * a breached threshold. It then runs content extraction, writes the local request log (and a QA
 * record when enabled), and finally forwards the observation. The request and response text is
 * cleared when message logging is off and nothing was violated. run loops until interrupted, then
 * drains the queue without blocking.
 */
package com.ca.wsdm.observer;

import com.ca.unicenter.wsdm.wsdm31mmi.SecurityRelationshipInfo;
import com.ca.unicenter.wsdm.wsdm31mmi.ServiceRequestInfo;
import com.ca.unicenter.wsdm.wsdm31mmi.TransactionInfo;
import com.ca.unicenter.wsdm.wsdm35mmi.ObserverInfo;
import com.ca.wsdm.commons.logging.Logger;
import com.ca.wsdm.monitor.HandlerImpl;
import com.ca.wsdm.monitor.ObserverProperties;
import com.ca.wsdm.monitor.ServiceRequest;
import com.ca.wsdm.monitor.connector.ExtWsdmInvocationHandler;
import com.ca.wsdm.util.OperationKey;
import com.ca.wsdm.util.WsdmLogger;
import com.ca.wsdm.util.WsdmProductInfo;
import com.ca.wsdm.util.WsdmProperties;

public class ObservationProcessor implements Runnable {
    private static WsdmLogger log = WsdmLogger
        .getWsdmLogger("WsdmHandlerLog");

    private static Logger localRequestLog =
        new Logger("LOCAL_REQUEST_LOG");

    /**
     * Static, so one QA logger is shared by all instances; it stays null, and QA records are
     * skipped, unless some constructor finds log.enable.qa true.
     */
    private static WsdmLogger qaLogger = null;

    private final XPathContentAnalyzer xpathContentAnalyzer;
    
    private final Channel inputChannel;
    private final Channel outputChannel;
    private final ObserverConfigPool obsConfPool;
    private final OperationConfigPool opConfPool;
    
    
    public ObservationProcessor(ObserverConfigPool obsConfPool, OperationConfigPool opConfPool, Channel inputChannel, Channel outputChannel) {
        this.obsConfPool = obsConfPool;
        this.opConfPool = opConfPool;
        this.inputChannel = inputChannel;
        this.outputChannel = outputChannel;
        xpathContentAnalyzer = new XPathContentAnalyzer(opConfPool);
        
        if (WsdmProperties.getBooleanProperty("log.enable.qa", false)) {
            qaLogger = WsdmLogger.getWsdmLogger("observer_qa");
            qaLogger.setTimestampEnabled(false);
        }
    }
    
    public void run() throws IllegalStateException {
        Thread me = Thread.currentThread();
        String tname = me.getName();

        if (obsConfPool == null || opConfPool == null || inputChannel == null || outputChannel == null)
            throw new IllegalStateException(tname
                + " unable to run: obsConfPool, opConfPool, inputChannel or outputChannel is null");
        
        Object nextObject;

        log.debug(tname + " started");
        while (!me.isInterrupted()) {
            try {
                nextObject = inputChannel.receive();
                if (nextObject instanceof ServiceRequestInfo) {
                    processObservation((ServiceRequestInfo)nextObject);
                } else {
                   log.error("Invalid object type " + nextObject + " received"); 
                }
            } catch (InterruptedException ie) {
                log.debug(tname + " interrupted");
                break;
            }
        }
        
        nextObject = inputChannel.receiveNoBlock();
        while (nextObject != null) {
            if (nextObject instanceof ServiceRequestInfo) {
                processObservation((ServiceRequestInfo)nextObject);
            } else {
                log.error("Invalid object " + nextObject + " received");
            }
            nextObject = inputChannel.receiveNoBlock();
        }
        log.debug(tname + " finished");
    }
    
    private void registerIfRequired(ServiceRequestInfo sri, ObserverProperties obsProps) {
        // Registration needs both checkRelationship and autoDiscover to be on.
        if ((!obsProps.getCheckRelationship())
        ||  (!obsProps.getAutoDiscover()))
            return;

        OperationKey opKey = new OperationKey(sri.getOperationName(),
            sri.getOperationNameSpace());
        OperationConfig opConf = opConfPool
            .getOperationConfig(opKey);
        SecurityRelationshipInfo sriRel = null;
        if (opConf != null)
            sriRel = opConf.getSecurityRelationshipInfo();
        
        // An operation that already has a security relationship is taken as registered, so nothing
        // is sent.
        if (sriRel != null)
            return;

        String wsdlUrl = sri.getPortAddress();
        
        // An empty port address, or one that is a single space, counts as missing.
        if (wsdlUrl == null || wsdlUrl.equals("") || wsdlUrl.equals(" ")) {
            log.error("ObservationProcessor.registerIfRequired(): portNotFound");
            return;
        }

        //
        // Look for a remote handler connection
        //
         ExtWsdmInvocationHandler wsdmManager = HandlerImpl.getPullConnection();
       
        // Without a pull connection, the registration is only logged as an error and skipped.
        if (wsdmManager == null) {
            log.error("ObservationProcessor.registerIfRequired(): remote server not created");
        }
        else {
            // Integer.parseInt throws NumberFormatException if the handler type is not numeric,
            // and that exception leaves processObservation.
            wsdmManager.registerWSDL(wsdlUrl, new ObserverInfo(HandlerImpl.getObserverIp(),
                            Integer.parseInt(HandlerImpl.getHandlerType()),
                            new WsdmProductInfo().getVersion()), null);
        }
    }
    
    private void writeQaLogRecord(ServiceRequestInfo sri){
        String type = "";
        String transactionType = "";
        TransactionInfo transInfo = sri.getTransactionInfo();
        if ( transInfo != null ) {
            transactionType = transInfo.getTransactionId();
        }
        String requestText = "Request: Operation Name=" + sri.getOperationName()
        + ", Port Address=" + sri.getPortAddress()
        + ", Service Namespace=" + sri.getOperationNameSpace()
        + ", Request Size=" + sri.getRequestSize()
        + ", Response Size=" + sri.getResponseSize();
        // Keeps what follows the first dot: "a.b.c" gives "b.c". With no dot, indexOf gives -1, so
        // the whole id is kept. With no transaction info, the type is empty.
        type = transactionType.substring(transactionType.indexOf('.') + 1);
        qaLogger.writeToWsdmLogger("Type=" + type
            + ", " + requestText
            + ", Handler Type=" + HandlerImpl.getHandlerType());
    }
    
    private void doObserverLogging(ServiceRequestInfo sri) {
        ServiceRequest request = new ServiceRequest(sri, HandlerImpl.getHandlerType(),
                        HandlerImpl.getObserverIp());
        request.setMonitorTime(System.currentTimeMillis());
        
        request.log(localRequestLog);
        if (qaLogger != null) {
            writeQaLogRecord(sri);
        }
    }

    private void processObservation(ServiceRequestInfo sri) {
        // The observation type is turned into the string key used by ObserverConfigPool.
        ObserverProperties obsProps = obsConfPool.getObserverProperties(Integer.toString(sri.getObservationType()));

        registerIfRequired(sri, obsProps);
                
        boolean violated = sri.getFaultInfo() != null || thresholdsViolated(sri);
        // This reduces to "not standalone, or violated". For example, in standalone mode an
        // observation with no fault and no breached threshold is not forwarded.
        boolean forward = !(obsProps.getStandaloneMode() && !violated) || violated;

        // Extraction and logging run for every observation, forwarded or not, and before the text
        // may be cleared below.
        xpathContentAnalyzer.doContentExtraction(sri);

        doObserverLogging(sri);

        if (forward) {
            // The request and response text is kept only if message logging is on or the
            // observation was violated.
            if (!((obsProps.getMessageLogging()) || violated)) {
                if (sri.getTransactionInfo() != null){
                    sri.getTransactionInfo().setResponse("");
                    sri.getTransactionInfo().setRequest("");
                }
            }
            // If the output channel is full, send refuses the observation and it is not forwarded.
            outputChannel.send(sri);
        }
    }
    
    /**
     * Each limit is checked only when it is above zero, and reaching it counts as a breach. With a
     * duration threshold of 500 and a duration of 500, this returns true. With no operation config
     * or no security relationship, it returns false.
     */
    private boolean thresholdsViolated(ServiceRequestInfo sri) {
        OperationKey opKey = new OperationKey(sri.getOperationName(),
            sri.getOperationNameSpace());
        OperationConfig opConf = opConfPool
            .getOperationConfig(opKey);
        SecurityRelationshipInfo sriRel;
        
        if (opConf != null) {
            sriRel = opConf.getSecurityRelationshipInfo();
            if (sriRel != null) {
                long reqSizeThreshold;
                long respSizeThreshold;
                long durationThreshold;

                durationThreshold   = sriRel.getDurationThreshold();                        
                if (durationThreshold > 0 && sri.getDuration() >= durationThreshold) {
                    return true;
                }
                reqSizeThreshold = sriRel.getRequestSizeThreshold();                        
                if (reqSizeThreshold > 0 && sri.getRequestSize() >= reqSizeThreshold) {
                    return true;
                }
                
                respSizeThreshold    = sriRel.getResponseSizeThreshold();                        
                if (respSizeThreshold > 0 && sri.getResponseSize() >= respSizeThreshold) {
                    return true;
                }
            
            }
        }
        return false;
    }
}
