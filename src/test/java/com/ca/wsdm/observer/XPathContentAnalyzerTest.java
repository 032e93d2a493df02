/*
 * Builds an OperationConfigPool from hand-made configuration blocks and runs XPathContentAnalyzer
 * on a fixed quote request and response. The tests check which rules raise alerts and which fill
 * transaction fields. They also check how partial or empty blocks change the stored configuration
 * and which malformed rules are refused. Before each test a fresh pool and analyzer get one
 * enabled relationship for getQuote, with its prefix table, and four rules on it.
 */
package com.ca.wsdm.observer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ca.unicenter.wsdm.wsdm31mmi.AlertInfo;
import com.ca.unicenter.wsdm.wsdm31mmi.RuleBlock;
import com.ca.unicenter.wsdm.wsdm31mmi.RuleInfo;
import com.ca.unicenter.wsdm.wsdm31mmi.SecurityRelationshipBlock;
import com.ca.unicenter.wsdm.wsdm31mmi.SecurityRelationshipInfo;
import com.ca.unicenter.wsdm.wsdm31mmi.ServiceConfigurationBlock;
import com.ca.unicenter.wsdm.wsdm31mmi.ServiceRequestInfo;
import com.ca.unicenter.wsdm.wsdm31mmi.TransactionInfo;
import com.ca.unicenter.wsdm.wsdm35mmi.PrefixTable;
import com.ca.wsdm.util.OperationKey;

import org.junit.Before;
import org.junit.Test;

public class XPathContentAnalyzerTest {

    private static final String NS = "urn:QuoteService";
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    /**
     * The message uses the prefixes e and x, while the prefix table maps soapenv and q to the same
     * namespaces. Rules written with soapenv and q still match, so prefixes are resolved by
     * namespace, not by text. user and symbol carry no namespace, so they appear unprefixed in the
     * paths.
     */
    private static final String REQUEST = "<e:Envelope xmlns:e='" + ENV + "'><e:Body><x:getQuote xmlns:x='" + NS
        + "'><user>alice</user><symbol>ACME</symbol></x:getQuote></e:Body></e:Envelope>";
    private static final String RESPONSE = "<e:Envelope xmlns:e='" + ENV + "'><e:Body><x:getQuoteResponse xmlns:x='"
        + NS + "'><getQuoteReturn>32.58</getQuoteReturn></x:getQuoteResponse></e:Body></e:Envelope>";

    private OperationConfigPool pool;
    private XPathContentAnalyzer analyzer;

    /**
     * Builds a rule in the NS namespace. action, analysisType and severity are plain numbers whose
     * effects the tests show only through the assertions.
     */
    static RuleInfo rule(String operation, String xpath, int action, int analysisType, int severity, String name) {
        RuleInfo rule = new RuleInfo();
        rule.setOperationNameSpace(NS);
        rule.setOperationName(operation);
        rule.setRule(xpath);
        rule.setAction(action);
        rule.setAnalysisType(analysisType);
        rule.setSeverityLevel(severity);
        rule.setAlertName(name);
        return rule;
    }

    /**
     * A null array leaves that block out entirely, so the pool receives no block of that kind.
     * Both blocks that are made get the same hash code.
     */
    static ServiceConfigurationBlock configuration(String hashCode, SecurityRelationshipInfo[] relationships, RuleInfo[] rules) {
        ServiceConfigurationBlock block = new ServiceConfigurationBlock();
        if (relationships != null) {
            block.setSecurityRelationshipBlock(new SecurityRelationshipBlock());
            block.getSecurityRelationshipBlock().setHashCode(hashCode);
            block.getSecurityRelationshipBlock().setSecurityRelationshipInfoArray(relationships);
        }
        if (rules != null) {
            block.setRuleBlock(new RuleBlock());
            block.getRuleBlock().setHashCode(hashCode);
            block.getRuleBlock().setRuleInfoArray(rules);
        }
        return block;
    }

    @Before
    public void configure() {
        SecurityRelationshipInfo relationship = new SecurityRelationshipInfo();
        relationship.setOperationNameSpace(NS);
        relationship.setOperationName("getQuote");
        relationship.setIsEnabled(true);
        PrefixTable table = new PrefixTable();
        // Prefixes and namespaces pair by index: soapenv with the envelope namespace and q with
        // NS.
        table.setPrefixes(new String[] { "soapenv", "q" });
        table.setNamespaces(new String[] { ENV, NS });
        relationship.setPrefixTable(table);
        pool = new OperationConfigPool();
        // From the assertions below: AcmeQuote (action 1, on the request) raises an alert that is
        // sent at severity 2. Dear (action 2, on the response) raises an alert that is not sent.
        // UserId (action 3) copies the user into userID. Price (action 5, on the response) puts
        // the returned value into general[1].
        pool.setConfiguration(configuration("h1", new SecurityRelationshipInfo[] { relationship }, new RuleInfo[] {
            rule("getQuote", "/soapenv:Envelope/soapenv:Body/q:getQuote/symbol = 'ACME'", 1, 1, 2, "AcmeQuote"),
            rule("getQuote", "//getQuoteReturn > 30", 2, 2, 1, "Dear"),
            rule("getQuote", "/soapenv:Envelope/soapenv:Body/q:getQuote/user", 3, 1, 1, "UserId"),
            rule("getQuote", "//getQuoteReturn", 5, 2, 1, "Price") }));
        analyzer = new XPathContentAnalyzer(pool);
    }

    private ServiceRequestInfo observation() {
        ServiceRequestInfo sri = new ServiceRequestInfo();
        sri.setOperationNameSpace(NS);
        sri.setOperationName("getQuote");
        // Both request and response text are set, so rules on either message have something to
        // evaluate.
        sri.setTransactionInfo(new TransactionInfo());
        sri.getTransactionInfo().setTransactionId("t.1");
        sri.getTransactionInfo().setRequest(REQUEST);
        sri.getTransactionInfo().setResponse(RESPONSE);
        return sri;
    }

    @Test
    public void monitorRulesAlertAndExtractionRulesFillTheTransaction() {
        Channel alerts = new Channel();
        ServiceRequestInfo sri = observation();
        // Alerts are queued in rule order, AcmeQuote then Dear, and receiveNoBlock gives null once
        // the channel is empty.
        analyzer.doContentMonitoring(sri, alerts);
        AlertInfo alert = (AlertInfo) alerts.receiveNoBlock();
        assertEquals("AcmeQuote", alert.getAlertName());
        assertTrue(alert.isSendWsdmAlert());
        assertEquals(2, alert.getSeverityLevel());
        // The short message is expected to name the transaction id t.1, and the long message the
        // alert name.
        assertTrue(alert.getViolationMessageShort().indexOf("t.1") != -1);
        assertTrue(alert.getViolationMessageLong().indexOf("AcmeQuote") != -1);
        AlertInfo logged = (AlertInfo) alerts.receiveNoBlock();
        assertEquals("Dear", logged.getAlertName());
        assertFalse(logged.isSendWsdmAlert());
        assertNull(alerts.receiveNoBlock());

        // Extraction is a separate call from monitoring, and it writes into the same transaction
        // info.
        analyzer.doContentExtraction(sri);
        assertEquals("alice", sri.getTransactionInfo().getUserID());
        assertEquals("32.58", sri.getTransactionInfo().getGeneral()[1]);
    }

    @Test
    public void nullBlocksKeepTheConfigurationAndABlockAloneKeepsTheOtherOrAsksForIt() {
        // A block with neither part keeps the stored configuration: both hash codes stay h1 and
        // both monitor rules still raise alerts.
        pool.setConfiguration(new ServiceConfigurationBlock());
        assertEquals("h1", pool.getEmptyConfiguration().getRuleBlock().getHashCode());
        assertEquals("h1", pool.getEmptyConfiguration().getSecurityRelationshipBlock().getHashCode());
        Channel alerts = new Channel();
        analyzer.doContentMonitoring(observation(), alerts);
        // The && stops at the first null, so this passes only if two alerts were queued.
        assertTrue(alerts.receiveNoBlock() != null && alerts.receiveNoBlock() != null);

        // An empty rule array replaces the rules with none, so no alert follows. The absent
        // relationship block leaves the h1 relationship stored and enabled.
        pool.setConfiguration(configuration("h2", null, new RuleInfo[0]));
        analyzer.doContentMonitoring(observation(), alerts);
        assertNull(alerts.receiveNoBlock());
        assertEquals("h2", pool.getEmptyConfiguration().getRuleBlock().getHashCode());
        assertTrue(pool.getOperationConfig(new OperationKey("getQuote", NS)).getSecurityRelationshipInfo().isIsEnabled());

        // New relationships alone leave no rules, so the rules hash code is cleared and the next pull
        // fetches them again.
        pool.setConfiguration(configuration("h3", new SecurityRelationshipInfo[] {
            pool.getOperationConfig(new OperationKey("getQuote", NS)).getSecurityRelationshipInfo() }, null));
        assertNull(pool.getEmptyConfiguration().getRuleBlock().getHashCode());
        assertEquals("h3", pool.getEmptyConfiguration().getSecurityRelationshipBlock().getHashCode());
    }

    @Test
    public void invalidRulesAreDroppedAndTheOthersLoad() {
        // Six rules with one defect each, apart from the last. The counts below fit only the last
        // rule loading, with analysis type 3 for both messages. It is counted once in list (0,0)
        // and once in list (0,1), and nothing lands under first index 1.
        pool.setConfiguration(configuration("h3", null, new RuleInfo[] {
            rule("getTime", "//x", 1, 1, 1, "NoRelationship"),
            rule("getQuote", "//user", 3, 3, 1, "ExtractBoth"),
            rule("getQuote", "//user", 1, 1, 4, "Severity4"),
            rule("getQuote", "//user", 7, 1, 1, "Action7"),
            rule("getQuote", "", 1, 1, 1, "Empty"),
            rule("getQuote", "//symbol = 'ACME'", 1, 3, 1, "Both") }));
        OperationKey key = new OperationKey("getQuote", NS);
        assertEquals(1, pool.getContentAnalysisConfig(key, 0, 0).size());
        assertEquals(1, pool.getContentAnalysisConfig(key, 0, 1).size());
        assertEquals(0, pool.getContentAnalysisConfig(key, 1, 0).size() + pool.getContentAnalysisConfig(key, 1, 1).size());
        // The getTime rule names an operation without a relationship, so the pool holds no
        // configuration for it.
        assertNull(pool.getOperationConfig(new OperationKey("getTime", NS)));
    }
}
