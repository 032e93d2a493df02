/*
 * Stand-in for the manager's client library (the real one is not to be had): a bean of its
 * SOAP interface, with the fields that the observer uses.
 */
package com.ca.unicenter.wsdm.wsdm31mmi;

/**
 * The relationships and the hash code of their version.
 */
public class SecurityRelationshipBlock implements java.io.Serializable {
    private String hashCode;
    private SecurityRelationshipInfo[] securityRelationshipInfoArray;

    public String getHashCode() {
        return hashCode;
    }

    public void setHashCode(String hashCode) {
        this.hashCode = hashCode;
    }

    public SecurityRelationshipInfo[] getSecurityRelationshipInfoArray() {
        return securityRelationshipInfoArray;
    }

    public void setSecurityRelationshipInfoArray(SecurityRelationshipInfo[] securityRelationshipInfoArray) {
        this.securityRelationshipInfoArray = securityRelationshipInfoArray;
    }
}
