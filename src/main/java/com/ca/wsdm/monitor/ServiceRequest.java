/*
 * Wraps a ServiceRequestInfo with the handler type, the observer address and a monitor time, and
 * writes them as one key=value line through the given Logger. generateTransactionId is a static,
 * synchronized counter for the whole process and does not depend on any instance.
 */
package com.ca.wsdm.monitor;

import com.ca.unicenter.wsdm.wsdm31mmi.FaultInfo;
import com.ca.unicenter.wsdm.wsdm31mmi.ServiceRequestInfo;
import com.ca.unicenter.wsdm.wsdm31mmi.TransactionInfo;
import com.ca.wsdm.commons.logging.Logger;

/**
 * One observation as the local request log records it.
 */
public class ServiceRequest {

    /**
     * Taken once when the class loads, so every id in one process shares this prefix and a restart
     * gives a new one.
     */
    private static final long START = System.currentTimeMillis();

    /**
     * Guarded by the synchronized generateTransactionId, and the first id ends in .1 because the
     * increment comes before use.
     */
    private static long lastTransactionNumber = 0;

    private final ServiceRequestInfo info;

    private final String handlerType;

    private final String observerIp;

    /**
     * Stays 0 until setMonitorTime is called, and is logged that way.
     */
    private long monitorTime;

    public ServiceRequest(ServiceRequestInfo info, String handlerType, String observerIp) {
        this.info = info;
        this.handlerType = handlerType;
        this.observerIp = observerIp;
    }

    /**
     * Unique in this process: the start time of the observer's clock and a running number, such
     * as "1766000000000.42".
     */
    public static synchronized String generateTransactionId() {
        return START + "." + (++lastTransactionNumber);
    }

    public void setMonitorTime(long monitorTime) {
        this.monitorTime = monitorTime;
    }

    /**
     * Writes one line for the observation.
     */
    public void log(Logger logger) {
        // Missing transaction or fault info is printed as null instead of failing the line.
        TransactionInfo ti = info.getTransactionInfo();
        FaultInfo fault = info.getFaultInfo();
        logger.info("monitorTime=" + monitorTime
            + " observer=" + observerIp
            + " handlerType=" + handlerType
            + " transactionId=" + (ti == null ? null : ti.getTransactionId())
            + " operation={" + info.getOperationNameSpace() + "}" + info.getOperationName()
            + " port=" + info.getPortAddress()
            + " duration=" + info.getDuration()
            + " requestSize=" + info.getRequestSize()
            + " responseSize=" + info.getResponseSize()
            + " userID=" + (ti == null ? null : ti.getUserID())
            + " fault=" + (fault == null ? null : fault.getFaultString()));
    }
}
