/*
 * Stand-in for the manager's client library (the real one is not to be had): the manager's SOAP
 * interface, as far as the observer calls it.
 */
package com.ca.unicenter.wsdm.wsdm35mmi;

import com.ca.unicenter.wsdm.wsdm31mmi.AlertInfoBlock;
import com.ca.unicenter.wsdm.wsdm31mmi.RegisterServiceBlock;
import com.ca.unicenter.wsdm.wsdm31mmi.RequestMessageBlock;
import com.ca.unicenter.wsdm.wsdm31mmi.ServiceConfigurationBlock;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface Wsdm35MMI extends Remote {

    void sendRequests(RequestMessageBlock requests, ObserverInfo observerInfo) throws RemoteException;

    void sendAlerts(AlertInfoBlock alerts, ObserverInfo observerInfo) throws RemoteException;

    /**
     * A block that comes back null is unchanged since the hash code that the caller sent.
     */
    ServiceConfigurationBlock getConfiguration(ServiceConfigurationBlock current) throws RemoteException;

    void registerService(RegisterServiceBlock service, ObserverInfo observerInfo, String[] supportedFeatures)
        throws RemoteException;

    void registerWSDL(String wsdlUrl, ObserverInfo observerInfo, String[] supportedFeatures) throws RemoteException;

    String[] getAllCatalogWsdlUrls() throws RemoteException;

    void unregisterService(String ip, String service) throws RemoteException;
}
