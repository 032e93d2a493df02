package com.ca.wsdm.util;

import com.ca.wsdm.configuration.AgentConfiguration;

import java.util.Properties;

/**
 * Reads the agent configuration (wsdm_config.properties) that AgentConfiguration loads.
 */
public class WsdmProperties {

    /**
     * Null when the key is missing or the file could not be loaded.
     */
    static String getProperty(String key) {
        AgentConfiguration agent = AgentConfiguration.getAgentConfiguration();
        if (agent == null) {
            new AgentConfiguration(null, null);
            agent = AgentConfiguration.getAgentConfiguration();
        }
        Properties props = agent.getConfigProperties();
        return props == null ? null : props.getProperty(key);
    }

    /**
     * "true" in any case gives true; any other value gives false, and a missing one the default.
     */
    public static boolean getBooleanProperty(String key, boolean defaultValue) {
        String value = getProperty(key);
        return value == null ? defaultValue : Boolean.valueOf(value.trim()).booleanValue();
    }
}
