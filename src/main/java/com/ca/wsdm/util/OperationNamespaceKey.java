package com.ca.wsdm.util;

/**
 * Map key over an operation namespace, which may be null.
 */
public class OperationNamespaceKey {

    private final String operationNameSpace;

    public OperationNamespaceKey(String operationNameSpace) {
        this.operationNameSpace = operationNameSpace;
    }

    public boolean equals(Object other) {
        return other instanceof OperationNamespaceKey
            && OperationKey.same(operationNameSpace, ((OperationNamespaceKey) other).operationNameSpace);
    }

    public int hashCode() {
        return operationNameSpace == null ? 0 : operationNameSpace.hashCode();
    }

    public String toString() {
        return String.valueOf(operationNameSpace);
    }
}
