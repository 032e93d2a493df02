package com.ca.wsdm.xpath.util;

import com.ca.unicenter.wsdm.wsdm35mmi.PrefixTable;

import org.apache.xml.utils.PrefixResolver;
import org.w3c.dom.Node;
import org.w3c.dom.xpath.XPathNSResolver;

/**
 * Resolves the prefixes of XPath rules through the manager's prefix table of an operation
 * namespace. The XPath evaluator also asks it as its PrefixResolver.
 */
public class CAXPathNSResolverImpl implements XPathNSResolver, PrefixResolver {

    private final PrefixTable prefixTable;

    public CAXPathNSResolverImpl(PrefixTable prefixTable) {
        this.prefixTable = prefixTable;
    }

    /**
     * Null for an unknown prefix.
     */
    public String lookupNamespaceURI(String prefix) {
        String[] prefixes = prefixTable.getPrefixes();
        String[] namespaces = prefixTable.getNamespaces();
        for (int i = 0; prefixes != null && namespaces != null && i < prefixes.length && i < namespaces.length; i++) {
            if (prefixes[i] != null && prefixes[i].equals(prefix)) {
                return namespaces[i];
            }
        }
        return null;
    }

    public String getNamespaceForPrefix(String prefix) {
        return lookupNamespaceURI(prefix);
    }

    public String getNamespaceForPrefix(String prefix, Node context) {
        return lookupNamespaceURI(prefix);
    }

    public String getBaseIdentifier() {
        return null;
    }

    public boolean handlesNullPrefixes() {
        return false;
    }
}
