package com.ca.wsdm.util;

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
        return same(operationName, key.operationName) && same(operationNameSpace, key.operationNameSpace);
    }

    static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public int hashCode() {
        return (operationName == null ? 0 : operationName.hashCode()) * 31
            + (operationNameSpace == null ? 0 : operationNameSpace.hashCode());
    }

    public String toString() {
        return "{" + operationNameSpace + "}" + operationName;
    }
}
