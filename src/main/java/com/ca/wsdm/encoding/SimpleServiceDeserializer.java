/*
 * Scans a SOAP-style XML string with a SAX parser to find the first element below Envelope and
 * Body, taking its local name as the operation and the namespace URI bound to its prefix as the
 * service. parse feeds the string to the parser with this object as handler, and startElement
 * splits each element name and collects xmlns: declarations through getDefinesFromAttr into a
 * shared table. Call parse once before the getters; until then both return empty strings.
 */
package com.ca.wsdm.encoding;

import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SimpleServiceDeserializer
    extends DefaultHandler
{
    /**
     * Set by the first element other than Envelope or Body; the parser still reads the rest of the
     * input, but startElement ignores every later element.
     */
    boolean doneParsing = false;
    boolean inBody = false;
    protected String inputString;
    private String serviceName = "";
    private String operationName = "";
    private String savedNs = "";
    /**
     * Prefix-to-URI table filled from the xmlns: attributes of each element seen up to and
     * including the operation element; a later declaration of the same prefix replaces an earlier
     * one.
     */
    private Hashtable savedDefines = null;
    
    public SimpleServiceDeserializer(String input)
    {
        super();
        inputString = input;
    }
    public void startDocument()
    {
    }
    
    public void startElement(java.lang.String namespace,
                             java.lang.String localName,
                             java.lang.String qName,
                             Attributes attributes)
    {
        
        if (doneParsing)
        {
            return;
        }
        String namespaceName ="";
        //should be operation ie:  Envelope, Header, Body
        int i = qName.indexOf(':');
        // For "ns1:getQuote", i is 3, so the prefix is "ns1" and operationName is "getQuote"; with
        // no colon, i is -1 and the whole name is kept with an empty prefix.
        if ( i > 0)
            namespaceName = qName.substring(0,i);
        operationName = qName.substring(i+1);
        if (savedDefines == null)
            savedDefines = new Hashtable();
           
        // Envelope and Body (case ignored) only contribute declarations; any other element, a
        // header element included, is taken as the operation.
        if ( operationName.equalsIgnoreCase("Body") || operationName.equalsIgnoreCase("Envelope"))
        {
            getDefinesFromAttr(attributes);
        }
        else
        {
            savedNs = namespaceName;
            getDefinesFromAttr(attributes);                        
            // If the prefix was never declared, serviceName keeps its empty value.
            if ((savedDefines != null) && (savedDefines.containsKey(savedNs)))
            {
                serviceName = (String) savedDefines.get(savedNs);
            }
            doneParsing = true;
            
        }
        
    }
    public void characters(char[] ch, int start, int length)
    {
        
    }
    public void endElement(java.lang.String namespace,
                           java.lang.String localName,
                           java.lang.String qName)
    {
        
    }
    public void endDocument()
    {
    }
    public void startPrefixMapping(String prefix, String uri)
                            throws SAXException
    {
    }
    public void endPrefixMapping(String prefix)
                          throws SAXException
    {
    }
    
    public void parse()
        throws SAXException
    {
        // The factory keeps its default non-namespace-aware setting, so xmlns attributes reach
        // startElement as ordinary attributes.
        if (inputString != null)
         {
            InputSource inputStringStream = new InputSource(new StringReader(inputString));
            SAXParser parser;
            try
            {
                SAXParserFactory factory = SAXParserFactory.newInstance();                
                // Reject DOCTYPE declarations so no external entities are resolved
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                // Create the SAX parser
                parser = factory.newSAXParser();               
                // Parse the input string, send events to this handler
                parser.parse( inputStringStream, this );                
                parser = null;
            }
            catch ( IOException saxException )
            {
                // Read and configuration errors are rewrapped so callers deal only with
                // SAXException; a rejected DOCTYPE or an unsupported feature is already one and
                // passes through unchanged.
                throw new org.xml.sax.SAXException(saxException);
            }
            catch ( ParserConfigurationException saxException )
            {
                throw new org.xml.sax.SAXException(saxException);
            }
        }
        // Clearing the input makes any later call to parse do nothing, so earlier results stay in
        // place.
        inputString = null;
    }

    public String getServiceName()
    {
        return(serviceName);
        
    }

    public String getOperationName()
    {
        return(operationName);
        
    }
    
    private void getDefinesFromAttr(Attributes attributes)
    {
        if (attributes != null)
        {
            if (savedDefines == null)
            {
                savedDefines = new Hashtable();
            }
            String curQName, namespaceKey, namespaceValue = "";
            for (int i = 0; i < attributes.getLength(); i++)
            {
                curQName = attributes.getQName(i);
                namespaceKey = "";
                namespaceValue = "";
                
                // Only prefixed declarations match: "xmlns:ns1" yields the key "ns1" (the text
                // after the six matched characters), while a bare xmlns default declaration is not
                // stored.
                int j = curQName.indexOf("xmlns:");
                if (j >= 0 )
                {
                    int len = curQName.length();
                    namespaceKey = curQName.substring(j + 6, len);                                
                    namespaceValue = attributes.getValue(attributes.getQName(i));
                    savedDefines.put(namespaceKey, namespaceValue);                                
                }
            }
        }
    }
    public static void main(String[] args) {
    }
}
