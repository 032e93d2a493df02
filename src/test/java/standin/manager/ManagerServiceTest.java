/*
 * Starts the manager service alone in an Axis server and calls each of its operations through the
 * Wsdm35MMI client from the service locator. It checks the configuration the manager hands out and
 * the lines it prints for requests, alerts, service registration and unregistration. One test runs
 * all the steps in order, and the alert step reuses the request's transaction info. All expected
 * lines are searched in the same captured output.
 */
package standin.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ca.unicenter.wsdm.wsdm31mmi.AlertInfo;
import com.ca.unicenter.wsdm.wsdm31mmi.AlertInfoBlock;
import com.ca.unicenter.wsdm.wsdm31mmi.FaultInfo;
import com.ca.unicenter.wsdm.wsdm31mmi.OperationInfo;
import com.ca.unicenter.wsdm.wsdm31mmi.RegisterServiceBlock;
import com.ca.unicenter.wsdm.wsdm31mmi.RequestMessageBlock;
import com.ca.unicenter.wsdm.wsdm31mmi.RuleInfo;
import com.ca.unicenter.wsdm.wsdm31mmi.SecurityRelationshipInfo;
import com.ca.unicenter.wsdm.wsdm31mmi.ServiceConfigurationBlock;
import com.ca.unicenter.wsdm.wsdm31mmi.ServiceRequestInfo;
import com.ca.unicenter.wsdm.wsdm31mmi.TransactionInfo;
import com.ca.unicenter.wsdm.wsdm35mmi.ObserverInfo;
import com.ca.unicenter.wsdm.wsdm35mmi.Wsdm35MMI;
import com.ca.unicenter.wsdm.wsdm35mmi.Wsdm35MMIServiceLocator;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.Arrays;

import org.junit.Test;

import standin.TestServers;

public class ManagerServiceTest {

    @Test
    public void answersTheObserversStubForEachOperation() throws Exception {
        // Must be set before the call to start, because the manager takes its configuration file
        // from this property. That file supplies the two relationships and two rules checked
        // below.
        System.setProperty("manager.config", "stubs/manager/manager.properties");
        ByteArrayOutputStream printed = TestServers.captureOut();
        int port = TestServers.start(new String[] { "stubs/manager/server-config.wsdd" }, new String[0]);
        Wsdm35MMI manager = new Wsdm35MMIServiceLocator().getWSDM35MMI(
            new URL("http://localhost:" + port + "/axis/services/WSDM35MMI"));
        // Passed with every call; its IP comes back in the printed lines, for example as
        // observer=127.0.0.1.
        ObserverInfo observer = new ObserverInfo("127.0.0.1", 1, "1.0");

        // An empty block carries no hash codes, so the manager answers with both blocks in full.
        ServiceConfigurationBlock config = manager.getConfiguration(new ServiceConfigurationBlock());
        SecurityRelationshipInfo[] relationships = config.getSecurityRelationshipBlock().getSecurityRelationshipInfoArray();
        assertEquals(2, relationships.length);
        assertEquals("getQuote", relationships[0].getOperationName());
        // Index 1 because the prefix table lists the namespaces in the same order as their
        // prefixes.
        assertEquals("urn:QuoteService", relationships[0].getPrefixTable().getNamespaces()[1]);
        assertFalse(relationships[1].isIsEnabled());
        // The second relationship is disabled and has -1 as its duration threshold.
        assertEquals(-1, relationships[1].getDurationThreshold());
        RuleInfo[] rules = config.getRuleBlock().getRuleInfoArray();
        assertEquals(2, rules.length);
        assertEquals("AcmeQuote", rules[0].getAlertName());
        assertEquals(3, rules[1].getAction());
        // Sending back the block just received, with its hash codes, gets both blocks as null.
        // XPathContentAnalyzerTest shows that the pool treats null blocks as no change.
        ServiceConfigurationBlock unchanged = manager.getConfiguration(config);
        assertNull(unchanged.getRuleBlock());
        assertNull(unchanged.getSecurityRelationshipBlock());

        // The WSDL is registered with a null third argument. The assertion then requires the
        // catalog to list exactly this one URL.
        manager.registerWSDL("http://localhost/QuoteService", observer, null);
        assertEquals(Arrays.asList(new String[] { "http://localhost/QuoteService" }),
            Arrays.asList(manager.getAllCatalogWsdlUrls()));

        ServiceRequestInfo request = new ServiceRequestInfo();
        request.setOperationName("getQuote");
        request.setDuration(12);
        request.setTransactionInfo(new TransactionInfo());
        request.getTransactionInfo().setUserID("alice");
        // Nulls inside the array are expected in the printed line in the form Arrays.toString
        // gives, [g1, null, null].
        request.getTransactionInfo().setGeneral(new String[] { "g1", null, null });
        request.setFaultInfo(new FaultInfo());
        request.getFaultInfo().setFaultString("boom");
        RequestMessageBlock requests = new RequestMessageBlock();
        requests.setServiceRequestInfoArray(new ServiceRequestInfo[] { request });
        manager.sendRequests(requests, observer);
        // waitFor matches line by line, so every listed field must appear on one printed line.
        assertTrue(TestServers.waitFor(printed, new String[] { "MANAGER request observer=127.0.0.1",
            "operation=getQuote", "duration=12", "userID=alice", "general=[g1, null, null]", "faultString=boom" }) != null);

        AlertInfo alert = new AlertInfo();
        alert.setAlertName("AcmeQuote");
        alert.setSeverityLevel(2);
        alert.setSendWsdmAlert(true);
        // The alert carries the transaction info of the request sent above.
        alert.setTransactionInfoArray(new TransactionInfo[] { request.getTransactionInfo() });
        AlertInfoBlock alerts = new AlertInfoBlock();
        alerts.setAlertInfoArray(new AlertInfo[] { alert });
        manager.sendAlerts(alerts, observer);
        TestServers.waitFor(printed, new String[] { "MANAGER alert", "alertName=AcmeQuote", "severityLevel=2",
            "sendWsdmAlert=true" });

        RegisterServiceBlock service = new RegisterServiceBlock();
        service.setServiceName("QuoteService");
        service.setTargetNameSpace("urn:QuoteService");
        service.setOperationInfoArray(new OperationInfo[] { new OperationInfo() });
        // The printed line reports the operation count, 1 here, not the operations themselves.
        manager.registerService(service, observer, new String[] { "feature" });
        TestServers.waitFor(printed, new String[] { "MANAGER registerService", "service=QuoteService",
            "namespace=urn:QuoteService", "operations=1" });
        manager.unregisterService("127.0.0.1", "QuoteService");
        // This step requires the full text, so the IP and service must print in this order,
        // separated by single spaces.
        TestServers.waitFor(printed, new String[] { "MANAGER unregisterService ip=127.0.0.1 service=QuoteService" });
    }
}
