/*
 * Value key that wraps a single operation namespace for hash maps.
 */
package com.ca.wsdm.util;

import java.util.Objects;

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
            && Objects.equals(operationNameSpace, ((OperationNamespaceKey) other).operationNameSpace);
    }

    public int hashCode() {
        // A null namespace hashes to 0 and equals only another key whose namespace is null.
        return Objects.hashCode(operationNameSpace);
    }

    public String toString() {
        // A null namespace prints as the text null.
        return String.valueOf(operationNameSpace);
    }
}
