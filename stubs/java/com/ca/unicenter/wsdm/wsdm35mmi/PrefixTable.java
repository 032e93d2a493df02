/*
 * Stand-in for the manager's client library (the real one is not to be had): a bean of its
 * SOAP interface, with the fields that the observer uses.
 */
package com.ca.unicenter.wsdm.wsdm35mmi;

import java.util.Arrays;

/**
 * The namespace prefixes of an operation's XPath rules: prefixes[i] stands for namespaces[i].
 * Two tables are equal when they hold the same pairs in the same order.
 */
public class PrefixTable implements java.io.Serializable {
    private String[] prefixes;
    private String[] namespaces;

    public String[] getPrefixes() {
        return prefixes;
    }

    public void setPrefixes(String[] prefixes) {
        this.prefixes = prefixes;
    }

    public String[] getNamespaces() {
        return namespaces;
    }

    public void setNamespaces(String[] namespaces) {
        this.namespaces = namespaces;
    }

    public boolean equals(Object other) {
        return other instanceof PrefixTable
            && Arrays.equals(prefixes, ((PrefixTable) other).prefixes)
            && Arrays.equals(namespaces, ((PrefixTable) other).namespaces);
    }

    public int hashCode() {
        return Arrays.hashCode(prefixes) * 31 + Arrays.hashCode(namespaces);
    }
}
