/*
 * Checked exception with only the default constructor and no message or data.
 */
package com.ca.wsdm.monitor;

public class PortNotFoundException extends Exception {
}
