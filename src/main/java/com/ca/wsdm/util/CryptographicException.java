package com.ca.wsdm.util;

/**
 * No token for the secured manager could be had.
 */
public class CryptographicException extends Exception {

    public CryptographicException(String message) {
        super(message);
    }
}
