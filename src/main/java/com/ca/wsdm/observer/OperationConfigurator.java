/*
 * Each run fetches configuration from the manager and applies it to the pool. It sends the pool's
 * current rule and relationship hash codes in an otherwise empty block, then passes whatever block
 * comes back to setConfiguration. That method ignores a null reply, or one with neither block.
 */
package com.ca.wsdm.observer;

import com.ca.unicenter.wsdm.wsdm31mmi.ServiceConfigurationBlock;
import com.ca.wsdm.monitor.connector.ExtWsdmInvocationHandler;
import com.ca.wsdm.util.WsdmLogger;

import java.util.TimerTask;

/**
 * The operation configurator fetches the configuration from the WSDM manager
 * and sets it on the OperationConfigPool.
 * 
 */
public class OperationConfigurator extends TimerTask {

    private static WsdmLogger log = WsdmLogger
            .getWsdmLogger("WsdmHandlerLog");

    private final ExtWsdmInvocationHandler wsdmManager;

    private final OperationConfigPool opConfPool;

    public OperationConfigurator(final OperationConfigPool operationConfigPool,
        final ExtWsdmInvocationHandler wsdmInvocationHandler) {
        opConfPool = operationConfigPool;
        wsdmManager = wsdmInvocationHandler;
    }

    /**
     * If either field is null, run throws instead of skipping. On a java.util.Timer, an exception
     * thrown from a task ends the timer's thread, so no later runs happen.
     */
    public void run() throws IllegalStateException {
        final String threadName = Thread.currentThread().getName(); 
        if ((opConfPool != null) && (wsdmManager != null)) {
            ServiceConfigurationBlock newConfig = wsdmManager
                    .getConfiguration(opConfPool.getEmptyConfiguration());
            opConfPool.setConfiguration(newConfig);
        } else {
            throw new IllegalStateException(threadName + " OperationConfigurator unable to run: opConfPool or wsdmManager is null");
        }
    }
}
