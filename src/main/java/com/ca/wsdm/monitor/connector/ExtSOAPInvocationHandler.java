/*
 * Sends observer data (alerts and service requests) and registration and catalog calls to the
 * manager through a SOAP port that is fetched lazily from ManagerConnectorFactory and shared by
 * every method. Each send method copies the caller's list into an array, may blank the SOAP
 * request and response text, wraps the array in a block with an ObserverInfo, and maps the outcome
 * to a TRANSMISSION_xxx code. When the endpoint is secured, every call first sets a fresh token as
 * the stub's password property. A failed sendRequests records a time in badConnectionTime, and
 * waitToConnect turns that time into a backoff delay.
 */
package com.ca.wsdm.monitor.connector;

import com.ca.unicenter.wsdm.wsdm31mmi.AlertInfo;
import com.ca.unicenter.wsdm.wsdm31mmi.AlertInfoBlock;
import com.ca.unicenter.wsdm.wsdm31mmi.RegisterServiceBlock;
import com.ca.unicenter.wsdm.wsdm31mmi.RequestMessageBlock;
import com.ca.unicenter.wsdm.wsdm31mmi.ServiceConfigurationBlock;
import com.ca.unicenter.wsdm.wsdm31mmi.ServiceRequestInfo;
import com.ca.unicenter.wsdm.wsdm31mmi.TransactionInfo;
import com.ca.unicenter.wsdm.wsdm35mmi.ObserverInfo;
import com.ca.unicenter.wsdm.wsdm35mmi.WSDM35MMISoapBindingStub;
import com.ca.unicenter.wsdm.wsdm35mmi.Wsdm35MMI;
import com.ca.wsdm.monitor.HandlerImpl;
import com.ca.wsdm.monitor.ManagerConnectorFactory;
import com.ca.wsdm.monitor.ObserverProperties;
import com.ca.wsdm.util.CryptographicException;
import com.ca.wsdm.util.SecureMMICrypto;
import com.ca.wsdm.util.WsdmLogger;
import com.ca.wsdm.util.WsdmProductInfo;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.naming.NamingException;

/** Sends observer data to the manager through its SOAP port.
 */
public class ExtSOAPInvocationHandler implements ExtWsdmInvocationHandler
{
    private static WsdmLogger log = WsdmLogger.getWsdmLogger("WsdmHandlerLog");
    
    /** end point for getting a port. */
    private String extManagerSoapEndpoint = null;

    /**
     * Stays null until initializePort finds a factory. Every public call retries initialization
     * while it is still null, so a handler built before the factory exists can recover later.
     */
    private Wsdm35MMI port = null;

    /**
     * Zero means no failure is recorded. Otherwise it holds the System.currentTimeMillis() value
     * of the last failed sendRequests. Reads and writes happen only inside synchronized(this).
     */
    private Long badConnectionTime = new Long(0); 
    /**
     * Set only in the constructor. It decides whether every later call casts the port to
     * WSDM35MMISoapBindingStub and attaches a token.
     */
    private boolean isManagerEPSecured = false;
    
    /**
     * The endpoint must be non-null, because indexOf would throw on null. Creating the port here
     * may still leave it null, and that is not an error at this point.
     */
    public ExtSOAPInvocationHandler(String extManagerSoapEndpoint) throws NamingException
    {
        this.extManagerSoapEndpoint = extManagerSoapEndpoint;       
        if (extManagerSoapEndpoint.indexOf("https") != -1)
        	isManagerEPSecured = true;
        
        initializePort();
    }

    /**
     * The TRANSMISSION_xxx code from sendAlerts is discarded, so callers of this method never
     * learn whether delivery succeeded.
     */
    public void submitAlerts (ArrayList alertInfo)
    {
        this.sendAlerts (alertInfo);
    }

    /**
     * Creates a block of alerts and sends it to the manager.
     * Returns one of the TRANSMISSION_xxx status codes.
     */
    public int sendAlerts(List anAlerts)
    {
        AlertInfo[] alerts;
        int count = 0;

        // A null list returns TRANSMISSION_FAILED at once, without touching the port.
        if (anAlerts!=null)
        {
            // add alert to the alert array
            alerts = new AlertInfo[anAlerts.size()];
            // The array is sized to the list, and count tracks how far it is filled. After the
            // loop count equals the list size, so an empty list gives count 0.
            for (Iterator i=anAlerts.iterator(); i.hasNext();)
            {
                AlertInfo alert = (AlertInfo) i.next();

                // Don't send the SOAP messages if sendSOAP != true
                if (!HandlerImpl.getSendSoap())
                {
                    // This uses the global send flag, not per-type properties. The caller's
                    // TransactionInfo objects are changed in place, so they keep empty request and
                    // response text after this call.
                    TransactionInfo trs[] = alert.getTransactionInfoArray();
                    if (trs != null && trs.length > 0)
                    {
                        for (int e=0; e<trs.length; e++)
                        {
                            TransactionInfo ti = trs[e];
                            ti.setRequest("");
                            ti.setResponse("");
                        }
                    }
                }
                alerts[count++] = alert;
            }

            if (log.isDebugEnabled())
                log.debug("ExtSOAPInvocationHandler.submitAlerts(): alertsAdded "+count);

            // Create alert block to send
            AlertInfoBlock request = new AlertInfoBlock();

            // The block carries the handler type and observer location next to the alerts. The
            // manager gets the same values again in ObserverInfo at send time.
            request.setAlertInfoArray (alerts);
            request.setHandlerType(HandlerImpl.getHandlerType());
            request.setObserverLocation(HandlerImpl.getObserverIp());
            request.setCount(count);

            // This retry comes after the block is built, so even an empty list can trigger a port
            // lookup.
            if (port == null)
                initializePort();

            if (port == null)
            {
                log.error("SOAPInvocationHandler.invoke: null port");
                return ExtWsdmInvocationHandler.TRANSMISSION_FATAL;
            }
            else
            {
                // An empty list reaches this point with a usable port and still returns
                // TRANSMISSION_FAILED, without sending anything.
                if (count > 0)
                {
                    try
                    {
                        if (log.isDebugEnabled()) 
                            log.debug("ExtSOAPInvocationHandler.submitAlerts():calling sendAlertss request block size is " + request.getCount());
                        // Integer.parseInt throws NumberFormatException for a non-numeric handler
                        // type. The final catch turns that into TRANSMISSION_FAILED.
                        ObserverInfo observerInfo = new ObserverInfo(
                            HandlerImpl.getObserverIp(),
                            Integer.parseInt(HandlerImpl.getHandlerType()),
                            new WsdmProductInfo().getVersion());
                        // The token is fetched on every call rather than cached, so the stub
                        // always carries the current value. A port that is not a
                        // WSDM35MMISoapBindingStub fails the cast, and the generic catch handles
                        // it.
                        if (isManagerEPSecured)
                        	((WSDM35MMISoapBindingStub)port)._setProperty("javax.xml.rpc.security.auth.password",
                        			SecureMMICrypto.getInstance().getToken());
                        port.sendAlerts(request, observerInfo);
                        log.debug("ExtSOAPInvocationHandler.submitAlerts() received ack from sendAlerts request block");
                        return ExtWsdmInvocationHandler.TRANSMISSION_OK;
                    }
                    catch (RemoteException e)
                    {
                        // Unlike sendRequests, an alert failure does not call
                        // setBadConnectionTime, so waitToConnect is unaffected by failed alerts.
                        log.error("ExtSOAPInvocationHandler.submitAlerts(): " +
                                "RemoteException for request" + e + " , "+alerts.length);
                        return ExtWsdmInvocationHandler.TRANSMISSION_FAILED;
                    }           
					catch(CryptographicException ex) {
						log.error ("ExtSOAPInvocationHandler.submitAlerts():"+
											"CryptographicException: Couldn't get the correct token: "
											+ex.getMessage() );
						// A token failure is reported as TRANSMISSION_FATAL rather than FAILED,
						// marking it as a condition that resending will not cure.
						return ExtWsdmInvocationHandler.TRANSMISSION_FATAL;
					}
                    catch (Exception e)
                    {
                        log.error ("ExtSOAPInvocationHandler.submitAlerts(): " +
                                "Exception for request" + e + " , "+alerts.length);
                        return ExtWsdmInvocationHandler.TRANSMISSION_FAILED;
                    } 
                }
                else
                    return ExtWsdmInvocationHandler.TRANSMISSION_FAILED;
            }

        }
        else
            return ExtWsdmInvocationHandler.TRANSMISSION_FAILED;
    }

    /**
     * The TRANSMISSION_xxx code from sendRequests is discarded.
     */
    public void submitRequests (ArrayList serviceRequestInfo)
    {
        this.sendRequests (serviceRequestInfo);
    }

    /**
     * Creates a block of requests and sends it to the manager.
     * Returns one of the TRANSMISSION_xxx status codes.
     */
    public int sendRequests (List anServiceRequestInfo)
    {
        log.debug("ExtSOAPInvocationHandler.sendRequests()");

        // This may be null. In that case sendSoap returns false and every request's SOAP text is
        // blanked.
        HandlerImpl handlerImpl = HandlerImpl.getHandlerImpl();
        ServiceRequestInfo[] serviceRequestInfo;

        int count = 0;

        if (anServiceRequestInfo!=null)
        {
            // add requests to the request array 
            serviceRequestInfo = new ServiceRequestInfo[anServiceRequestInfo.size()];
            for (Iterator i=anServiceRequestInfo.iterator(); i.hasNext();)
            {
                ServiceRequestInfo sri = (ServiceRequestInfo)i.next();

                // Don't send the SOAP  if sendSOAP != true
                if (!sendSoap(handlerImpl,sri))
                {
                    TransactionInfo ti = sri.getTransactionInfo();
                    if (ti != null)
                    {
                        ti.setRequest("");
                        ti.setResponse("");
                    }
                }

                serviceRequestInfo[count++] = sri;
            }

            if (log.isDebugEnabled())
                log.debug("ExtSOAPInvocationHandler.sendRequests(): requestsAdded "+count);

            if (port==null)
                initializePort();

            if (port == null)
            {
                log.error("ExtSOAPInvocationHandler.sendRequests(): null port");
                return ExtWsdmInvocationHandler.TRANSMISSION_FATAL;
            }
            else
            {
                // As with alerts, an empty list returns TRANSMISSION_FAILED and does not start a
                // backoff.
                if (count > 0)
                {
                    if (log.isDebugEnabled()) 
                        log.debug("ExtSOAPInvocationHandler.sendRequests(): Calling sendRequests request block, "+count);
                    RequestMessageBlock request = new RequestMessageBlock();
                    request.setServiceRequestInfoArray (serviceRequestInfo);
                    request.setCount(count);
                    try
                    { 
                        if (log.isDebugEnabled()) 
                            log.debug("ExtSOAPInvocationHandler.sendRequests(): Calling sendRequests request block, "+count);
                        // If HandlerImpl.getHandlerType() is not numeric, parseInt throws here.
                        // The generic catch then records a bad connection time as if the manager
                        // were down.
                        ObserverInfo observerInfo = new ObserverInfo(
                            HandlerImpl.getObserverIp(),
                            Integer.parseInt(HandlerImpl.getHandlerType()),
                            new WsdmProductInfo().getVersion());
                        if (isManagerEPSecured)
                        	((WSDM35MMISoapBindingStub)port)._setProperty("javax.xml.rpc.security.auth.password",
                        			SecureMMICrypto.getInstance().getToken());
                        port.sendRequests(request, observerInfo);
                        log.debug("ExtSOAPInvocationHandler.sendRequests(): Received ack from sendRequests request block");

                        return ExtWsdmInvocationHandler.TRANSMISSION_OK;
                    } 
                    catch (RemoteException e)
                    {
                        // Here a remote failure starts the backoff. For the next wait period,
                        // waitToConnect returns the remaining time instead of 10.
                        log.error("ExtSOAPInvocationHandler.sendRequests(): RemoteException for request" + e + " , "+serviceRequestInfo.length);
                        // Manager must not be available. Set time so this Observer will stop sending for some period of time 
                        setBadConnectionTime();
                        return ExtWsdmInvocationHandler.TRANSMISSION_FAILED;
                    }
    				catch(CryptographicException ex) {
    					log.error ("ExtSOAPInvocationHandler.sendRequests():"+
    										"CryptographicException: Couldn't get the correct token: "
    										+ex.getMessage() );
    					// A token failure returns TRANSMISSION_FATAL and does not start the
    					// backoff.
    					return ExtWsdmInvocationHandler.TRANSMISSION_FATAL;
    				}
                    catch (Exception e)
                    {
                        log.error ("ExtSOAPInvocationHandler.sendRequests(): Exception for request" + e + " , "+serviceRequestInfo.length);
                        // Manager must not be available. Set time so this Observer will stop sending for some period of time 
                        setBadConnectionTime();
                        return ExtWsdmInvocationHandler.TRANSMISSION_FAILED;
                    } 
                }
                else
                    return ExtWsdmInvocationHandler.TRANSMISSION_FAILED;
            }

        }
        else
            return ExtWsdmInvocationHandler.TRANSMISSION_FAILED;
    }




    /**
     * Retrieves the service configuration from the manager.
     */
    public ServiceConfigurationBlock getConfiguration(ServiceConfigurationBlock request)
    {
        // The result is null when the port cannot be obtained or when any exception occurs, so
        // callers must treat null as "no configuration".
        ServiceConfigurationBlock result = null;
        if (port==null)
        {
            initializePort();
        }
        try {

            if (port != null)
            {
                if (isManagerEPSecured)
                	((WSDM35MMISoapBindingStub)port)._setProperty("javax.xml.rpc.security.auth.password",
                			SecureMMICrypto.getInstance().getToken());
                result = port.getConfiguration(request);
            }           

        } catch (RemoteException e)
        {
            log.error("ExtSOAPInvocationHandler.getConfiguration(): RemoteException " + e.getMessage());
        }
        catch(CryptographicException ex) {
            log.error ("ExtSOAPInvocationHandler.getConfiguration():"+"CryptographicException: Couldn't get the correct token: "+ex.getMessage() );
        } 
        catch (Exception e)
        {
            log.error("ExtSOAPInvocationHandler.getConfiguration(): Exception " + e.getMessage());
        }
        return result;
    }


    /**
     * Returns false unless both impl and properties for the request's observation type exist. The
     * type is looked up as a string key, so observation type 3 reads the properties stored under
     * "3".
     */
    private boolean sendSoap(HandlerImpl impl, ServiceRequestInfo sri)
    {
        boolean sendSoap = false;
        if (impl != null)
        {
            ObserverProperties props = impl.getObserverConfigPool()
                    .getObserverProperties(Integer.toString(sri.getObservationType()));
            if (props != null)
                sendSoap = props.getSendSOAP();
        }
        return sendSoap;
    }


    /**
     * Utility method to grab a port from the factory
     */
    private void initializePort()
    {
        // When no factory instance exists, port keeps its current value, which is null on every
        // path that calls this method.
        if(ManagerConnectorFactory.getManagerConnectorFactory() != null) {
            port = ManagerConnectorFactory.getManagerConnector();
        }
    }


    /**
     * Registers a service with the manager.
     */
    public void registerService(RegisterServiceBlock request, ObserverInfo info, String[] supportedFeatures)
    {
        log.debug("ExtSOAPInvocationHandler.registerService()");
        // Unlike the send methods, there is no second null check. A still-null port surfaces as a
        // NullPointerException, which the final catch only logs.
        if (port==null)
            initializePort();

        try {
        	// The call returns nothing and every exception is caught and logged, so the caller
        	// cannot tell whether registration succeeded.
        	if (isManagerEPSecured)
            	((WSDM35MMISoapBindingStub)port)._setProperty("javax.xml.rpc.security.auth.password",
            		SecureMMICrypto.getInstance().getToken()); 	
            port.registerService(request, info, supportedFeatures);
        } catch (RemoteException e)
        {
            log.error("ExtSOAPInvocationHandler.registerService() RemoteException " + e + " getRelationships");

        }
		catch(CryptographicException ex) {
			log.error ("ExtSOAPInvocationHandler.registerService():"+
								"CryptographicException: Couldn't get the correct token: "
								+ex.getMessage() );
		}
        catch (Exception e)
        {
            log.error("ExtSOAPInvocationHandler.registerService Exception " + e + " getRelationships");

        }
    }

    /**
     * Registers a WSDL with the manager.
     */
    public void registerWSDL(String wsdl, ObserverInfo info, String[] wsdlUrls)
    {
        log.debug("ExtSOAPInvocationHandler.registerWSDL(): "+wsdl);
        // If the port is still null after this, the NullPointerException from the next lines ends
        // in the generic catch, and the WSDL is not registered.
        if (port==null)
            initializePort();

        try
        {
        	if (isManagerEPSecured)
            	((WSDM35MMISoapBindingStub)port)._setProperty("javax.xml.rpc.security.auth.password",
                		SecureMMICrypto.getInstance().getToken());  
            port.registerWSDL(wsdl, info, wsdlUrls);
            log.debug("ExtSOAPInvocationHandler.registerWSDL(): Received ack from registerWSDL");
        }
        catch (RemoteException e)
        {
            log.error("ExtSOAPInvocationHandler.registerWSDL() RemoteException " + e);
        }
		catch(CryptographicException ex) {
			log.error ("ExtSOAPInvocationHandler.registerWSDL():"+
								"CryptographicException: Couldn't get the correct token: "
								+ex.getMessage() );
		}
        catch (Exception e)
        {
            log.error("ExtSOAPInvocationHandler.registerWSDL Exception " + e);
        }
    }


    /**
     * Returns the list of WSDL URLs in the manager's catalog.
     */
    public String[] getAllCatalogWsdlUrls()
    {
        // Stays null on any failure, including a null port or a token error. Callers cannot tell
        // an empty catalog from a failed call unless the manager returns an empty array.
        String[] resultUrls = null;

        log.debug("ExtSOAPInvocationHandler.getAllCatalogWsdlUrls()");
        if (port==null)
            initializePort();

        try
        {
        	if (isManagerEPSecured)
            	((WSDM35MMISoapBindingStub)port)._setProperty("javax.xml.rpc.security.auth.password",
            		SecureMMICrypto.getInstance().getToken());
            resultUrls = port.getAllCatalogWsdlUrls();
        }
        catch (RemoteException e)
        {
            log.error("ExtSOAPInvocationHandler.getAllCatalogWsdlUrls(): RemoteException " + e + " getRelationships");

        }
		catch(CryptographicException ex) {
			log.error ("ExtSOAPInvocationHandler.getAllCatalogWsdlUrls():"+
								"CryptographicException: Couldn't get the correct token: "
								+ex.getMessage() );
		}
        catch (Exception e)
        {
            log.error("ExtSOAPInvocationHandler.getAllCatalogWsdlUrls() Exception " + e + " getRelationships");
        }

        return resultUrls;
    }


    /**
     * Unregisters a service with the manager.
     */
    public void unregisterService(String ip, String service)
    {
        log.debug("ExtSOAPInvocationHandler.unregisterService()");

        // Failures are only logged, the same as registerService.
        if (port==null)
            initializePort();

        try {
        	if (isManagerEPSecured)
            	((WSDM35MMISoapBindingStub)port)._setProperty("javax.xml.rpc.security.auth.password",
            		SecureMMICrypto.getInstance().getToken()); 
            port.unregisterService(ip, service);
        } catch (RemoteException e)
        {
            log.error("ExtSOAPInvocationHandler.unregisterService(): RemoteException " + e + " getRelationships");

        }
		catch(CryptographicException ex) {
			log.error ("ExtSOAPInvocationHandler.unregisterService():"+
								"CryptographicException: Couldn't get the correct token: "
								+ex.getMessage() );
		}
        catch (Exception e)
        {
            log.error("ExtSOAPInvocationHandler.unregisterService() Exception " + e + " getRelationships");
        }
    }


    /**
     * Set the time that the connection failed. Logic is that the transmission should be retried after
     * the waitPeriod is over. 
     */
    private void setBadConnectionTime()
    {
        // Holding the same lock as waitToConnect makes the swap of this Long reference visible to
        // the thread that computes the delay.
        synchronized (this)
        {
            badConnectionTime = new Long(System.currentTimeMillis());
        }
    }

    /**
     * @return long The amount of time in milliseconds to wait before reattempting to connect.
     */
    public long waitToConnect()
    {
        // Example: with a wait period of 60000 ms and a failure 20000 ms ago, waitTime is 20000
        // and the method returns 40000. Once 60000 ms have passed, it clears the failure and
        // returns 10.
        synchronized (this)
        {
            // This Observer has not registered a failure 
            if (badConnectionTime.longValue() == 0)
                return 10; // Return minimum delay of 10 millis

            // Get time since connection failed
            long waitTime = System.currentTimeMillis() - badConnectionTime.longValue();

            if (waitTime < HandlerImpl.getWaitPeriodInMilli())
            {
                // Inside this branch waitTime is below the period, so the difference is normally
                // positive and the full period is only the fallback.
                return (HandlerImpl.getWaitPeriodInMilli()  - waitTime) > 0 ? 
                    HandlerImpl.getWaitPeriodInMilli() - waitTime : HandlerImpl.getWaitPeriodInMilli();
            }
            else
            {
                // Clearing the failure here means later calls return the 10 ms minimum until
                // sendRequests fails again.
                badConnectionTime = new Long(0);
                return 10; // Return minimum delay of 10 millis
            }
        }
    }
}
