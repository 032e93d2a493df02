package com.ca.wsdm.monitor.connector;

/**
 * Names an MBean for RemoteMBeanServer; nothing in the observer creates one yet.
 */
public class WsdmObjectName {
}
