/*
 * Builds raw configuration maps, constructs ObserverProperties from each and checks the values its
 * getters report. The first test pins which spellings switch a flag on or off, and the second pins
 * how empty values fall back to defaults. The second test also compares the parsed observation
 * type with the raw value that WsdmHandlerUtil reads from the same map.
 */
package com.ca.wsdm.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ObserverPropertiesTest {

    @Test
    public void onlyYesTurnsFlagsOnAndOnlyNoTurnsDiscoveryOff() {
        Map map = new HashMap();
        // The value "true" does not count as on: the test expects getBlockUnknown and
        // getCheckRelationship to be false for it. Both "YES" and "yes" turn their flags on, so
        // the match does not depend on case.
        map.put(ObserverProperties.CONFIG_BLOCK_UNKNOWN, "true");
        map.put(ObserverProperties.CONFIG_LOG_SOAP, "YES");
        map.put(ObserverProperties.CONFIG_CHECK_RELATIONSHIP, "true");
        // "No" is the value expected to switch auto discovery off.
        map.put(ObserverProperties.CONFIG_AUTO_DISCOVER, "No");
        map.put(ObserverProperties.CONFIG_STANDALONE_MODE, "yes");
        ObserverProperties props = new ObserverProperties(map);
        assertFalse(props.getBlockUnknown());
        assertTrue(props.getMessageLogging());
        assertFalse(props.getCheckRelationship());
        assertFalse(props.getAutoDiscover());
        assertTrue(props.getStandaloneMode());
        // No key for SOAP sending is put in the map, so the test expects getSendSOAP to be true
        // without one.
        assertTrue(props.getSendSOAP());
    }

    @Test
    public void emptyValuesTakeTheDefaultsAndUnknownObservationTypesTheServer() {
        Map map = new HashMap();
        map.put(ObserverProperties.CONFIG_MANAGER_SOAP_ENDPOINT, "");
        // An empty string counts as unset. The test expects the default endpoint and a wait period
        // of 5 rather than a parse failure. A real number such as "4" for the queue minimum is
        // still taken as given.
        map.put(ObserverProperties.CONFIG_WAIT_PERIOD, "");
        map.put(ObserverProperties.CONFIG_QUEUE_SIZE_MIN, "4");
        // "client" is not turned into a code of its own. getObservationType gives "1", which the
        // test name ties to the server type. WsdmHandlerUtil.getObservationType returns the raw
        // map value unchanged.
        map.put(ObserverProperties.CONFIG_OBSERVATION_TYPE, "client");
        ObserverProperties props = new ObserverProperties(map);
        assertEquals("http://localhost:8282/wsdm31mmi/services/WSDM31MMI", props.getManagerSoapEndpoint());
        assertEquals(5, props.getWaitPeriod());
        assertEquals(4, props.getQueueSizeMin());
        assertEquals("1", props.getObservationType());
        assertEquals("client", WsdmHandlerUtil.getObservationType(map));
    }
}
