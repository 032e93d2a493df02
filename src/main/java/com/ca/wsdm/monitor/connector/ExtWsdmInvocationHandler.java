package com.ca.wsdm.monitor.connector;

import com.ca.unicenter.wsdm.wsdm31mmi.RegisterServiceBlock;
import com.ca.unicenter.wsdm.wsdm31mmi.ServiceConfigurationBlock;
import com.ca.unicenter.wsdm.wsdm35mmi.ObserverInfo;

import java.util.ArrayList;
import java.util.List;

/** This Interface is implemented by WSDM invocation handler implementation classes
 *  to provide the WSDM observer the required policy for a standard handler.
 */
public interface ExtWsdmInvocationHandler
{
    /**
     * Status codes of sendAlerts and sendRequests. FAILED means a null or empty list or a failed
     * call. FATAL means no port or no security token.
     */
    public static final int TRANSMISSION_OK = 0;
    public static final int TRANSMISSION_FAILED = 1;
    public static final int TRANSMISSION_FATAL = 2;

    /** Sends the given alerts to the manager.
     * @return TRANSMISSION_OK if OK.
     */
    public int sendAlerts (List anAlerts);
    
    /** Submits all alerts to a manager in the input parameter as an array all at once.
     */
    public void submitAlerts (ArrayList alertInfo);

    /** Sends the given requests to the manager.
     * @return TRANSMISSION_OK if OK.
     */
    public int sendRequests (List anServiceRequestInfo);
    
    /**
     * Submits all requests in one block; no status is returned to the caller.
     */
    public void submitRequests (ArrayList requests);
    
    /**
     * Register a WSDL in the catalog, based on the given URL.
     */
    public void registerWSDL(String wsdlUrl, ObserverInfo observerInfo, String[] supportedFeatures);
    

    /**
     * Register a new service in the topology.
     */
    public void registerService(RegisterServiceBlock request, ObserverInfo observerInfo, String[] supportedFeatures);

    
    /**
     * Unregister service with given ip and name.
     */
    public void unregisterService (java.lang.String ip, java.lang.String service);


    /**
     * Retrieves config properties from the manager.
     */
    public ServiceConfigurationBlock getConfiguration(ServiceConfigurationBlock request);

    /**
     * Returns a string array of all wsdls in the catalog.
     */
    public String[] getAllCatalogWsdlUrls();


    /**
     * Returns the time to wait before attempting to reconnect.
     */
    public long waitToConnect();
}
