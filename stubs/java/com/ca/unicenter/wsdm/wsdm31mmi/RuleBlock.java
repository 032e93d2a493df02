/*
 * Stand-in for the manager's client library (the real one is not to be had): a bean of its
 * SOAP interface, with the fields that the observer uses.
 */
package com.ca.unicenter.wsdm.wsdm31mmi;

/**
 * The content rules and the hash code of their version.
 */
public class RuleBlock implements java.io.Serializable {
    private String hashCode;
    private RuleInfo[] ruleInfoArray;

    public String getHashCode() {
        return hashCode;
    }

    public void setHashCode(String hashCode) {
        this.hashCode = hashCode;
    }

    public RuleInfo[] getRuleInfoArray() {
        return ruleInfoArray;
    }

    public void setRuleInfoArray(RuleInfo[] ruleInfoArray) {
        this.ruleInfoArray = ruleInfoArray;
    }
}
