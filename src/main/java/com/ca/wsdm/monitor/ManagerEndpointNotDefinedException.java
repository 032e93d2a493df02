/*
 * Checked exception that carries no message or cause.
 */
package com.ca.wsdm.monitor;

public class ManagerEndpointNotDefinedException extends Exception{
	
    public ManagerEndpointNotDefinedException(){
    	super();
    }

}
