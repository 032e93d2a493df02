package com.ca.wsdm.observer;

import com.ca.wsdm.monitor.ObserverProperties;
import com.ca.wsdm.monitor.WsdmHandlerUtil;
import com.ca.wsdm.util.WsdmLogger;

import java.util.Hashtable;

/**
 * Holds one ObserverProperties per observation-type string in a table whose methods are
 * synchronized. A lookup for a type with no entry falls back to the server entry, then the client
 * entry.
 */
public class ObserverConfigPool {
    private static WsdmLogger log = WsdmLogger
        .getWsdmLogger("WsdmHandlerLog");

    private Hashtable obsProps = new Hashtable(2);
    
    private static final String SERVER = Integer.toString(WsdmHandlerUtil.SERVER_OBSERVATION_TYPE);
    private static final String CLIENT = Integer.toString(WsdmHandlerUtil.CLIENT_OBSERVATION_TYPE);

    public synchronized ObserverProperties getObserverProperties(String obsType) {
        ObserverProperties result = null;
        // On an empty table, the fallbacks find nothing too, so null is returned.
        if (obsProps != null && obsProps.size() > 0)
            result = (ObserverProperties)obsProps.get(obsType);
            
        if (result == null)
            result = (ObserverProperties)obsProps.get(SERVER);
        
        if (result == null)
            result = (ObserverProperties)obsProps.get(CLIENT);
        
        return result;
    }
    
    /**
     * A second set for the same observation type replaces the earlier entry.
     */
    public synchronized void setObserverProperties(ObserverProperties props) {
        String ot = props.getObservationType();
        obsProps.put(ot, props);
    }
}
