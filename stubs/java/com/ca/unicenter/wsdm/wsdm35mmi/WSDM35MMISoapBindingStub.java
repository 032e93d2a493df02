/*
 * Stand-in for the manager's client library (the real one is not to be had): the manager port,
 * which makes each call as an Axis SOAP RPC call to its endpoint.
 */
package com.ca.unicenter.wsdm.wsdm35mmi;

import com.ca.unicenter.wsdm.wsdm31mmi.AlertInfo;
import com.ca.unicenter.wsdm.wsdm31mmi.AlertInfoBlock;
import com.ca.unicenter.wsdm.wsdm31mmi.FaultInfo;
import com.ca.unicenter.wsdm.wsdm31mmi.OperationInfo;
import com.ca.unicenter.wsdm.wsdm31mmi.RegisterServiceBlock;
import com.ca.unicenter.wsdm.wsdm31mmi.RequestMessageBlock;
import com.ca.unicenter.wsdm.wsdm31mmi.RuleBlock;
import com.ca.unicenter.wsdm.wsdm31mmi.RuleInfo;
import com.ca.unicenter.wsdm.wsdm31mmi.SecurityRelationshipBlock;
import com.ca.unicenter.wsdm.wsdm31mmi.SecurityRelationshipInfo;
import com.ca.unicenter.wsdm.wsdm31mmi.ServiceConfigurationBlock;
import com.ca.unicenter.wsdm.wsdm31mmi.ServiceRequestInfo;
import com.ca.unicenter.wsdm.wsdm31mmi.TransactionInfo;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Stub;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.axis.utils.JavaUtils;

public class WSDM35MMISoapBindingStub extends Stub implements Wsdm35MMI {

    /**
     * The namespace of the manager's operations and of its types, whose local names are the
     * class names.
     */
    public static final String NAMESPACE = "urn:wsdm35mmi";

    private static final Class[] BEANS = { AlertInfo.class, AlertInfoBlock.class, FaultInfo.class,
        OperationInfo.class, RegisterServiceBlock.class, RequestMessageBlock.class, RuleBlock.class,
        RuleInfo.class, SecurityRelationshipBlock.class, SecurityRelationshipInfo.class,
        ServiceConfigurationBlock.class, ServiceRequestInfo.class, TransactionInfo.class,
        ObserverInfo.class, PrefixTable.class };

    /**
     * A null service is kept as it is in this stub, so the first call fails in createCall, unlike
     * an Axis WSDL2Java-generated stub, which makes its own Service when given null.
     */
    public WSDM35MMISoapBindingStub(URL endpoint, javax.xml.rpc.Service service) {
        this.service = service;
        cachedEndpoint = endpoint;
    }

    /**
     * The user name, password, timeout and other properties set on this stub go with each call.
     */
    private Object invoke(String operation, Object[] args, Class returnClass) throws RemoteException {
        Call call;
        try {
            call = (Call) service.createCall();
        } catch (ServiceException e) {
            throw new AxisFault("could not create the call", e);
        }
        call.setTargetEndpointAddress(cachedEndpoint);
        call.setOperationName(new QName(NAMESPACE, operation));
        call.setUsername(cachedUsername);
        call.setPassword(cachedPassword);
        if (cachedTimeout != null) {
            call.setTimeout(cachedTimeout);
        }
        for (Iterator i = cachedProperties.entrySet().iterator(); i.hasNext();) {
            Map.Entry property = (Map.Entry) i.next();
            call.setProperty((String) property.getKey(), property.getValue());
        }
        // This stub registers the bean mappings again on every call and gives the call no
        // parameter or return types, SOAPAction or encoding style, whereas a WSDL2Java-generated
        // stub sets these from its operation descriptions and registers its mappings once.
        for (int i = 0; i < BEANS.length; i++) {
            String name = BEANS[i].getName();
            call.registerTypeMapping(BEANS[i], new QName(NAMESPACE, name.substring(name.lastIndexOf('.') + 1)),
                BeanSerializerFactory.class, BeanDeserializerFactory.class);
        }
        Object result = call.invoke(args);
        return returnClass == null ? result : JavaUtils.convert(result, returnClass);
    }

    public void sendRequests(RequestMessageBlock requests, ObserverInfo observerInfo) throws RemoteException {
        invoke("sendRequests", new Object[] { requests, observerInfo }, null);
    }

    public void sendAlerts(AlertInfoBlock alerts, ObserverInfo observerInfo) throws RemoteException {
        invoke("sendAlerts", new Object[] { alerts, observerInfo }, null);
    }

    public ServiceConfigurationBlock getConfiguration(ServiceConfigurationBlock current) throws RemoteException {
        return (ServiceConfigurationBlock) invoke("getConfiguration", new Object[] { current },
            ServiceConfigurationBlock.class);
    }

    public void registerService(RegisterServiceBlock service, ObserverInfo observerInfo, String[] supportedFeatures)
        throws RemoteException {
        invoke("registerService", new Object[] { service, observerInfo, supportedFeatures }, null);
    }

    public void registerWSDL(String wsdlUrl, ObserverInfo observerInfo, String[] supportedFeatures)
        throws RemoteException {
        invoke("registerWSDL", new Object[] { wsdlUrl, observerInfo, supportedFeatures }, null);
    }

    public String[] getAllCatalogWsdlUrls() throws RemoteException {
        return (String[]) invoke("getAllCatalogWsdlUrls", new Object[0], String[].class);
    }

    public void unregisterService(String ip, String service) throws RemoteException {
        invoke("unregisterService", new Object[] { ip, service }, null);
    }
}
