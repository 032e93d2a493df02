/*
 * Runs configured XPath rules against the request and response text of a monitored service call.
 * doContentMonitoring evaluates monitor rules as booleans and sends an AlertInfo on the channel
 * for each rule that holds. doContentExtraction evaluates extraction rules as strings and writes
 * the results into the call's TransactionInfo. Both fetch a namespace resolver and rule
 * collections from the OperationConfigPool, then pass every rule through analyzeMessage.
 * analyzeMessage substitutes $-placeholders with values from the ServiceRequestInfo and hands the
 * rewritten rule to the shared XPathExpressionEvaluator, and a rule that cannot be evaluated is
 * logged and skipped rather than stopping the rest.
 */
package com.ca.wsdm.observer;

import com.ca.unicenter.wsdm.wsdm31mmi.AlertInfo;
import com.ca.unicenter.wsdm.wsdm31mmi.RuleInfo;
import com.ca.unicenter.wsdm.wsdm31mmi.ServiceRequestInfo;
import com.ca.unicenter.wsdm.wsdm31mmi.TransactionInfo;
import com.ca.wsdm.util.OperationKey;
import com.ca.wsdm.util.OperationNamespaceKey;
import com.ca.wsdm.util.StringResourceManager;
import com.ca.wsdm.util.WsdmLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Iterator;

import org.w3c.dom.xpath.XPathNSResolver;
import org.w3c.dom.xpath.XPathResult;

public class XPathContentAnalyzer
{
	/**
	 * Created once per analyzer, so every rule evaluated through this instance reuses the
	 * evaluator's single DocumentBuilder.
	 */
	private XPathExpressionEvaluator xpee;
	/**
	 * Source of the namespace resolver and of the monitor and extraction rule collections, looked
	 * up per operation.
	 */
	private OperationConfigPool opConfPool;
	
	static private WsdmLogger log = WsdmLogger.getWsdmLogger (
             "WsdmHandlerLog");

	final public static int CHECK_REQUEST = 1;
	final public static int CHECK_RESPONSE = 2;
	final public static int CHECK_BOTH = 3;

	// for RuleInfo.action field
	final public static int ALERT = 1;
	/**
	 * A monitor rule with this action still produces and sends an AlertInfo, but with
	 * sendWsdmAlert set to false.
	 */
	final public static int LOG = 2;
	/**
	 * The extraction actions pick the target field: the user ID, or general slots 0, 1 and 2 of
	 * the TransactionInfo.
	 */
	final public static int EXTRACT_USERID = 3;
	final public static int EXTRACT_GENERAL1 = 4;
	final public static int EXTRACT_GENERAL2 = 5;
	final public static int EXTRACT_GENERAL3 = 6;
	
	private StringResourceManager stringResourceManager = StringResourceManager.getStringResourceManager();
		
	public XPathContentAnalyzer (OperationConfigPool opConfPool)
	{
		this.opConfPool = opConfPool;
		this.xpee = new XPathExpressionEvaluator ();
	}
	
	/**
	 * Returns null for an empty message, an empty rule or a failed evaluation, so callers treat
	 * null as a rule that did not apply. Placeholders are substituted on every call because their
	 * values differ per request.
	 */
	private XPathResult analyzeMessage (String msg, short type, String xpathRule, XPathNSResolver namespaceResolver, ServiceRequestInfo sri)
	{
		log.debug ("XPathContentAnalyzer.analyzeMessage" + "(" + msg + "," + type + "," + xpathRule + ")");
		
		if (msg == null || msg.length () == 0) {
			log.debug ("analyzeMessage(): empty string");
			return null;
		}
		
		if (xpathRule == null || xpathRule.length () == 0)
		{
			log.error ("analyzeMessage(): empty XPath expression");
			return null;
		}
		else
		{
			// The evaluator reports bad XML, bad XPath and an uninitialized parser as these two
			// unchecked types; catching them here keeps one faulty rule from aborting the loop
			// over the remaining rules.
			try			
			{
				xpathRule = updateXPathRule(xpathRule,sri);
				return xpee.evaluate(msg, type, xpathRule, namespaceResolver);
			}
			catch (IllegalArgumentException e)
			{
				log.error ("analyzeMessage() failed: " + e.getMessage());
			}
			catch (IllegalStateException e)
			{
				log.error ("analyzeMessage() failed: " + e.getMessage());
			}
		}
		return null;
	}
	
	/**
	 * Builds the alert for a monitor rule that matched. The transaction ID, when a TransactionInfo
	 * exists, goes into the short violation text; the rule's alert name and expression go into the
	 * long one, and the expression is also kept as the threshold string.
	 */
	private AlertInfo createAlertInfo(ServiceRequestInfo info, RuleInfo rule, String msg)
	{
		log.debug ("createAlertInfo()");
		
	    AlertInfo alertInfo = new AlertInfo();
	    
	    alertInfo.setOperationNameSpace(info.getOperationNameSpace());
	    alertInfo.setOperationName(info.getOperationName());
	    alertInfo.setAlertName(rule.getAlertName());
	    alertInfo.setSendWsdmAlert( rule.getAction() == ALERT );
	    
	    TransactionInfo[] ti = new TransactionInfo[1];
	  	ti[0] = info.getTransactionInfo();
	    alertInfo.setTransactionInfoArray(ti);
	    		
		// If reading the severity throws NumberFormatException, the alert falls back to level 1.
		try {
		   
			alertInfo.setSeverityLevel(rule.getSeverityLevel());
		}
		catch (NumberFormatException e)
		{
			alertInfo.setSeverityLevel(1);
		}
		
		TransactionInfo transactionInfo = info.getTransactionInfo();
		String tranId = null;
		if (transactionInfo != null) {
			tranId = transactionInfo.getTransactionId();
		}
		
		alertInfo.setOperationGroupId( new Integer(rule.getOperationGroupId()));
		alertInfo.setThresholdString(rule.getRule());
		alertInfo.setPortAddress(info.getPortAddress());
		alertInfo.setViolationMessageShort(stringResourceManager.getString("contentAnalyzer.violationMsgShort", tranId));
		alertInfo.setViolationMessageLong(stringResourceManager.getString("contentAnalyzer.violationMsgLong", rule.getAlertName(), rule.getRule()));
	    
        return alertInfo;
	}
	
	/**
	 * Evaluates as STRING_TYPE; a null return comes only from analyzeMessage skipping or failing
	 * the rule.
	 */
	private String evaluateExtractionRule (String msg, String rule, XPathNSResolver namespaceResolver, ServiceRequestInfo sri)
	{
		XPathResult xpathRes = analyzeMessage(msg, XPathResult.STRING_TYPE,rule, namespaceResolver,sri);			

		if (xpathRes != null)
		{
			return xpathRes.getStringValue();
		}
		else {
			return null;
		}
	}
	
	/**
	 * Applies the extraction rules in collection order; if two rules share an action, the later
	 * one overwrites the field. Because request rules run before response rules, a response value
	 * replaces a request value for the same field. The caller has already checked that the
	 * TransactionInfo is non-null.
	 */
	private void evaluateExtractionRules (String msg, Collection rules, XPathNSResolver namespaceResolver, ServiceRequestInfo sri)
	{
		if (msg == null || msg.length () == 0) {
			return;
		}
		
		TransactionInfo ti = sri.getTransactionInfo();
		
		for (Iterator it = rules.iterator(); it.hasNext(); ) {			
			RuleInfo elem = (RuleInfo) it.next();
			String rule = elem.getRule();
			String s = evaluateExtractionRule(msg, rule, namespaceResolver,sri);
			// A failed rule leaves the target field as it was.
			if (s != null) {
				switch (elem.getAction()) {
				case EXTRACT_USERID:
					ti.setUserID(s);
					break;
				case EXTRACT_GENERAL1:
					setGeneral (ti, 0, s);
					break;
				case EXTRACT_GENERAL2:
					setGeneral (ti, 1, s);
					break;
				case EXTRACT_GENERAL3:
					setGeneral (ti, 2, s);
					break;
				default:
					log.error ("Invalid rule action " + elem.getAction());
				}
			}
		}
	}
	
	/**
	 * Creates the three-slot general array lazily and stores it on the TransactionInfo before
	 * writing, so the value lands in the array the transaction holds. Index 0 to 2 corresponds to
	 * EXTRACT_GENERAL1 to EXTRACT_GENERAL3.
	 */
	private void setGeneral (TransactionInfo ti, int index, String value)
	{
		String[] arr = ti.getGeneral();
		if (arr == null) {
			arr = new String[3];
			ti.setGeneral(arr);
		}
		arr[index] = value;
	}
	
	/**
	 * An evaluation failure counts as false, so a rule that cannot be evaluated never raises an
	 * alert.
	 */
	private boolean evaluateMonitorRule (String msg, String rule, XPathNSResolver namespaceResolver, ServiceRequestInfo sri)
	{
		XPathResult xpathRes = analyzeMessage(msg, XPathResult.BOOLEAN_TYPE,rule, namespaceResolver,sri);
		return (xpathRes != null && xpathRes.getBooleanValue()); 
	}
	
	/**
	 * Every rule that evaluates to true sends its own AlertInfo, so several matching rules on one
	 * message produce several alerts, in collection order.
	 */
	private void evaluateMonitorRules (String msg, Collection rules, XPathNSResolver namespaceResolver, ServiceRequestInfo sri, Channel channel)
	{
		if (msg == null || msg.length () == 0) {
			return;
		}
		
		for (Iterator it = rules.iterator(); it.hasNext(); ) {
			RuleInfo elem = (RuleInfo) it.next();
	    	String rule = elem.getRule();
	    	boolean res = evaluateMonitorRule(msg, rule, namespaceResolver,sri);
	    	if (res) {
	    		AlertInfo ai = createAlertInfo(sri,elem, msg);
	    		channel.send(ai);
	    	}
	    }
	}
	
	  /**
	   * Final checking and updating of xPathRule:
	   * replaces the $ parameters in xPathRule
	   * with values from the request.
	   *  
	   * @param xPathRule xPathrule to get updated if required
	   * @param info the ServiceRequestInfo
	   * @return updated xPathRule
	   */
	private String updateXPathRule(String xPathRule, ServiceRequestInfo info)
	{
		
		// Any exception below ends substitution early, and the rule is returned with whatever
		// replacements were already made.
		try {
			if(xPathRule.indexOf("$") != -1){
				String quote = "'";
				String str = null;
				
				// replace $duration with duration value
				if(xPathRule.indexOf("$duration") != -1) {
					// Numeric values are inserted bare, so a rule such as $duration > 5000
					// compares numbers; the $ is escaped because replaceAll takes a regular
					// expression.
					str = Long.toString(info.getDuration());
					xPathRule = xPathRule.replaceAll("\\$duration", str);
					
				}
				// replace $requestSize with requestSize value
				if(xPathRule.indexOf("$requestSize") != -1) {
					str = Long.toString(info.getRequestSize());
					xPathRule = xPathRule.replaceAll("\\$requestSize", str);
				}
				
				// replace $responseSize with responseSize value
				if(xPathRule.indexOf("$responseSize") != -1){
					str = Long.toString(info.getResponseSize());
					xPathRule = xPathRule.replaceAll("\\$responseSize", str);
				}
					
				// replace $clientIP with clientIP value
				if(xPathRule.indexOf("'$clientIP'") != -1 || xPathRule.indexOf("\"$clientIP\"") != -1){
					str = toXPathLiteral(String.valueOf(info.getTransactionInfo().getRequestorLocation()));
					// Quoted forms are replaced first, quotes included, so the literal built here
					// is not wrapped in a second pair of quotes. The bare form follows for any
					// unquoted occurrences left. As below, a null value becomes the text "null".
					xPathRule = replaceLiteral(xPathRule, "'$clientIP'", str);
					xPathRule = replaceLiteral(xPathRule, "\"$clientIP\"", str);
					xPathRule = replaceLiteral(xPathRule, "$clientIP", str);
				}
				else if(xPathRule.indexOf("$clientIP") != -1){
					str = toXPathLiteral(String.valueOf(info.getTransactionInfo().getRequestorLocation()));
					xPathRule = replaceLiteral(xPathRule, "$clientIP", str);
				}
				// replace $userID with userID value	
				if(xPathRule.indexOf("'$userID'") != -1 || xPathRule.indexOf("\"$userID\"") != -1){
					str = toXPathLiteral(String.valueOf(info.getTransactionInfo().getUserID()));
					xPathRule = replaceLiteral(xPathRule, "'$userID'", str);
					xPathRule = replaceLiteral(xPathRule, "\"$userID\"", str);
					xPathRule = replaceLiteral(xPathRule, "$userID", str);
				}
				else if(xPathRule.indexOf("$userID") != -1){
					str = toXPathLiteral(String.valueOf(info.getTransactionInfo().getUserID()));
					xPathRule = replaceLiteral(xPathRule, "$userID", str);
				}
				
				// replace $machineName 				
				int machineNameIndex = -1;
				
				if (xPathRule.indexOf("\"$machineName\"") != -1)
				{
					// The +2 steps past the opening quote, so adding the placeholder length below
					// lands just past the closing quote. For a rule beginning with the
					// double-quoted placeholder followed by = 'srv01', the index is 2 and 2 + 12 =
					// 14 points right after the closing quote.
					machineNameIndex = xPathRule.indexOf("\"$machineName\"") + 2;
				}
			    else if ( xPathRule.indexOf("'$machineName'") != -1) 
				{
			    	machineNameIndex = xPathRule.indexOf("'$machineName'") + 2;
				}
				else if ( xPathRule.indexOf("$machineName") != -1)
				{
					// Unquoted, the index is the $ itself, and adding the placeholder length lands
					// right after the name.
					machineNameIndex = xPathRule.indexOf("$machineName") ;
				}

				if (machineNameIndex != -1)
				{	
					// Takes the first quoted literal after the placeholder and upper-cases it
					// there, so it compares equal to the upper-cased host name. For example,
					// " = 'srv01'" yields "srv01", which becomes "SRV01".
					String strToReplace = getMachineName(xPathRule.substring(machineNameIndex + "$machineName".length()));
					log.debug("Extracted machineName from the xpath: " + strToReplace);
					if (!strToReplace.equals(""))
					{	
						// The search starts after the placeholder, so identical text earlier in
						// the rule is left alone and only the first occurrence after it is
						// upper-cased.
						int literalIndex = xPathRule.indexOf(strToReplace, machineNameIndex + "$machineName".length());
						xPathRule = xPathRule.substring(0, literalIndex) + strToReplace.toUpperCase() + xPathRule.substring(literalIndex + strToReplace.length());
					}
				}
				
				// When the rule already quotes the placeholder, only the name is replaced and its
				// quotes stay; otherwise the host name is wrapped in single quotes. Either way it
				// is upper-cased to match the literal normalised above.
				if (xPathRule.indexOf("'$machineName'") != -1 || xPathRule.indexOf("\"$machineName\"") != -1)
				{	
					str = InetAddress.getLocalHost().getHostName().toUpperCase();
					xPathRule = xPathRule.replaceAll("\\$machineName",str);
				}
				else if ( xPathRule.indexOf("$machineName") != -1)
				{
					str = quote + InetAddress.getLocalHost().getHostName().toUpperCase() + quote;
					xPathRule = xPathRule.replaceAll("\\$machineName", str);
				}

				log.debug(" xpathrule modified " + xPathRule.toString());	
			}
		}		
		catch (UnknownHostException uhe) {
			log.error("Current machine's IP address or host name cannot be found.. Possible security limitations.." + uhe.getMessage());	
		}	   
		catch(Exception e){
			log.error("Unable to update xpathRule: " +	xPathRule
																							+ " Message: "
																							+ e.getMessage());
		}			
			
		return xPathRule;
	}
	
	/**
	 * Turns a value into an XPath 1.0 string literal, which has no escape character. Single quotes
	 * are used unless the value contains one, then double quotes; if both occur, a concat() of
	 * single-quoted pieces joined by a double-quoted apostrophe is built. For a'b"c the result is
	 * concat('a',"'",'b"c').
	 */
	private static String toXPathLiteral(String value)
	{
		if (value.indexOf('\'') == -1) {
			return "'" + value + "'";
		}
		if (value.indexOf('"') == -1) {
			return "\"" + value + "\"";
		}
		StringBuffer sb = new StringBuffer("concat(");
		int start = 0;
		int pos;
		while ((pos = value.indexOf('\'', start)) != -1) {
			sb.append('\'').append(value.substring(start, pos)).append("',\"'\",");
			start = pos + 1;
		}
		sb.append('\'').append(value.substring(start)).append("')");
		return sb.toString();
	}

	/**
	 * Replaces every non-overlapping occurrence, left to right, as plain text; unlike replaceAll,
	 * a $ or backslash in the replacement is copied as is, which matters for values built by
	 * toXPathLiteral.
	 */
	private static String replaceLiteral(String s, String target, String replacement)
	{
		StringBuffer sb = new StringBuffer();
		int start = 0;
		int pos;
		while ((pos = s.indexOf(target, start)) != -1) {
			sb.append(s.substring(start, pos)).append(replacement);
			start = pos + target.length();
		}
		sb.append(s.substring(start));
		return sb.toString();
	}

	/**
	 * Returns the characters between the first quote and the next quote of the same kind, skipping
	 * everything before it; text with no quote gives an empty string. A quote of the other kind
	 * inside the name is dropped, and a second one of that kind also ends the scan.
	 */
	private String getMachineName (String s)
	{
		StringBuffer sb = new StringBuffer ();
		if (null != s){
			char[] arr = s.toCharArray();
			// single and double quotes are tracked separately; a second one of the same kind ends the name
			boolean singleQuote = false;
			boolean doubleQuote = false;
			for (int i = 0; i < arr.length; i++)
			{
				char ch = arr[i];
				if (ch == '\'')
				{
					if (singleQuote) {
						break;
					}
					singleQuote = true;
				}
				else if (ch == '"') {
					if (doubleQuote) {
						break;
					}
					doubleQuote = true;
				}
				if ((singleQuote || doubleQuote) && ch != '\'' && ch != '"') {
					sb.append( ch );
				}
			}						
		}
						
		return sb.toString();		
	}

	/**
	 * Does nothing without a TransactionInfo, because the request and response text come from it.
	 * Request rules are evaluated before response rules, each against its own message.
	 */
	public void doContentMonitoring(ServiceRequestInfo info, Channel channel) {
		if (info == null || channel == null) {
			log.debug("ServiceRequestInfo or Channel is null");
			return;
		}
		OperationKey key = new OperationKey(info.getOperationName(), info.getOperationNameSpace());
		TransactionInfo ti = info.getTransactionInfo();

		if (ti != null) {
			// The resolver is keyed by namespace alone, so all operations in one namespace share
			// prefix bindings, while rules are looked up by operation name and namespace.
			OperationNamespaceKey ons = new OperationNamespaceKey(info.getOperationNameSpace());
			XPathNSResolver namespaceResolver = opConfPool.getXPathNamespaceResolver(ons);
			
			// monitor rules for the request and the response
			String msg = ti.getRequest();
			Collection rules = opConfPool.getContentAnalysisConfig(key, OperationConfig.MONITOR_RULE, OperationConfig.REQUEST_RULE);
			evaluateMonitorRules(msg, rules, namespaceResolver,info, channel);

			msg = ti.getResponse();
			rules = opConfPool.getContentAnalysisConfig(key, OperationConfig.MONITOR_RULE, OperationConfig.RESPONSE_RULE);
			evaluateMonitorRules(msg, rules, namespaceResolver,info, channel);
		}
	}

	/**
	 * Request rules run before response rules; each action has at most one extraction rule.
	 */
	public void doContentExtraction(ServiceRequestInfo info) {

		if (info == null) {
			log.debug("ServiceRequestInfo is null");
			return;
		}
		OperationKey key = new OperationKey(info.getOperationName(), info.getOperationNameSpace());
		TransactionInfo ti = info.getTransactionInfo();
		// Same lookups as doContentMonitoring, but results are written into the TransactionInfo
		// instead of being sent.
		if (ti!= null) {
			OperationNamespaceKey ons = new OperationNamespaceKey(info.getOperationNameSpace());
			XPathNSResolver namespaceResolver = opConfPool.getXPathNamespaceResolver(ons);
			
			// extraction rules for the request and the response
			String msg = ti.getRequest();
			Collection rules = opConfPool.getContentAnalysisConfig(key, OperationConfig.EXTRACT_RULE, OperationConfig.REQUEST_RULE);
			evaluateExtractionRules(msg, rules, namespaceResolver,info);
			
			msg = ti.getResponse();
			rules = opConfPool.getContentAnalysisConfig(key, OperationConfig.EXTRACT_RULE, OperationConfig.RESPONSE_RULE);
			evaluateExtractionRules(msg, rules, namespaceResolver,info);
		}		
	}
}
