package com.ca.wsdm.loader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ca.wsdm.monitor.ObserverProperties;
import com.ca.wsdm.monitor.WsdmHandlerUtil;

import java.util.HashMap;
import java.util.Map;

import javax.xml.rpc.handler.HandlerInfo;

import org.junit.Test;

public class WsdmAxisClassHandlerTest {

    @Test
    public void initStartsTheObserverAndDestroyStopsIt() {
        Map config = new HashMap();
        config.put(ObserverProperties.CONFIG_MANAGER_SOAP_ENDPOINT, "http://localhost:1/axis/services/WSDM35MMI");
        WsdmAxisClassHandler handler = new WsdmAxisClassHandler();
        handler.init(new HandlerInfo(WsdmAxisClassHandler.class, config, null));
        assertFalse(WsdmHandlerUtil.isObserverDown());
        handler.destroy();
        assertTrue(WsdmHandlerUtil.isObserverDown());
    }
}
