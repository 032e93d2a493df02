/*
 * Stand-in for the manager's client library (the real one is not to be had): a bean of its
 * SOAP interface, with the fields that the observer uses.
 */
package com.ca.unicenter.wsdm.wsdm31mmi;

/**
 * An operation of a registered service.
 */
public class OperationInfo implements java.io.Serializable {
}
