/*
 * Stand-in for the manager's client library (the real one is not to be had): a bean of its
 * SOAP interface, with the fields that the observer uses.
 */
package com.ca.unicenter.wsdm.wsdm31mmi;

/**
 * The operation configuration; a null block means unchanged.
 */
public class ServiceConfigurationBlock implements java.io.Serializable {
    private RuleBlock ruleBlock;
    private SecurityRelationshipBlock securityRelationshipBlock;

    public RuleBlock getRuleBlock() {
        return ruleBlock;
    }

    public void setRuleBlock(RuleBlock ruleBlock) {
        this.ruleBlock = ruleBlock;
    }

    public SecurityRelationshipBlock getSecurityRelationshipBlock() {
        return securityRelationshipBlock;
    }

    public void setSecurityRelationshipBlock(SecurityRelationshipBlock securityRelationshipBlock) {
        this.securityRelationshipBlock = securityRelationshipBlock;
    }
}
