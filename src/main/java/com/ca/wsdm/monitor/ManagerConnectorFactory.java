/*
 * Keeps one process-wide manager connector (a Wsdm35MMI SOAP proxy) and one invocation handler,
 * both in static fields. The first getManagerConnectorFactory(props) call constructs the
 * singleton; the constructor builds a SOAP stub from the manager endpoint only if no connector was
 * set yet, and builds an invocation handler only if none was set yet. As a result, values passed
 * earlier to the setters take precedence. The no-argument getter never creates anything, so
 * callers such as HandlerImpl need the props version to have run first. Both connector setters
 * accept an object only if the first interface its class declares is Wsdm35MMI.
 */
package com.ca.wsdm.monitor;

import com.ca.unicenter.wsdm.wsdm35mmi.WSDM35MMISoapBindingStub;
import com.ca.unicenter.wsdm.wsdm35mmi.Wsdm35MMI;
import com.ca.unicenter.wsdm.wsdm35mmi.Wsdm35MMIService;
import com.ca.unicenter.wsdm.wsdm35mmi.Wsdm35MMIServiceLocator;
import com.ca.wsdm.monitor.connector.ExtWsdmInvocationHandler;
import com.ca.wsdm.monitor.connector.InvalidConnectorException;
import com.ca.wsdm.monitor.connector.InvocationHandlerFactory;
import com.ca.wsdm.util.WsdmLogger;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.rpc.ServiceException;

public class ManagerConnectorFactory {

	public static final int MANAGER = 1;

	public static final int EXT_MANAGER = 2;

	/**
	 * User name placed on the SOAP stub when the manager endpoint contains "https".
	 */
	private static final String MMI_USER = "mmiuser";

	private static ExtWsdmInvocationHandler invocationHandler;

	private static Wsdm35MMI wsdm35mmi = null;

	private static WsdmLogger log = WsdmLogger.getWsdmLogger("WsdmHandlerLog");

	private static ManagerConnectorFactory myFactory = null;

	/**
	 * 
	 * @return ManagerConnectorFactory
	 */
	public static synchronized ManagerConnectorFactory getManagerConnectorFactory(
			ObserverProperties props) {
		// Props are used only on the first call; later calls return the existing factory
		// unchanged.
		if (myFactory == null) {
			myFactory = new ManagerConnectorFactory(props);

		}

		return myFactory;
	}

	/**
	 * 
	 * @return ManagerConnectorFactory
	 */
	public static synchronized ManagerConnectorFactory getManagerConnectorFactory() {
		return myFactory;

	}

	/**
	 * 
	 * @param props
	 */
	private ManagerConnectorFactory(ObserverProperties props) {
		// A connector or invocation handler supplied earlier through setManagerConnector or
		// setInvocationHandler is kept; only a missing one is built here.
		registerConnectors(props);
		// registerInvocationHandler returns null when creation fails, so the field can stay null
		// after construction.
		if (invocationHandler == null)
			invocationHandler = registerInvocationHandler(props);

	}

	/**
	 * 
	 * @return Wsdm35MMI
	 */
	public static Wsdm35MMI getManagerConnector() {
		return wsdm35mmi;
	}

	protected static ExtWsdmInvocationHandler getInvocationHandler() {
		return invocationHandler;
	}

	/**
	 * 
	 * @param caHandler
	 * @throws InvalidConnectorException
	 */
	public static synchronized void setInvocationHandler(
			ExtWsdmInvocationHandler caHandler) throws InvalidConnectorException {
		// Replaces the handler without any check, so null is accepted here.
		invocationHandler = caHandler;
	}

	/**
	 * 
	 * @param wsdm35mmi_
	 * @param wsdmInvocationHandler
	 * @throws InvalidConnectorException
	 */
	public static synchronized void setManagerConnector(Wsdm35MMI wsdm35mmi_,
			ExtWsdmInvocationHandler wsdmInvocationHandler)
			throws InvalidConnectorException {
		// The handler is checked and then stored before the connector's interface is checked, so
		// it stays replaced even when the connector is then rejected.
		if (wsdmInvocationHandler == null) {
			throw new InvalidConnectorException(
					"invocationHandler null");
		}
			if (wsdm35mmi_ == null) {
				throw new InvalidConnectorException("Connector null");
			}
			invocationHandler = wsdmInvocationHandler;
			// getInterfaces lists only the interfaces the runtime class declares directly, and
			// only element 0 is compared by name. A class that implements Wsdm35MMI through a
			// superclass, or lists it second, is rejected.
			Class[] iclass = wsdm35mmi_.getClass().getInterfaces();
			if (iclass.length > 0) {
				if (iclass[0].getName().equals(
						"com.ca.unicenter.wsdm.wsdm35mmi.Wsdm35MMI")) {
					wsdm35mmi = wsdm35mmi_;
				} else
					throw new InvalidConnectorException(
							"com.ca.unicenter.wsdm.wsdm35mmi.Wsdm35MMI interface");
			} else
				throw new InvalidConnectorException(
						"Connector does not implement com.ca.wsdm.SommaExtObserverMMI interface");
	}

	/**
	 * 
	 * @param props
	 */
	private ExtWsdmInvocationHandler registerInvocationHandler(
			ObserverProperties props) {
		ExtWsdmInvocationHandler handler = null;
		try {
			// register the InvocationHandler of the CAWSDM
			handler = (ExtWsdmInvocationHandler) InvocationHandlerFactory
					.createConnector(1, props);

		} catch (Exception e) {
			log
					.error("MangerConnectorFactory(): caught exception creating invocationHandler");
			// Any exception is logged and swallowed, and null is returned in place of a handler.
			e.printStackTrace();
		}
		return handler;
	}

	/**
	 * 
	 * @param wsdm35mmi_
	 * @throws InvalidConnectorException
	 */

	public static synchronized void setManagerConnector(Wsdm35MMI wsdm35mmi_)
			throws InvalidConnectorException {
		if (wsdm35mmi_ == null) {
			throw new InvalidConnectorException("Connector null");
		}

		Class[] iclass = wsdm35mmi_.getClass().getInterfaces();
		if (iclass.length > 0) {
			if (iclass[0].getName().equals(
					"com.ca.unicenter.wsdm.wsdm35mmi.Wsdm35MMI")) {
				wsdm35mmi = wsdm35mmi_;
			} else
				throw new InvalidConnectorException(
						"com.ca.unicenter.wsdm.wsdm35mmi.Wsdm35MMI interface");
		} else
			throw new InvalidConnectorException(
					"Connector does not implement com.ca.wsdm.SommaExtObserverMMI interface");
	}

	private static void bootstrapMonitorWithWsdm31() {
		WsdmHandlerUtil.initializeObserver();
	}

	/**
	 * @param props
	 */
	private void registerConnectors(ObserverProperties props) {

		// Skipped when a connector was already injected through setManagerConnector.
		if (getManagerConnector() == null) {
			try {
				Wsdm35MMI wsdm35mmi_ = null;
				String managerEndPoint = props.getManagerSoapEndpoint();
				Wsdm35MMIService serv = new Wsdm35MMIServiceLocator();
				// With no endpoint configured, wsdm35mmi_ stays null; setManagerConnector then
				// throws "Connector null", which is logged below, and no connector is stored.
				if (serv != null && managerEndPoint != null) {
					wsdm35mmi_ = serv.getWSDM35MMI(new URL(
							managerEndPoint));
				}
				// Any endpoint containing "https" gets the MMI user name set on the generated
				// binding stub.
				if (managerEndPoint != null && managerEndPoint.indexOf("https") != -1) {
					((WSDM35MMISoapBindingStub)wsdm35mmi_)._setProperty("javax.xml.rpc.security.auth.username", MMI_USER);
				}
				
				// Stores the new stub only if it passes the same interface-name check that
				// external callers face.
				setManagerConnector(wsdm35mmi_);
			} catch (ServiceException jre) {
				WsdmHandlerUtilSOAP.getLog()
						.error(
								"ManagerConnectorFactory::registerConnectors():javax.xml.rpc.ServiceException:"
										+ jre.getMessage());
			} catch (MalformedURLException urle) {
				WsdmHandlerUtilSOAP.getLog()
						.error(
								"ManagerConnectorFactory::registerConnectors():java.net.MalformedURLException:"
										+ urle.getMessage());
			} catch (InvalidConnectorException ice) {
				WsdmHandlerUtilSOAP.getLog()
						.error(
								"ManagerConnectorFactory::registerConnectors():InvalidConnectorException:"
										+ ice.getMessage());
			}
		}
	}

}
