/*
 * Runs the quote service, its observer and the manager in one server with standalone mode added to
 * the deployment. It then gives the manager a request size threshold 200 characters above the
 * sample request. It posts one request below that threshold and one above it, and checks that only
 * the larger one is reported, with its message text.
 */
package com.ca.wsdm.observer;

import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.TestServers;

/**
 * The QuoteService set-up with standaloneMode and a request size threshold on getQuote.
 */
public class StandaloneModeTest {

    private static ByteArrayOutputStream printed;

    private static int servicePort;

    private static String request;

    @BeforeClass
    public static void startServers() throws Exception {
        printed = TestServers.captureOut();
        // The replacement pair inserts the standaloneMode parameter just before the
        // relInfoPingSeconds parameter of the deployment.
        servicePort = TestServers.startQuoteServiceAndManager(new String[] { "<parameter name=\"relInfoPingSeconds\"",
            "<parameter name=\"standaloneMode\" value=\"yes\"/><parameter name=\"relInfoPingSeconds\"" });
        request = new String(Files.readAllBytes(Paths.get("stubs/service/getQuote.xml")), "UTF-8");
        // managerConfig points the manager at a copy of its file with this line added. Because the
        // file is read again on every pull, the threshold applies without a restart.
        TestServers.managerConfig("relationship.1.requestSizeThreshold=" + (request.length() + 200) + "\n");
    }

    @Test
    public void onlyARequestAtItsThresholdIsSentWithItsText() throws Exception {
        // Swapping the symbol removes one character, so this request stays about 200 characters
        // under the threshold and must not be reported.
        TestServers.postText(servicePort, request.replace("ACME", "IBM"));
        // new char[300] is all '\0', so replacing that character gives a string of 300 'b'.
        String user = new String(new char[300]).replace('\0', 'b');
        // Replacing the five-character user name with 300 characters, after the one-character
        // loss, gives the sample length plus 294. That is at or over the threshold of the sample
        // length plus 200.
        TestServers.postText(servicePort, request.replace("ACME", "IBM").replace("alice", user));
        TestServers.waitFor(printed, new String[] { "MANAGER request", "userID=" + user,
            "<user xsi:type=\"xsd:string\">" + user + "</user>" });
        // Also requires that no MANAGER request line carries the original user id. The whole
        // output is the failure message, to help diagnosis.
        assertFalse(printed.toString(), printed.toString().matches("(?s).*MANAGER request [^\n]*userID=alice.*"));
    }
}
