/*
 * Stand-in for the manager's client library (the real one is not to be had): an Axis service
 * whose ports are WSDM35MMISoapBindingStubs.
 */
package com.ca.unicenter.wsdm.wsdm35mmi;

import java.net.URL;

import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Service;

public class Wsdm35MMIServiceLocator extends Service implements Wsdm35MMIService {

    public Wsdm35MMI getWSDM35MMI(URL endpoint) throws ServiceException {
        return new WSDM35MMISoapBindingStub(endpoint, this);
    }
}
