/*
 * Stand-in for the manager's client library (the real one is not to be had): the service that
 * hands out manager ports.
 */
package com.ca.unicenter.wsdm.wsdm35mmi;

import java.net.URL;

import javax.xml.rpc.ServiceException;

public interface Wsdm35MMIService {

    Wsdm35MMI getWSDM35MMI(URL endpoint) throws ServiceException;
}
