package com.ca.wsdm.monitor.connector;

import com.ca.wsdm.monitor.ObserverProperties;
import com.ca.wsdm.util.WsdmLogger;

import javax.naming.NamingException;

/**
 * Responsible to create the InvocationHandler.
 */
public class InvocationHandlerFactory 
{
    private static WsdmLogger log = WsdmLogger.getWsdmLogger("WsdmHandlerLog");

    /**
     * Creates a SOAP invocation handler for the manager endpoint of the given
     * properties. Returns null if it cannot be created.
     */
    public static synchronized Object createConnector(int connectorType, ObserverProperties properties) 
    {
        // Each call builds a new SOAP handler for the manager endpoint in properties. A
        // NamingException yields null, so callers must check the result.
        try 
        {
            return new ExtSOAPInvocationHandler(properties.getManagerSoapEndpoint());
        } 
        catch (NamingException e)
        {
            log.error("InvocationHandler(): " + e.getMessage());
            return null;
        }
    }
}
