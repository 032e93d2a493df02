package com.ca.wsdm.monitor.connector;

/**
 * Only gets thrown when the current connector has an invalid syntax.
 */
public class InvalidConnectorException extends Exception
{
    /** The reason for this exception */
    private String reason = null;

    /**
     * Construct an exception for a defective connector 
     * @param reason The reason for the exception
     */
    public InvalidConnectorException( String reason )
    {
        // Not passed to super, so getMessage() below supplies it, and getLocalizedMessage() and
        // toString() use it too.
        this.reason = reason;
    }

    /**
     * Return the reason for this exception
     */
    public String getMessage()
    {
        return reason;
    }
}
