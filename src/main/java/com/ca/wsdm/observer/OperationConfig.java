package com.ca.wsdm.observer;

import com.ca.unicenter.wsdm.wsdm31mmi.RuleInfo;
import com.ca.unicenter.wsdm.wsdm31mmi.SecurityRelationshipInfo;
import com.ca.wsdm.util.OperationKey;
import com.ca.wsdm.util.WsdmLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Holds the analysis rules and the security relationship of one operation. Rules sit in four
 * lists, indexed as ruleType * 2 + analysisType.
 */
public class OperationConfig {

    private static WsdmLogger log = WsdmLogger
            .getWsdmLogger("WsdmHandlerLog");
    
	private final OperationKey operationKey;

	/** Rule types definition: monitor rules raise alerts, extract rules fill in values */
	public static final int MONITOR_RULE = 0;
    public static final int EXTRACT_RULE = 1;
    
    /**
     * These reuse the values 0 and 1 of MONITOR_RULE and EXTRACT_RULE, but they index the second
     * dimension, so the two pairs must not be swapped.
     */
    public static final int REQUEST_RULE = 0;
	public static final int RESPONSE_RULE = 1;

	/**
	 * After an instance is constructed we can add analysis rules to it. Rules
	 * are sorted into 4 lists, a request monitor rule list, a response monitor
	 * rule list, a request extract rule list and a response extract rule list.
	 * The list is "typed" by the 1st dimension (i.e. 0=monitoring, 1=extraction)
	 * and the analysis type is given by the second one (i.e. 0=request,
	 * 1=response)
	 */
	private final Collection[] rules = new Collection[] { new ArrayList(),
			new ArrayList(), new ArrayList(), new ArrayList() };

	private SecurityRelationshipInfo securityRelationshipInfo = null;

	public OperationConfig(OperationKey key) {
		super();
		operationKey = key;
	}

	/**
	 * Copies only the key and the relationship. The copy starts with four empty rule lists, so
	 * rules have to be added again.
	 */
	public OperationConfig(OperationConfig other) {
		super();
		operationKey = other.operationKey;
		securityRelationshipInfo = other.securityRelationshipInfo;
	}

	/**
	 * @param ruleType
	 *            MONITOR_RULE or EXTRACT_RULE
	 * @param rule
	 *            SOAP analysis rule
	 */
	private void addRule(final int ruleType, final RuleInfo rule)
			throws IllegalArgumentException {
		// Analysis type 1 means the request, 2 the response and 3 both. Type 3 is accepted only
		// for monitor rules.
		switch (rule.getAnalysisType()) {
		case XPathContentAnalyzer.CHECK_REQUEST:
			addRule(ruleType, REQUEST_RULE, rule);
			break;
		case XPathContentAnalyzer.CHECK_RESPONSE:
			addRule(ruleType, RESPONSE_RULE, rule);
			break;
		case XPathContentAnalyzer.CHECK_BOTH:
			// This check runs before either add, so a rejected CHECK_BOTH extract rule leaves
			// both lists unchanged.
			if (ruleType == EXTRACT_RULE) {
				throw new IllegalArgumentException(
						"OperationConfig(" + operationKey + ").addRule(" 
                                + ruleType + ", ...): invalid analysis type CHECK_BOTH for EXTRACT rule");
			}
			addRule(ruleType, REQUEST_RULE, rule);
			addRule(ruleType, RESPONSE_RULE, rule);
			break;
		default:
			throw new IllegalArgumentException(
					"OperationConfig(" + operationKey + ").addRule(" 
                            + ruleType + ", ...): invalid analysis type "
							+ rule.getAnalysisType());
		}
	}

	/**
	 * @param ruleType
	 *            MONITOR_RULE or EXTRACT_RULE
	 * @param analysisType
	 *            REQUEST_RULE or RESPONSE_RULE
	 * @param rule
	 *            SOAP analysis rule
	 */
	private void addRule(final int ruleType, final int analysisType,
			final RuleInfo rule) throws IllegalArgumentException {
		if ((ruleType < MONITOR_RULE || ruleType > EXTRACT_RULE)
				|| (analysisType < REQUEST_RULE || analysisType > RESPONSE_RULE)) {
			throw new IllegalArgumentException(
					"OperationConfig(" + operationKey + ").addRule(" 
                            + ruleType + ", " + analysisType
							+ ", ...): ruleType and/or messageType invalid");
		}

		// A rule is accepted only if its name and namespace equal this config's key.
		final OperationKey ruleOK = new OperationKey(rule
				.getOperationName(), rule.getOperationNameSpace());
		if (operationKey.equals(ruleOK) == false) {
			throw new IllegalArgumentException(
					"OperationConfig(" + operationKey + ").addRule(...): attempt to add rule for operation='"
							+ ruleOK + "'");
		}

		// For example, a response extract rule goes to 1 * 2 + 1 = 3 and a request monitor rule
		// goes to 0 * 2 + 0 = 0.
		final int ruleAnalysisIdx = (ruleType * 2) + analysisType;

		// extract rules must not repeat an action type that is already used
		if ((ruleType == EXTRACT_RULE)
				&& hasExtractionRule(rule.getAction())) {

			throw new IllegalArgumentException(
					"OperationConfig(" + operationKey + ").addRule (" 
                            + ruleType + ", " + analysisType
							+ ", ...) attempt to add duplicate action type "
							+ rule.getAction());
		}

		// The lists are ArrayLists, so adding the same monitor rule twice keeps both copies.
		rules[ruleAnalysisIdx].add(rule);
	}

	/**
	 * Is a rule of the given action type already in one of the two extract
	 * rule lists?
	 * 
	 * @param action
	 *            action type
	 * @return true for positive answer
	 */
	private boolean hasExtractionRule(final int action) {
		return (hasExtractionRule(action, EXTRACT_RULE * 2 + REQUEST_RULE) || hasExtractionRule(
				action, EXTRACT_RULE * 2 + RESPONSE_RULE));
	}

	private boolean hasExtractionRule(final int action, final int listIndex) {
		final Collection ruleList = rules[listIndex];

		for (Iterator i = ruleList.iterator(); i.hasNext();) {
			if (((RuleInfo) i.next()).getAction() == action) {
				return true;
			}
		}
		return false;
	}

	public OperationKey getOperationKey() {
		return operationKey;
	}

	/**
	 * @param ruleType
	 *            MONITOR_RULE or EXTRACT_RULE
	 * @param analysisType
	 *            REQUEST_RULE or RESPONSE_RULE
	 * 
	 * @return collection containing the rules of the wanted type
	 */
	public Collection getRules(final int ruleType, final int analysisType) {
        // Invalid arguments are logged rather than thrown. The caller gets a new empty set, never
        // null, and anything added to it is not kept.
        if ((ruleType < MONITOR_RULE) || (ruleType > EXTRACT_RULE) 
                || (analysisType < REQUEST_RULE) || (analysisType > RESPONSE_RULE)) {
            log.error("OperationConfig(" + this.operationKey
                + ").getRules(" + ruleType + "," 
                + analysisType + "): invalid argument(s)");
            return (new HashSet());
        }
        
        // This is the internal list itself, so a caller that changes it changes this config.
        Collection result = rules[(ruleType * 2) + analysisType];
		if (result == null) {
			result = new HashSet();
		}
		return result;
	}

    public SecurityRelationshipInfo getSecurityRelationshipInfo() {
        return securityRelationshipInfo;
    }

    public void setSecurityRelationshipInfo(
            final SecurityRelationshipInfo value) {
        this.securityRelationshipInfo = value;
    }
    
    /**
	 * Add rule to collection
	 * 
	 * @param rule
	 *            SOAP analysis rule
	 * @exception IllegalArgumentException
	 *                if the rule was not added
	 */
	public void addRule(RuleInfo rule) throws IllegalArgumentException {

		// All checks run before any list is touched, so a rejected rule adds nothing.
		if (rule == null) {
			throw new IllegalArgumentException("OperationConfig("
					+ operationKey + ").addRule(null): rule must not be null");
		}

		final String ruleXpath = rule.getRule();

		if (ruleXpath == null || ruleXpath.length() == 0) {
			throw new IllegalArgumentException("OperationConfig("
					+ operationKey 
                    + ").addRule(...): XPath expression null or empty");
		}

		final int severityLevel = rule.getSeverityLevel();
		// Only severity levels 1 to 3 are accepted, and 0 is rejected.
		if ((severityLevel < 1) || (severityLevel > 3)) {
			throw new IllegalArgumentException("OperationConfig("
					+ operationKey + ").addRule(...): invalid severity level "
					+ severityLevel);
		}

		// Actions 1 and 2 make monitor rules, and actions 3 to 6 make extract rules. Any other
		// action value is rejected.
		switch (rule.getAction()) {
		case XPathContentAnalyzer.EXTRACT_USERID:
			addRule(EXTRACT_RULE, rule);
			break;
		case XPathContentAnalyzer.EXTRACT_GENERAL1:
		case XPathContentAnalyzer.EXTRACT_GENERAL2:
		case XPathContentAnalyzer.EXTRACT_GENERAL3:
			addRule(EXTRACT_RULE, rule);
			break;
		case XPathContentAnalyzer.ALERT:
		case XPathContentAnalyzer.LOG:
			addRule(MONITOR_RULE, rule);
			break;
		default:
			throw new IllegalArgumentException("OperationConfig("
					+ operationKey + ").addRule(...): action type "
					+ rule.getAction() + " invalid");
		}
	}

    /**
     * diagnostic method used for trace output only
     * 
     * @see java.lang.Object#toString()
     * @return string representation of object
     */
    public String toString() {
        // The counts appear as request monitor, response monitor, request extract and response
        // extract, e.g. "with 2, 0, 1, 1 rules".
        final int rulesCount[] = new int[rules.length];

        for (int i = 0; i < rules.length; i++) {
            rulesCount[i] = ((rules[i] == null) ? 0 : rules[i].size());
        }

        final StringBuffer result = new StringBuffer();
        result.append("OperationConfig(").append(operationKey).append(
                ") with ")
            .append(rulesCount[MONITOR_RULE * 2 + REQUEST_RULE]).append(", ")
            .append(rulesCount[MONITOR_RULE * 2 + RESPONSE_RULE]).append(", ")
            .append(rulesCount[EXTRACT_RULE * 2 + REQUEST_RULE]).append(", ")
            .append(rulesCount[EXTRACT_RULE * 2 + RESPONSE_RULE]).append(" rules");

        return result.toString();
    }

}
