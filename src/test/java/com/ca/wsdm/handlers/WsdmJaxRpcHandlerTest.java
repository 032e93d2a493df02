/*
 * Runs the QuoteService with WsdmJaxRpcHandler in place of the loader and posts requests that the
 * handler answers with its own SOAP faults: a heartbeat, a disabled operation and blocked
 * operations. Each test checks the fault text in the answer, and the disabled case also waits for
 * the manager to receive the observation.
 */
package com.ca.wsdm.handlers;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.TestServers;

/**
 * WsdmJaxRpcHandler listed directly in the QuoteService set-up, with blockUnknown, so its SOAP
 * faults reach the caller.
 */
public class WsdmJaxRpcHandlerTest {

    private static ByteArrayOutputStream printed;

    private static int servicePort;

    @BeforeClass
    public static void startServers() throws Exception {
        printed = TestServers.captureOut();
        // The strings work in pairs: the loader class name becomes this handler, and a
        // blockUnknown parameter is put in front of relInfoPingSeconds.
        servicePort = TestServers.startQuoteServiceAndManager(new String[] { "com.ca.wsdm.loader.WsdmAxisClassHandler",
            "com.ca.wsdm.handlers.WsdmJaxRpcHandler", "<parameter name=\"relInfoPingSeconds\"",
            "<parameter name=\"blockUnknown\" value=\"yes\"/><parameter name=\"relInfoPingSeconds\"" });
    }

    @Test
    public void aHeartbeatGetsTheHeartbeatFault() throws Exception {
        String answer = TestServers.post(servicePort, "heartbeat.xml");
        // Only the start of the fault string is checked.
        assertTrue(answer, answer.indexOf("<faultstring>WSDM Heartbeat Fault ADJ_OBS_HANDLER_TYPE=1") != -1);
    }

    @Test
    public void aDisabledOperationGetsTheOperationDisabledFaultAndTheManagerHearsOfIt() throws Exception {
        String answer = TestServers.post(servicePort, "placeOrder.xml");
        assertTrue(answer, answer.indexOf("<faultstring>Operation Disabled</faultstring>") != -1);
        assertTrue(answer, answer.indexOf(":Wsdm_Error_Access</faultcode>") != -1);
        assertTrue(answer, answer.indexOf("<faultactor>http://ca.com/WsdmFault</faultactor>") != -1);
        // A disabled operation is refused, yet it is still spooled to the manager and marked as a
        // WSDM fault.
        TestServers.waitFor(printed, new String[] { "MANAGER request", "operation=placeOrder",
            "faultString=Operation Disabled", "wsdmFault=true" });
    }

    @Test
    public void anUnknownOperationOrOneWithoutNamespaceIsBlocked() throws Exception {
        String answer = TestServers.post(servicePort, "getTime.xml");
        assertTrue(answer, answer.indexOf("<faultstring>Non-deployed Service</faultstring>") != -1);
        // A body element without a namespace gets a different fault than an unknown operation that
        // has a namespace.
        answer = TestServers.postText(servicePort, "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/"
            + "envelope/\"><soapenv:Body><getTime/></soapenv:Body></soapenv:Envelope>");
        assertTrue(answer, answer.indexOf("<faultstring>Invalid Service</faultstring>") != -1);
    }
}
