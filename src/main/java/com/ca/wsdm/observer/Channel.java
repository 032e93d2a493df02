/*
 * A blocking first-in, first-out queue of objects that connects the observer's threads, guarded by
 * the instance's own monitor. Producers call send, which appends and wakes every waiting receiver;
 * consumers take from the front with receive, a timed receive, or receiveNoBlock.
 */
package com.ca.wsdm.observer;

import com.ca.wsdm.util.WsdmLogger;

import java.util.LinkedList;

public class Channel {
    private static WsdmLogger log = WsdmLogger
        .getWsdmLogger("WsdmHandlerLog");


    private LinkedList queue = new LinkedList();
    /**
     * Zero or less, the default -1 included, means the queue has no size limit.
     */
    private int queueSizeMax = -1;

    public Channel() {
    }

    public Channel(int queueSizeMax) {
        this.queueSizeMax = queueSizeMax;
    }
       
    public synchronized Object receive() throws InterruptedException {
        // The check is repeated after every wakeup because notifyAll wakes all receivers and
        // another one may already have taken the object.
        while (queue.isEmpty()) {
            wait();
        }
        return queue.removeFirst();
    }

    public synchronized Object receive(long timeout) throws InterruptedException {
        // Waits at most once, so a wakeup that finds the queue empty again returns null before the
        // timeout ends; a timeout of 0 or less never waits.
        if (timeout > 0 && queue.isEmpty()) {
            wait(timeout);
        }
        if (queue.isEmpty())
            return null;
        return queue.removeFirst();
    }

    public synchronized Object receiveNoBlock() {
        if (queue.isEmpty()) {
            return null;
        }
        return queue.removeFirst();
    }

    public synchronized boolean send(Object input) {
        boolean result = false;
        if (input != null) {
            // When the queue is full, the object is dropped and false is returned; the caller is
            // not blocked.
            if (queueSizeMax <= 0 || queue.size() < queueSizeMax) {
                queue.addLast(input);
                notifyAll();
                result = true;
            } else {
              log.warn("Channel full, new Object not added");
            }
        } else {
            log.error("Attempt to send null ignored");
        }
        return result;
    }
}
