/*
 * Checks AgentConfiguration from end to end. Its main prints every key and value of the two files
 * passed to it, and the configuration it loads then answers WsdmProperties lookups. loadProperties
 * on a missing file prints a message to standard output and returns null.
 */
package com.ca.wsdm.configuration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ca.wsdm.util.WsdmProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AgentConfigurationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void printsBothFilesAndFeedsWsdmProperties() throws Exception {
        // Both files are written into a temporary folder, so the test needs no shipped
        // configuration.
        File config = folder.newFile("wsdm_config.properties");
        FileWriter out = new FileWriter(config);
        // log.verbose=yes is there to show that only true counts as true.
        out.write("log.enable.qa=true\nlog.verbose=yes\n");
        out.close();
        File mappings = folder.newFile("wsdm_mappings.properties");
        out = new FileWriter(mappings);
        out.write("service.a=urn:a\n");
        out.close();

        String printed = runMain(new String[] { config.getPath(), mappings.getPath() });
        assertTrue(printed, printed.indexOf("Key = log.enable.qa: Value = true") != -1);
        assertTrue(printed, printed.indexOf("Key = service.a: Value = urn:a") != -1);

        // Three cases of getBooleanProperty: true parses to true, a missing key gives the default,
        // and yes gives false even with a default of true.
        assertTrue(WsdmProperties.getBooleanProperty("log.enable.qa", false));
        assertTrue(WsdmProperties.getBooleanProperty("log.missing", true));
        assertFalse(WsdmProperties.getBooleanProperty("log.verbose", true));

        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Output is captured around this single call, so the message checked below is the only one
        // in the buffer.
        System.setOut(new PrintStream(buffer, true));
        try {
            assertNull(AgentConfiguration.loadProperties(new File(folder.getRoot(), "absent.properties").getPath()));
        } finally {
            System.setOut(original);
        }
        assertTrue(buffer.toString().startsWith("Could not load the file"));
    }

    /**
     * Runs main with standard output sent to a buffer, restores the stream even if main throws,
     * and returns what was printed.
     */
    private static String runMain(String[] args) {
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            AgentConfiguration.main(args);
        } finally {
            System.setOut(original);
        }
        return buffer.toString();
    }
}
