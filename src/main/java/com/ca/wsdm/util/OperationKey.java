/*
 * Value key that pairs an operation name with its namespace for hash maps.
 */
package com.ca.wsdm.util;

import java.util.Objects;

/**
 * Map key over an operation's name and namespace; either may be null.
 */
public class OperationKey {

    private final String operationName;

    private final String operationNameSpace;

    public OperationKey(String operationName, String operationNameSpace) {
        this.operationName = operationName;
        this.operationNameSpace = operationNameSpace;
    }

    public boolean equals(Object other) {
        if (!(other instanceof OperationKey)) {
            return false;
        }
        OperationKey key = (OperationKey) other;
        // Objects.equals lets two null names or two null namespaces match.
        return Objects.equals(operationName, key.operationName) && Objects.equals(operationNameSpace, key.operationNameSpace);
    }

    public int hashCode() {
        // Both parts are hashed together, which keeps the hash consistent with equals.
        return Objects.hash(operationName, operationNameSpace);
    }

    public String toString() {
        // getQuote in urn:QuoteService prints {urn:QuoteService}getQuote, and a null part prints
        // as null.
        return "{" + operationNameSpace + "}" + operationName;
    }
}
