/*
 * Starts the QuoteService and the manager without changes and checks three paths: a normal call
 * with its alert, a service fault, and an operation the manager does not know.
 */
package com.ca.wsdm.loader;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.TestServers;

/**
 * The manager stand-in and the QuoteService set-up of stubs/, with the observer loaded through
 * WsdmAxisClassHandler as the set-up ships it.
 */
public class ObserverEndToEndTest {

    private static ByteArrayOutputStream printed;

    private static int servicePort;

    @BeforeClass
    public static void startServers() throws Exception {
        printed = TestServers.captureOut();
        servicePort = TestServers.startQuoteServiceAndManager(new String[0]);
    }

    @Test
    public void anObservedRequestReachesTheManagerWithItsAlertAndUserId() throws Exception {
        assertTrue(TestServers.post(servicePort, "getQuote.xml").indexOf("getQuoteResponse") != -1);
        String request = TestServers.waitFor(printed, new String[] { "MANAGER request", "operation=getQuote",
            "namespace=urn:QuoteService", "port=http://", "/axis/services/QuoteService", "userID=alice" });
        // The id is digits, a dot and digits, the form that generateTransactionId builds.
        assertTrue(request, request.matches(".* transactionId=\\d+\\.\\d+ .*"));
        // Nonzero duration and sizes show that both the request and the response were measured.
        assertTrue(request, request.matches(".* duration=[1-9]\\d* requestSize=[1-9]\\d* responseSize=[1-9]\\d* .*"));
        // The captured id ties the later alert to this same request.
        String id = request.replaceAll(".* transactionId=(\\S+) .*", "$1");
        TestServers.waitFor(printed, new String[] { "MANAGER alert", "alertName=AcmeQuote", "sendWsdmAlert=true",
            "transactionId=" + id + " " });
    }

    @Test
    public void aFaultOfTheServiceReachesTheManager() throws Exception {
        assertTrue(TestServers.post(servicePort, "getQuote-fault.xml").indexOf("not a ticker symbol") != -1);
        TestServers.waitFor(printed, new String[] { "MANAGER request", "operation=getQuote",
            "faultString=java.lang.IllegalArgumentException: not a ticker symbol: 12?" });
    }

    @Test
    public void anOperationTheManagerDoesNotKnowIsRegistered() throws Exception {
        // Without blockUnknown, an unknown operation leads to a WSDL registration at the manager
        // rather than a fault.
        TestServers.post(servicePort, "getTime.xml");
        TestServers.waitFor(printed, new String[] { "MANAGER registerWSDL", "/axis/services/QuoteService" });
    }
}
