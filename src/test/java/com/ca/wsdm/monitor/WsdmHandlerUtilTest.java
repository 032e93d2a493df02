/*
 * Starts one Axis server holding only the manager service on a free port and points an observer's
 * properties and pull connection at it. The tests then drive WsdmHandlerUtil: they spool requests
 * and responses without SOAP access, send an alert and register a service and its WSDL. Each
 * result is checked as a line the manager prints. Setup runs once and both tests share the
 * captured output, properties and util instance. Each test therefore looks for lines only it can
 * cause, such as its own transaction id.
 */
package com.ca.wsdm.monitor;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ca.unicenter.wsdm.wsdm31mmi.OperationInfo;
import com.ca.wsdm.monitor.connector.ExtSOAPInvocationHandler;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.TestServers;

/**
 * The calls that a handler without SOAP access makes, on an observer started as they start it,
 * reporting to the manager stand-in.
 */
public class WsdmHandlerUtilTest {

    /**
     * Holds everything printed since setup, by both tests. waitFor scans it from the start, so
     * lines from earlier calls stay visible.
     */
    private static ByteArrayOutputStream printed;

    private static ObserverProperties properties;

    private static WsdmHandlerUtil util;

    private static ExtSOAPInvocationHandler pullConnection;

    @BeforeClass
    public static void startObserver() throws Exception {
        // Capture starts first, so lines printed while the server starts up are not lost.
        printed = TestServers.captureOut();
        // The manager service takes the path of its configuration file from this system property,
        // so the property is set before the server starts.
        System.setProperty("manager.config", "stubs/manager/manager.properties");
        // Passes no replacements and returns the free port the server was given.
        int port = TestServers.start(new String[] { "stubs/manager/server-config.wsdd" }, new String[0]);
        Map config = new HashMap();
        // The endpoint must carry the free port. An empty or missing value would give the default
        // endpoint, as ObserverPropertiesTest expects.
        config.put(ObserverProperties.CONFIG_MANAGER_SOAP_ENDPOINT, "http://localhost:" + port + "/axis/services/WSDM35MMI");
        properties = new ObserverProperties(config);
        // An invocation handler supplied before the observer starts is the one it uses.
        pullConnection = new ExtSOAPInvocationHandler("http://localhost:" + port + "/axis/services/WSDM35MMI");
        ManagerConnectorFactory.setInvocationHandler(pullConnection);
        util = WsdmHandlerUtil.getWsdmHandlerUtil(properties, HandlerImpl.PROXY_HANDLER);
    }

    /**
     * Each call makes a new context, so each spooled message gets its own transaction id. The
     * request size 11 is the length of "<getQuote/>".
     */
    private static WsdmMessageContext context() {
        WsdmMessageContext context = new WsdmMessageContext(properties);
        context.setOperationName("getQuote");
        context.setOperationNameSpace("urn:QuoteService");
        context.setPortName("http://localhost/QuoteService");
        context.setRequestMessage("<getQuote/>");
        context.setRequestSize(11);
        return context;
    }

    @Test
    public void spooledMessagesAndAnAlertReachTheManager() throws Exception {
        WsdmMessageContext request = context();
        // The request is spooled without a response, so the manager is expected to report
        // responseSize=0 for it.
        util.spoolNonSOAPRequest(request);
        WsdmMessageContext answered = context();
        answered.setResponseMessage("<getQuoteResponse/>");
        // 19 is the length of "<getQuoteResponse/>", and the manager reports it next to the
        // request size of 11.
        answered.setResponseSize(19);
        util.spoolNonSOAPResponse(answered);
        // The alert uses a fresh context with the long message "too slow", the violation "500" and
        // the threshold "100". These are expected back as threshold=100 violation=500.
        new WsdmAlertContext(context(), "too slow", "500", "100", false).sendAlert();
        // The space after the id keeps one transaction id from matching a longer id that starts
        // with it. waitFor polls for up to 20 seconds because a line appears only once the manager
        // has handled the call.
        TestServers.waitFor(printed, new String[] { "MANAGER request", "operation=getQuote", "requestSize=11 responseSize=0",
            "transactionId=" + request.getTransactionId() + " " });
        TestServers.waitFor(printed, new String[] { "MANAGER request", "requestSize=11 responseSize=19",
            "transactionId=" + answered.getTransactionId() + " " });
        TestServers.waitFor(printed, new String[] { "MANAGER alert", "observerHandlerType=2", "operation=getQuote",
            "threshold=100 violation=500", "violationMessageLong=too slow" });
    }

    @Test
    public void registrationsReachTheManager() throws Exception {
        assertSame(pullConnection, HandlerImpl.getPullConnection());
        util.registerService("QuoteService", "urn:QuoteService", new OperationInfo[] { new OperationInfo() });
        TestServers.waitFor(printed, new String[] { "MANAGER registerService", "service=QuoteService",
            "namespace=urn:QuoteService", "operations=1" });
        // No printed line is checked for the WSDL. Instead, the catalog that the manager returns
        // over the same connection must contain the URL.
        util.registerWSDL("http://localhost/QuoteService?wsdl");
        assertTrue(Arrays.asList(HandlerImpl.getPullConnection().getAllCatalogWsdlUrls())
            .contains("http://localhost/QuoteService?wsdl"));
        // Unregistration is called directly on the pull connection, with the IP and service name
        // that the manager then prints.
        HandlerImpl.getPullConnection().unregisterService("127.0.0.1", "QuoteService");
        TestServers.waitFor(printed, new String[] { "MANAGER unregisterService", "ip=127.0.0.1", "service=QuoteService" });
    }
}
