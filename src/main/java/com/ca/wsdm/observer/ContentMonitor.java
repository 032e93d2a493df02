/*
 * Takes ServiceRequestInfo observations from the input channel on its own thread and runs XPath
 * content monitoring on each one, which may put results on the output channel. Objects of any
 * other type are logged and dropped. The loop runs until the thread is interrupted. After that,
 * whatever is still queued is drained without blocking, so observations already sent are still
 * analysed.
 */
package com.ca.wsdm.observer;

import com.ca.unicenter.wsdm.wsdm31mmi.ServiceRequestInfo;
import com.ca.wsdm.util.WsdmLogger;

public class ContentMonitor implements Runnable {
    private static WsdmLogger log = WsdmLogger.getWsdmLogger("WsdmHandlerLog");

    private final OperationConfigPool ocPool;
    
    private final Channel inputChannel;
    private final Channel outputChannel;
    
    public ContentMonitor(OperationConfigPool pool, Channel inputChannel, Channel outputChannel) {
        this.ocPool = pool;
        this.inputChannel = inputChannel;
        this.outputChannel = outputChannel;
    }

    private void analyseSOAPMessage(ServiceRequestInfo sri) {
        log.debug("ContentMonitor: analyseSOAPMessage('" + sri.getTransactionInfo().getRequest() +"', '" + sri.getTransactionInfo().getResponse() + "')");
        if (sri != null) {
            // Builds a new analyzer for each message, all of them reading the same operation
            // configuration pool.
            new XPathContentAnalyzer(ocPool).doContentMonitoring(sri, outputChannel);
        }
    }
    
    public void run() throws IllegalStateException {
        Thread me = Thread.currentThread();
        String tname = me.getName();

        // The null check runs when run starts, not in the constructor, so a badly built monitor
        // fails only once its thread is started.
        if (inputChannel == null || outputChannel == null || ocPool == null)
            throw new IllegalStateException(tname
                + " unable to run: input channel, output channel or pool is null");
        
        Object nextObject;
        
        log.info(tname + " started");

        while (!me.isInterrupted()) {
            try {
                // Waits until an object arrives; an interrupt during the wait ends the loop
                // through the catch below.
                nextObject = inputChannel.receive();
                if (nextObject instanceof ServiceRequestInfo) {
                    analyseSOAPMessage((ServiceRequestInfo)nextObject);
                } else {
                   log.error("Invalid object " + nextObject + " received"); 
                }
            } catch (InterruptedException ie) {
                log.info(tname + " interrupted");
                break;
            }
        }
        
        log.debug("ContentMonitor - main loop finished");
        // receiveNoBlock returns null once the queue is empty, so this drain ends even if
        // producers have stopped.
        nextObject = inputChannel.receiveNoBlock();
        while (nextObject != null) {
            log.debug("ContentMonitor - clearing queue");
            if (nextObject instanceof ServiceRequestInfo) {
                analyseSOAPMessage((ServiceRequestInfo)nextObject);
            } else {
                log.error("Invalid object " + nextObject + " received");
            }
            nextObject = inputChannel.receiveNoBlock();
        }
        log.info(tname + " finished");
    }
}
