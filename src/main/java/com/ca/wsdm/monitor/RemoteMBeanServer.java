package com.ca.wsdm.monitor;

import com.ca.wsdm.monitor.connector.WsdmObjectName;

/**
 * The interface could be realized in order to invoke remote MBean operation in
 * some specific context.
 */
public interface RemoteMBeanServer {   
    
    /**
     * A method (with the same parameters as the MBeanServerConnection
     * method), which actually calls remote MBean operation
     * 
     * @param oname MbeanName object identifying the MBean
     * 
     * @param operationName The name of the operation to be invoked.
     * 
     * @param params An array containing the parameters to be set for the
     * MBean's operation. Each parameter is an Object. The order of the params
     * must match the order of the types parameter.
     * 
     * @param types An array containing parameter's types
     * 
     * @return The object returned by the operation, which represents the result
     * of invoking the operation on the MBean specified.
     */
    Object invoke(WsdmObjectName oname, String operationName, Object[] params,
            String[] types);
    
    /**
     * A method (with the same parameters as the MBeanServerConnection
     * method), which actually calls remote MBean attribute getter-method
     * 
     * @param oname MbeanName object identifying the MBean
     * 
     * @param attribute The name of the attribute to be read.
     * 
     * @return The value of the attribute
     */
    Object getAttribute(WsdmObjectName oname, String attribute);
    
    /**
     * This method should be called when we don't need to use
     * this connection anymore in order to perform all the necessary
     * cleanups
     */
    void close();

}
