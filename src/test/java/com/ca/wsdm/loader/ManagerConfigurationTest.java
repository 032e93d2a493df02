/*
 * Checks how the observer follows the manager's configuration. The ping is shortened so the
 * configuration is pulled again every second, getTime is declared one-way, and placeOrder is
 * enabled while the test runs.
 */
package com.ca.wsdm.loader;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.TestServers;

/**
 * The QuoteService set-up, pulling every second a manager configuration in which getTime is a
 * one-way operation.
 */
public class ManagerConfigurationTest {

    private static ByteArrayOutputStream printed;

    private static int servicePort;

    private static Path config;

    @BeforeClass
    public static void startServers() throws Exception {
        printed = TestServers.captureOut();
        // The pair shortens relInfoPingSeconds from 10 to 1.
        servicePort = TestServers.startQuoteServiceAndManager(new String[] { "\"relInfoPingSeconds\" value=\"10\"",
            "\"relInfoPingSeconds\" value=\"1\"" });
        config = TestServers.managerConfig("relationship.3.namespace=urn:QuoteService\n"
            + "relationship.3.operation=getTime\nrelationship.3.operationType=ONE_WAY\n");
    }

    @Test
    public void aOneWayOperationReachesTheManagerWithoutResponse() throws Exception {
        TestServers.post(servicePort, "getTime.xml");
        // A one-way operation is spooled with no response, so its size is 0, and the trailing
        // space keeps 0 from matching a longer number.
        TestServers.waitFor(printed, new String[] { "MANAGER request", "operation=getTime", "responseSize=0 " });
    }

    @Test
    public void anOperationEnabledAtTheManagerIsObservedAfterTheNextPull() throws Exception {
        TestServers.post(servicePort, "placeOrder.xml");
        TestServers.waitFor(printed, new String[] { "MANAGER request", "operation=placeOrder",
            "faultString=Operation Disabled" });
        // Appending enables relationship 2 at the manager, and the loop below waits for the next
        // pull to pick it up.
        Files.write(config, "relationship.2.enabled=true\n".getBytes("UTF-8"), StandardOpenOption.APPEND);
        // (?s) lets .* cross lines, while [^\n]* keeps every field on the one MANAGER request
        // line. A nonzero responseSize shows placeOrder was observed rather than refused. The loop
        // makes at most 20 posts, half a second apart, for about 10 s.
        for (int tries = 0; !printed.toString().matches("(?s).*MANAGER request [^\n]*operation=placeOrder [^\n]*"
            + "responseSize=[1-9][^\n]*response=\\s.*"); tries++) {
            assertTrue("placeOrder still disabled", tries < 20);
            TestServers.post(servicePort, "placeOrder.xml");
            Thread.sleep(500);
        }
    }
}
