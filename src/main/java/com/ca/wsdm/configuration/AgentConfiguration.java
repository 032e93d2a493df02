package com.ca.wsdm.configuration;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * This is the singleton class that will contain the 
 * agent properties.
 *
 */
public class AgentConfiguration {
    private static AgentConfiguration myAgentConfiguration = null;
    private static String default_file_name = "wsdm_config.properties";
    private static String default_mappings_file_name = "wsdm_mappings.properties";
 
    private static Boolean fCreationInProgress = new Boolean(false);
    private Properties m_configProperties = null;
    private Properties m_mappingsProperties = null;
    private String m_fileName = "";
    private String m_mappingsFileName = "";
        
    /**
     * Returns the instance registered by the first constructor call. This method never constructs
     * one, so it returns null until some constructor has run.
     */
    public static AgentConfiguration getAgentConfiguration()    {
        if (myAgentConfiguration == null) {
              // If the Singleton has not been constructed, wait for the lock 
              // and check again.
              synchronized(AgentConfiguration.class)   {
                if (myAgentConfiguration != null)
                    System.out.println("getAgentConfiguration double initialization avoided");
            }
        }
        return myAgentConfiguration;
    }
        
    /**
     * A null or empty file name falls back to the default. Only the first instance registers
     * itself and loads files. Any later instance keeps its resolved names but returns early, so
     * its properties stay null.
     */
    public AgentConfiguration(String fileName, String mappingsFileName)   {
        if ((mappingsFileName != null) && (!mappingsFileName.equals("")))
            m_mappingsFileName = mappingsFileName;
        else
            m_mappingsFileName = default_mappings_file_name;
        if ((fileName != null) && (!fileName.equals("")))
            m_fileName = fileName;
        else
            m_fileName = default_file_name;
                
        // Only construct the AgentConfiguration if it has not yet been constructed.
        synchronized(AgentConfiguration.class) {
                // A second construction stops here, so callers must fetch the registered instance
                // through getAgentConfiguration rather than use the new object.
                if (myAgentConfiguration != null)
                return;

            // Let everyone know a construction is in progress.
            fCreationInProgress = new Boolean(true);

                // Each file loads independently. A missing or unreadable file leaves its
                // Properties null while the other file may still load.
                m_configProperties = loadProperties(m_fileName);
                m_mappingsProperties = loadProperties(m_mappingsFileName);

            myAgentConfiguration = this;
            fCreationInProgress = new Boolean(false);
        }
    }

        /**
         * Returns null, after printing the reason, when the file cannot be opened or read, so
         * every caller must check for null. A relative name resolves against the process working
         * directory.
         */
        static Properties loadProperties(String filename) 
        {
                Properties prop = new Properties();
                InputStream propIn = null;
                try
                {                       
                        propIn = new FileInputStream(filename);
                        // Read properties file.
                        prop.load( propIn );
                        propIn.close();
                }
                catch (IOException e)
                {
                        System.out.println("Could not load the file: "+e.getMessage());
                        try { if (propIn != null) propIn.close(); } catch (IOException ignored) { }
                        return null;
                }
                return (prop);
        }
        
        public Properties getConfigProperties()
        {
                return (m_configProperties);
        }
        

        public Properties getMappingsProperties()
        {
                return (m_mappingsProperties);
        }

    /**
     * Reloads from the names fixed at construction. A failed read replaces the previously loaded
     * properties with null rather than keeping the old values.
     */
    public void reInit()
    {
        synchronized(AgentConfiguration.class)
        {
            // Let everyone know a re-construction is in progress.
            fCreationInProgress = new Boolean(true);

                m_configProperties = AgentConfiguration.loadProperties(m_fileName);
                m_mappingsProperties = AgentConfiguration.loadProperties(m_mappingsFileName);

            // Let everyone know the re-construction is complete.
            fCreationInProgress = new Boolean(false);
        }
    }

/**
 * The optional first argument names the config file and the optional second names the mappings
 * file.
 */
public static void main(String[] args) {
        String fileName, mappingsFileName;
        
        if (args.length == 0) {
                fileName = default_file_name;
                mappingsFileName = default_mappings_file_name;
        }
        else {
                fileName = args[0];
                // A missing mappings file name falls back to the default in the constructor.
                mappingsFileName = (args.length > 1) ? args[1] : null;
        }
        AgentConfiguration agent = null;
        // since this is a singleton, even if we create a new agent configration object, it will only 
        // be created the first time. There is only one agent configuration.
        agent = AgentConfiguration.getAgentConfiguration();
        // When nothing is registered yet, this constructs an instance and then fetches whichever
        // instance the constructor registered.
        if (agent == null)
        {
                agent = new AgentConfiguration(fileName, mappingsFileName);
                agent = AgentConfiguration.getAgentConfiguration();
        }
        Properties prop = agent.getConfigProperties();

        if ( prop != null )
        {
            for(Enumeration enKeys = prop.keys(); enKeys.hasMoreElements(); )
            {
                // The cast holds because Properties.load only ever stores String keys.
                String key = (String) enKeys.nextElement();
                if(key != null)
                {

                          System.out.println("Key = "+key+": "+"Value = "+prop.getProperty(key) );
                }
            }
        }
        
        prop = agent.getMappingsProperties();

        if ( prop != null )
        {
            for(Enumeration enKeys = prop.keys(); enKeys.hasMoreElements(); )
            {
                String key = (String) enKeys.nextElement();
                if(key != null)
                {

                          System.out.println("Key = "+key+": "+"Value = "+prop.getProperty(key) );
                }
            }
        }
    }

}
