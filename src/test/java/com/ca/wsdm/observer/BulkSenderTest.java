package com.ca.wsdm.observer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.apache.axis.transport.http.SimpleAxisServer;
import org.junit.Test;

import standin.TestServers;

/**
 * The QuoteService set-up whose manager is not up yet when the first observation is sent.
 */
public class BulkSenderTest {

    @Test
    public void anObservationMadeWhileTheManagerIsDownArrivesOnceItIsUp() throws Exception {
        ByteArrayOutputStream printed = TestServers.captureOut();
        ServerSocket managerSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        int managerPort = managerSocket.getLocalPort();
        managerSocket.close();
        int servicePort = TestServers.startQuoteServiceAndManager(new String[] { "localhost:8282",
            "localhost:" + managerPort, "<parameter name=\"relInfoPingSeconds\"",
            "<parameter name=\"waitPeriod\" value=\"1\"/><parameter name=\"relInfoPingSeconds\"" });
        TestServers.post(servicePort, "getQuote.xml");
        Thread.sleep(2000);
        // The manager is deployed in the one AxisServer of this JVM; it now listens on its port too.
        SimpleAxisServer manager = new SimpleAxisServer();
        manager.setServerSocket(new ServerSocket(managerPort, 50, InetAddress.getLoopbackAddress()));
        manager.start(true);
        TestServers.waitFor(printed, new String[] { "MANAGER request", "operation=getQuote" });
    }
}
