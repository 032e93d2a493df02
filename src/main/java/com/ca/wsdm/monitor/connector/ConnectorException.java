package com.ca.wsdm.monitor.connector;

/**
 * Recoverable exception of ManagerConnector.
 * <code>targetException</code> reflects the exception that caused this
 * exception. 
 */
public class ConnectorException extends Exception {

    /**
     * Kept in its own field rather than passed to super, so getCause() returns null and only
     * getTargetException() gives this exception back.
     */
    private Exception exception = null;


    /**
     * Construct a default exception for the connector 
     */
    public ConnectorException () {
	super();
    }


    /**
     * @param reason the reason for the exception.
     */
    public ConnectorException (String reason) {
	super(reason);
    }


    /**
     * Construct a connector with pointer to the exception that triggered this exception.
     * @param reason the reason for the exception.
     * @param exception the exception that triggered this exception.
     */
    public ConnectorException (String reason, Exception exception) {
	super (reason);
	this.exception = exception;
    }

    /**
     * Returns the exception that caused this exception.
     * @return A pointer to the exception that caused this exception if, 
     * there used ConnectorException (String reason, Exception exception) 
     * to construct this exception, otherwise returns <b>null</b>.
     */
    public Exception getTargetException () {
	// Null unless the two-argument constructor was used with a non-null exception.
	return exception;
    }

}
