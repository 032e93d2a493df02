package com.ca.wsdm.observer;

import com.ca.unicenter.wsdm.wsdm31mmi.ServiceRequestInfo;
import com.ca.wsdm.monitor.ObserverProperties;
import com.ca.wsdm.monitor.connector.ExtWsdmInvocationHandler;
import com.ca.wsdm.util.WsdmLogger;

import java.util.LinkedList;

/**
 * Batches objects of one type from a Channel and sends them to the WSDM manager, retrying a failed
 * batch with a growing delay.
 */
public class BulkSender implements Runnable {
    private static WsdmLogger log = WsdmLogger
        .getWsdmLogger("WsdmHandlerLog");

    private final Channel channel;
    
    private final Class objType;
    
    private final ExtWsdmInvocationHandler wsdmManager;
    
    private int maxBatchSize;
    
    private int maxAgeBeforeProcessing;
    
    private int maxWaitingBeforeProcessing;
    
    private int minBatchSize;
            
    public BulkSender(ObserverProperties obsProps, Channel channel, ExtWsdmInvocationHandler wsdmManager, Class objType) {
        this.channel = channel;
        this.wsdmManager = wsdmManager;
        this.objType = objType;
        
        maxBatchSize = obsProps.getQueueSizeMax();
        minBatchSize = obsProps.getQueueSizeMin();
    
        // A maxBatchSize of 0 or less means no upper limit, so the clamp applies only when a
        // positive maximum exists.
        if (minBatchSize > maxBatchSize && maxBatchSize > 0) {
            log.error("minBatchSize " + minBatchSize + " > maxBatchSize " + maxBatchSize + ", setting to maxBatchSize");
            minBatchSize = maxBatchSize;
        }
    
        // The wait period is in minutes and is held in milliseconds; for example, a wait period of
        // 5 gives 300000 ms.
        maxAgeBeforeProcessing = obsProps.getWaitPeriod() * 60 * 1000;
        // A batch is collected for at most 60000 ms after its first accepted object.
        maxWaitingBeforeProcessing = 1 * 60 * 1000;

        log.debug("new BulkSender("+objType.getName()+") min="+minBatchSize+", max="+maxBatchSize);
    }
    
    /**
     * Returns the sleep before retry number attempts, or 0 to mean give up. Attempts 1 to 4 give
     * attempts tenths of the maximum age; with 300000 ms that is 30000, 60000, 90000 and 120000
     * ms. A maximum age of 0 abandons the batch after the first failure.
     */
    private long getDelay(int attempts) {
        long maxBackoffDelay = getMaxAgeBeforeProcessing();

        if (attempts < 0 || attempts >= 5)
            return 0;

        long delay = (attempts * maxBackoffDelay) / 10;
        return delay;
    }

    /*
     *  No buffer can be too big without limit
     *  therefore each attempt to resend the
     *  buffer limits the number of objects 
     *  that will be resent
     */
    private void processBuffer(LinkedList buffer) {
        log.debug("processBuffer(buffer size"+buffer.size()+")");
        long startTime = System.currentTimeMillis();
        String tname = Thread.currentThread().getName();

        // send the buffer
        boolean sendsuccess = sendBuffer(buffer);
        
        // Each retry makes the same decision as sendBuffer: only a transient failure leads to
        // another attempt.
        int tries = 0;
        while (!sendsuccess) {
            tries++;
            long delay = getDelay(tries);
            // Setting success ends the loop without sending; the caller then clears the buffer, so
            // the objects are lost.
            if (delay <= 0) {
                log.error("Abandoning buffer resend after "+(tries-1)+" attempts; "+buffer.size()+" "+objType.getName()+" objects discarded" );
                sendsuccess = true;
                continue;
            }
            try {
                // An interrupt during this sleep skips the drain but still leads to the resend
                // below; the interrupt is kept, so the later retries don't wait and run() ends.
                Thread.sleep(delay);
                // Add any objects on the channel to the buffer
                Object nextObject = channel.receiveNoBlock();
                while (nextObject != null) {
                    if (objType.isInstance(nextObject)) {
                        // Objects that arrived during the backoff are appended. When the buffer is
                        // at its positive maximum, the oldest object is dropped first, so the size
                        // never grows past maxBatchSize.
                        if (maxBatchSize > 0 && buffer.size() >= maxBatchSize) {
                            Object discarded = buffer.removeFirst();
                            log.error("send buffer overflow " + discarded.getClass().getName()+" discarded");
                        }
                        buffer.addLast(nextObject);
                    } else {
                        log.error("Invalid object type "
                                + nextObject + " recieved");
                    }

                    nextObject = channel.receiveNoBlock();
                }
            } catch (InterruptedException ie) {
                log.info(tname + " Interrupted");
                Thread.currentThread().interrupt();
            }
            
            sendsuccess = sendBuffer(buffer);
        }
    }

    /**
    * Determines the type of object to be sent and invokes the
    * correct WSDM Manager method, then analyses the response
    * @param buffer   Objects to be sent
    */
    private boolean sendBuffer(LinkedList buffer) {
        int errorCode;
        if (objType.equals(ServiceRequestInfo.class)) {
            // Only a buffer of ServiceRequestInfo objects goes out as requests; every other type
            // is sent as alerts.
            errorCode = wsdmManager.sendRequests(buffer);
        } else {
            errorCode = wsdmManager.sendAlerts(buffer);
        }
        log.debug("sendBuffer: sent " + buffer.size() + " "+objType.getName()+" objects; result "+errorCode);

        // a transient failure is retried, a permanent one is given up
        if (errorCode == ExtWsdmInvocationHandler.TRANSMISSION_FAILED) {
            log.warn("Failed to send " + buffer.size() + " "+objType.getName()+" objects to manager");
            return false;
        }
        if (errorCode == ExtWsdmInvocationHandler.TRANSMISSION_FATAL) {
            log.error("Permanent failure to send " + buffer.size() + " "+objType.getName()+" objects to manager");
        }

        // A permanent failure and any unknown code count as done, so the batch is not retried.
        return true;
    }
    
    public int getMaxBatchSize() {
        return maxBatchSize;
    }
    
    public int getMaxAgeBeforeProcessing() {
        return maxAgeBeforeProcessing;
    }
    
    public int getMinBatchSize() {
        return minBatchSize;
    }
             
    public void run() throws IllegalStateException {
        Thread me = Thread.currentThread();
        String tname = me.getName();

        if (channel == null || wsdmManager == null || objType == null)
            throw new IllegalStateException(tname
                + " unable to run: channel, wsdmManager or objType is null");
        
        boolean child = true;
        boolean firstObject;
        Object nextObject;
        long bufferTimeout = 0;
        LinkedList buffer = new LinkedList();
        
        log.info(tname + " started");
        
        // Blocks for the first object, then keeps collecting until minBatchSize is reached or the
        // 60 s deadline from the first accepted object passes.
        while (!me.isInterrupted()) {
            try {
                nextObject = channel.receive();
                
                firstObject = true;
                child = true;
                while (child) {
                    long timeNow = System.currentTimeMillis();
                    if (objType.isInstance(nextObject)) {
                        if (firstObject) {
                            firstObject = false;
                            // The deadline is fixed when the first object of the right type
                            // arrives; later objects do not extend it.
                            bufferTimeout = timeNow + maxWaitingBeforeProcessing;
                        }
                        buffer.addLast(nextObject);
                        // With minBatchSize of 1 or less, each object is sent as soon as it
                        // arrives.
                        if (buffer.size() >= minBatchSize)
                            child = false;
                    } else {
                        log.error("Invalid object type "
                                + nextObject + " received");
                    }
                
                    if (child) {
                        // Waits only for the rest of the deadline. For example, 45000 ms after the
                        // first object, this waits at most 15000 ms. A timeout of 0 or less
                        // returns at once, with null if the queue is empty. Before the first
                        // object of the right type it waits as long as it takes.
                        nextObject = firstObject ? channel.receive() : channel.receive(bufferTimeout - timeNow);
                        if (nextObject == null) {
                            child = false;
                        }
                    }
                }
                /*
                 *  Send the contents of the buffer
                 */
                log.debug("run - buffer size = "+buffer.size());
                // The same list is reused, so it must be cleared only after processBuffer returns.
                processBuffer(buffer);
                
                /*
                 *  Rebuild the buffer
                 */
                buffer.clear();
            } catch (InterruptedException ie) {
                log.info(tname + "(" + objType.getName() + ") interrupted");
                break;
            }
        }

        /*
         * If the channel has any more objects in it
         * add them to the buffer, then send it 
         * before returning.
         */
        log.debug("BulkSender("+objType.getName()+").run() - run loop finished, buffer size = "+buffer.size());
        // After an interrupt, whatever is still queued is sent in batches of minBatchSize, and any
        // remainder is sent as a final batch.
        nextObject = channel.receiveNoBlock();
        while (nextObject != null) {
            if (objType.isInstance(nextObject)) {
                buffer.addLast(nextObject);
                if (buffer.size() >= minBatchSize) {
                    processBuffer(buffer);
                    buffer.clear();
                }
            } else {
                log.error("Invalid object type "
                        + nextObject + " received");
            }
        
            nextObject = channel.receiveNoBlock();
        }

        if (buffer.size() > 0) {
            log.debug("BulkSender("+objType.getName()+")sending final buffer");
            processBuffer(buffer);
        }
        log.info(tname + "(" + objType.getName() + ") finished");
    }
}
