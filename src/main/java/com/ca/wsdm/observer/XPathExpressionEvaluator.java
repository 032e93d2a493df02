/*
 * Parses an XML message string into a namespace-aware DOM and evaluates one XPath expression on it
 * through Xalan's DOM XPath implementation, returning a result of the requested XPathResult type.
 * The constructor prepares one DocumentBuilder that every evaluate call reuses; if that setup
 * fails, evaluate throws IllegalStateException. Parse and XPath failures are logged and rethrown
 * as IllegalArgumentException, so callers handle a single unchecked type for bad input.
 */
package com.ca.wsdm.observer;

import com.ca.wsdm.util.WsdmLogger;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xpath.domapi.XPathEvaluatorImpl;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.xpath.XPathEvaluator;
import org.w3c.dom.xpath.XPathException;
import org.w3c.dom.xpath.XPathNSResolver;
import org.w3c.dom.xpath.XPathResult;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XPathExpressionEvaluator {

	/**
	 * Stays null when the constructor cannot build it; evaluate checks this before parsing.
	 */
	private DocumentBuilder documentBuilder = null;
	
  	static private WsdmLogger log = WsdmLogger.getWsdmLogger (
             "WsdmHandlerLog");

	public XPathExpressionEvaluator() {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness lets prefixed names in the expression match elements through the
		// resolver passed to evaluate.
		dbf.setNamespaceAware(true);
		// do not resolve external entities or DTDs of incoming messages
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (ParserConfigurationException pce) {
			log.debug("new XPathExpressionEvaluator(): parser feature not supported: " + pce.getMessage());
		}
		try {
			documentBuilder = dbf.newDocumentBuilder();
		} 
		catch (ParserConfigurationException pce) {
			log.error("new XPathExpressionEvaluator(): ParserConfigurationException:" + pce.getMessage());
		}
	}
	
	/**
	 * Each call parses the message afresh into a new Document. returnType is an XPathResult type
	 * constant such as BOOLEAN_TYPE or STRING_TYPE, and passing null as the last evaluate argument
	 * asks for a new XPathResult object rather than reusing one.
	 */
	public XPathResult evaluate (String message, short returnType, String xpathString, XPathNSResolver namespaceResolver)
		throws IllegalArgumentException {

		if (message == null || message.length() == 0) {
			throw new IllegalArgumentException ("XPathExpressionEvaluator evaluate(): Message null or empty");
		}		
		if (xpathString == null || xpathString.length() == 0) {
			throw new IllegalArgumentException ("XPathExpressionEvaluator evaluate(): XPath expression null or empty");
		}

		if (documentBuilder == null) {
			throw new IllegalStateException ("XPathExpressionEvaluator did not initialize correctly, documentBuilder is null");
		}
		
		Document document;
		StringReader sr = new StringReader(message);
		InputSource inputSource = new InputSource(sr);		
		try {
			document = documentBuilder.parse (inputSource);

			if (document == null) {
				throw new IllegalArgumentException ("XPathExpressionEvaluator evaluate(): unable to create Document from message");
			}				
			
			XPathEvaluator evaluator = new XPathEvaluatorImpl(document);

			XPathResult xPathRes = (XPathResult) evaluator.evaluate(xpathString, document, namespaceResolver, returnType, null);

    		log.debug ("XPath '" + xpathString + "', message='" + message + "'");

			return xPathRes;					
		}
		catch (XPathException xpe) { 
			log.error ("XPathExpressionEvaluator evaluate(): XPathException: " + xpe.getMessage());
			throw new IllegalArgumentException ("XPathExpressionEvaluator evaluate(): XPathException: " + xpe.getMessage());	
		}
		catch (DOMException dome) {
			log.error ("XPathExpressionEvaluator evaluate(): DOMException: " + dome.getMessage());
			throw new IllegalArgumentException ("XPathExpressionEvaluator evaluate(): DOMException: " + dome.getMessage());				
		}
		catch (SAXException e) {
			log.error ("XPathExpressionEvaluator evaluate(): SAXException: " + e.getMessage()); 
			throw new IllegalArgumentException ("XPathExpressionEvaluator evaluate(): SAXException: " + e.getMessage());
		}
		catch (IOException e) {
			log.error ("XPathExpressionEvaluator evaluate(): IOException: " + e.getMessage());
			throw new IllegalArgumentException ("XPathExpressionEvaluator evaluate(): IOException: " + e.getMessage());
		}
	}
}
