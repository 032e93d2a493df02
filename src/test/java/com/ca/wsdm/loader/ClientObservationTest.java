/*
 * Observes from the client side. The client Service is built from client-config.wsdd, and the
 * service runs with its observer line removed, so only the client's handler reports. One test
 * makes a good call and then one that faults, and waits for each to appear in the manager's
 * printed output.
 */
package com.ca.wsdm.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.AxisFault;
import org.apache.axis.Constants;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.configuration.FileProvider;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TestServers;

/**
 * An Axis client with the observer in stubs/client/client-config.wsdd calls the QuoteService,
 * which is deployed without an observer of its own.
 */
public class ClientObservationTest {

    private static ByteArrayOutputStream printed;

    private static int servicePort;

    private static Service client;

    @BeforeClass
    public static void startServers() throws Exception {
        printed = TestServers.captureOut();
        // The pair replaces the observer handler line of the service set-up with nothing.
        servicePort = TestServers.startQuoteServiceAndManager(new String[] { "<handler type=\"observer\"/>", "" });
        // The client configuration names port 8282. It is rewritten to the port the test service
        // got, then read as UTF-8 and passed to Axis from memory.
        String config = new String(Files.readAllBytes(Paths.get("stubs/client/client-config.wsdd")), "UTF-8")
            .replace("localhost:8282", "localhost:" + servicePort);
        client = new Service(new FileProvider(new ByteArrayInputStream(config.getBytes("UTF-8"))));
    }

    private static Object getQuote(String user, String symbol) throws Exception {
        // A new Call is made each time, typed with two string inputs and a double result, so Axis
        // serializes the arguments and deserializes the answer.
        Call call = (Call) client.createCall();
        call.setTargetEndpointAddress(new URL("http://localhost:" + servicePort + "/axis/services/QuoteService"));
        call.setOperationName(new QName("urn:QuoteService", "getQuote"));
        call.addParameter("user", Constants.XSD_STRING, ParameterMode.IN);
        call.addParameter("symbol", Constants.XSD_STRING, ParameterMode.IN);
        call.setReturnType(Constants.XSD_DOUBLE);
        return call.invoke(new Object[] { user, symbol });
    }

    @Test
    public void aClientCallAndAFaultAnsweredToItReachTheManager() throws Exception {
        // The user argument is expected to show up as the observation's userID.
        assertEquals(Double.class, getQuote("erin", "ACME").getClass());
        TestServers.waitFor(printed, new String[] { "MANAGER request", "observationType=2", "userID=erin" });
        try {
            // 4x is not a ticker symbol, so the service throws and the client gets an AxisFault,
            // which the client-side observer also sees.
            getQuote("erin", "4x");
            fail("no fault");
        } catch (AxisFault expected) {
        }
        // The details check expects the stack trace entry that the service's fault carries as a
        // detail element.
        TestServers.waitFor(printed, new String[] { "MANAGER request", "observationType=2", "faultCode=",
            "faultString=java.lang.IllegalArgumentException: not a ticker symbol: 4x", "faultDetails=[stackTrace=" });
    }
}
