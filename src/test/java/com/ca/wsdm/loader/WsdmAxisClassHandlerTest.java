/*
 * Tests WsdmAxisClassHandler as a loader. The first test checks that init starts the observer, and
 * that destroy stops it within the timeout even while an observation waits to be resent to an
 * unreachable manager. The second builds a class loader like a web application's, holding only the
 * jars and the wrapper class. It then checks that the wrapper finds the real handler through the
 * adjoin folder named by wsdm.lib.dir, and that this handler goes on to pull the manager
 * configuration.
 */
package com.ca.wsdm.loader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ca.wsdm.monitor.ObserverProperties;
import com.ca.wsdm.monitor.WsdmHandlerUtil;
import com.ca.wsdm.monitor.WsdmMessageContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.HandlerInfo;

import org.junit.Test;

import standin.TestServers;

public class WsdmAxisClassHandlerTest {

    /**
     * The 20 s limit is below the 30 s resend wait, so destroy has to stop the observer without
     * waiting for the resend.
     */
    @Test(timeout = 20000)
    public void initStartsTheObserverAndDestroyStopsItAlsoWhileAnObservationWaitsToBeSentAgain() throws Exception {
        Map config = new HashMap();
        config.put(ObserverProperties.CONFIG_MANAGER_SOAP_ENDPOINT, "http://localhost:1/axis/services/WSDM35MMI");
        WsdmAxisClassHandler handler = new WsdmAxisClassHandler();
        handler.init(new HandlerInfo(WsdmAxisClassHandler.class, config, null));
        // init alone has to bring the observer up.
        assertFalse(WsdmHandlerUtil.isObserverDown());
        ObserverProperties properties = new ObserverProperties(config);
        WsdmMessageContext context = new WsdmMessageContext(properties);
        context.setOperationName("getQuote");
        context.setOperationNameSpace("urn:QuoteService");
        // One observation is spooled, so a send is pending when destroy runs.
        WsdmHandlerUtil.getWsdmHandlerUtil(properties, 1).spoolNonSOAPRequest(context);
        // The manager is down, so the observation waits 30 s for its resend.
        Thread.sleep(2000);
        handler.destroy();
        // destroy on the wrapper has to reach the observer's stop.
        assertTrue(WsdmHandlerUtil.isObserverDown());
    }

    @Test
    public void aWebApplicationLoaderStartsTheRealHandlerFromTheAdjoinFolderOfTheLibFolderThatIsSet() throws Exception {
        ByteArrayOutputStream printed = TestServers.captureOut();
        // Set before the manager starts; only the manager's set-up is started here.
        System.setProperty("manager.config", "stubs/manager/manager.properties");
        int port = TestServers.start(new String[] { "stubs/manager/server-config.wsdd" }, new String[0]);
        // The web application's loader sees the jars and this wrapper, and not the real handler:
        // that lies in the adjoin folder of the lib folder that wsdm.lib.dir names.
        Path webapp = Files.createTempDirectory("webapp");
        Path wrapper = webapp.resolve("classes/com/ca/wsdm/loader/WsdmAxisClassHandler.class");
        Files.createDirectories(wrapper.getParent());
        Files.copy(Paths.get("target/classes/com/ca/wsdm/loader/WsdmAxisClassHandler.class"), wrapper);
        // The symbolic link makes target/classes appear as lib/adjoin, the folder the wrapper is
        // expected to search.
        Files.createSymbolicLink(Files.createDirectory(webapp.resolve("lib")).resolve("adjoin"),
            Paths.get("target/classes").toAbsolutePath());
        System.setProperty("wsdm.lib.dir", webapp.resolve("lib").toString());
        // target/lib has to exist and hold the jars, and the wrapper's folder comes first among
        // the URLs.
        File[] jars = new File("target/lib").listFiles();
        URL[] urls = new URL[jars.length + 1];
        urls[0] = webapp.resolve("classes").toUri().toURL();
        for (int i = 0; i < jars.length; i++) {
            urls[i + 1] = jars[i].toURI().toURL();
        }
        // The parent is the system loader's parent, so the test classpath, which holds the real
        // handler, stays out of sight.
        ClassLoader loader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent());
        ClassLoader original = Thread.currentThread().getContextClassLoader();
        // The context loader is switched for the run and restored in the finally block.
        Thread.currentThread().setContextClassLoader(loader);
        try {
            // Classes come through the new loader and methods are called by reflection, because
            // its HandlerInfo and handler types differ from the ones this test was compiled
            // against.
            Class handlerClass = loader.loadClass("com.ca.wsdm.loader.WsdmAxisClassHandler");
            Class infoClass = loader.loadClass("javax.xml.rpc.handler.HandlerInfo");
            Map config = new HashMap();
            config.put(ObserverProperties.CONFIG_MANAGER_SOAP_ENDPOINT, "http://localhost:" + port + "/axis/services/WSDM35MMI");
            Object handler = handlerClass.newInstance();
            handlerClass.getMethod("init", new Class[] { infoClass }).invoke(handler, new Object[] {
                infoClass.getConstructor(new Class[] { Class.class, Map.class, QName[].class })
                    .newInstance(new Object[] { handlerClass, config, null }) });
            // The printed manager configuration request shows that the real handler started and
            // reached the manager.
            TestServers.waitFor(printed, new String[] { "MANAGER configuration" });
            // destroy stops the observer so that it does not keep running after the test.
            handlerClass.getMethod("destroy", new Class[0]).invoke(handler, new Object[0]);
        } finally {
            Thread.currentThread().setContextClassLoader(original);
        }
    }
}
