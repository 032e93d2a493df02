package com.ca.wsdm.observer;

import com.ca.unicenter.wsdm.wsdm31mmi.RuleBlock;
import com.ca.unicenter.wsdm.wsdm31mmi.RuleInfo;
import com.ca.unicenter.wsdm.wsdm31mmi.SecurityRelationshipBlock;
import com.ca.unicenter.wsdm.wsdm31mmi.SecurityRelationshipInfo;
import com.ca.unicenter.wsdm.wsdm31mmi.ServiceConfigurationBlock;
import com.ca.unicenter.wsdm.wsdm35mmi.PrefixTable;
import com.ca.wsdm.util.OperationKey;
import com.ca.wsdm.util.OperationNamespaceKey;
import com.ca.wsdm.util.WsdmLogger;
import com.ca.wsdm.xpath.util.CAXPathNSResolverImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.xpath.XPathNSResolver;

/**
 * Maps each OperationKey to its OperationConfig and each operation namespace to a prefix resolver.
 * setConfiguration builds a whole new map and the resolvers under the lock, and swaps the map in.
 */
public class OperationConfigPool {

	private HashMap opConfigs = new HashMap();

	private HashMap prefixResolvers = new HashMap();

	/* holds the current hashcode representing the rule-list */
	private String rulesHashCode = null;

	/* holds the current hashcode representing the relationship-list */
	private String relationshipsHashCode = null;

	/** cached logging object */
	private static WsdmLogger log = WsdmLogger
			.getWsdmLogger("WsdmHandlerLog");

	/**
	 * Keeps the prefix table next to the resolver built from it, so later tables for the same
	 * namespace can be compared.
	 */
	private class PrefixResolver {
		private PrefixTable prefixTable;

		private CAXPathNSResolverImpl xpathNSResolver;

		PrefixResolver(PrefixTable table, CAXPathNSResolverImpl resolver) {
			prefixTable = table;
			xpathNSResolver = resolver;
		}
	}

	/**
	 * Creates the config when the operation is first seen. A later relationship for the same key
	 * overwrites the earlier one.
	 */
	private void addRelationship(HashMap configMap, SecurityRelationshipInfo sr) {
		OperationKey opKey = new OperationKey(sr.getOperationName(), sr
				.getOperationNameSpace());

		OperationConfig operationConfig = (OperationConfig) configMap
				.get(opKey);

		if (operationConfig == null) {
			operationConfig = new OperationConfig(opKey);
			configMap.put(opKey, operationConfig);
		}

		operationConfig.setSecurityRelationshipInfo(sr);

		// store the prefix-table and xpath namespace resolver
		if (sr != null) {
			PrefixTable prefixTable = sr.getPrefixTable();
			if (prefixTable != null) {
				OperationNamespaceKey nsKey = new OperationNamespaceKey(sr
						.getOperationNameSpace());

				// The first table for a namespace wins. A later table that differs is logged and
				// dropped, and an equal one is ignored silently.
				PrefixResolver pr = (PrefixResolver) prefixResolvers
						.get(nsKey);
				if (pr != null) {
					if (pr.prefixTable.equals(prefixTable) == false) {
						log
								.error("Multiple different namespace tables defined for operation namespace '"
										+ nsKey
										+ "', all but first are ignored");
					}
				} else {
					prefixResolvers.put(nsKey, new PrefixResolver(
							prefixTable, new CAXPathNSResolverImpl(
									prefixTable)));
				}
			}
		}
	}

	private void addRelationships(HashMap configMap,
			SecurityRelationshipInfo[] securityRelationshipInfoArray) {
		if (securityRelationshipInfoArray == null) {
			// No relationships defined. Do nothing.
			return;
		}

		int noRelationships = securityRelationshipInfoArray.length;

		// Resolvers are reset only when a relationship array arrives. Otherwise the old ones stay
		// in place.
		prefixResolvers = new HashMap();

		SecurityRelationshipInfo sr;
		for (int i = 0; i < noRelationships; i++) {
			sr = securityRelationshipInfoArray[i];
			if (sr != null) {
				addRelationship(configMap, sr);
			}
		}
	}

	/**
	 * A rule needs an existing config for its operation, so relationships must be added before
	 * rules. A rejected rule is logged and the remaining rules still load.
	 */
	private void addRule(HashMap configMap, RuleInfo rule) {
		OperationKey opKey = new OperationKey(rule.getOperationName(), rule
				.getOperationNameSpace());

		OperationConfig operationConfig = (OperationConfig) configMap
				.get(opKey);

		if (operationConfig == null) {
			log
					.error("OperationConfigPool: addRule for "
							+ opKey
							+ " failed: no relationship defined for operation");
		} else {
			try {
				operationConfig.addRule(rule);
			} catch (IllegalArgumentException e) {
				log.error("OperationConfigPool: addRule failed: "
						+ e.getMessage());
			}
		}
	}

	private void addRules(HashMap configMap, RuleInfo[] ruleInfoArray) {
		if (ruleInfoArray == null) {
			// No rules defined. Do nothing.
			return;
		}

		for (int i = 0; i < ruleInfoArray.length; i++) {
			if (ruleInfoArray[i] != null) {
				addRule(configMap, ruleInfoArray[i]);
			}
		}
	}

	/**
	 * @param opKey
	 *            operation key
	 * @param ruleType
	 *            MONITOR_RULE or EXTRACT_RULE
	 * @param analysisType
	 *            REQUEST_RULE or RESPONSE_RULE
	 * 
	 * @return collection containing the rules of the wanted type
	 */
	public Collection getContentAnalysisConfig(OperationKey opKey,
			int ruleType, int analysisType) {
        // An unknown operation yields a new empty list, never null.
        final OperationConfig opConfig = getOperationConfig(opKey);
        final Collection result;

        if (opConfig != null) {
            result = opConfig.getRules(ruleType, analysisType);
        } else {
            result = new ArrayList();
        }
        return (result);
    }

	/**
	 * @return an empty (as in relationships==null, rules==null)
	 *         ServiceConfigurationBlock with the current hash codes set.
	 */
	public ServiceConfigurationBlock getEmptyConfiguration() {
		// The blocks carry no relationships and no rules, only the hash codes currently held.
		ServiceConfigurationBlock result = new ServiceConfigurationBlock();
		RuleBlock ruleBlock = new RuleBlock();
		SecurityRelationshipBlock securityRelationshipBlock = new SecurityRelationshipBlock();

		result.setRuleBlock(ruleBlock);
		result.setSecurityRelationshipBlock(securityRelationshipBlock);

		synchronized (this) {
			ruleBlock.setHashCode(rulesHashCode);
			securityRelationshipBlock.setHashCode(relationshipsHashCode);
		}

		return result;
	}

	public OperationConfig getOperationConfig(OperationKey opKey) {
		OperationConfig result = null;

		synchronized (this) {
			if (opConfigs != null) {
				result = (OperationConfig) opConfigs.get(opKey);
			}
		}

		return result;
	}
	
	public synchronized XPathNSResolver getXPathNamespaceResolver(OperationNamespaceKey nsKey) {
	    XPathNSResolver result = null; 
	    PrefixResolver pr =  (PrefixResolver) prefixResolvers.get(nsKey); 
	    if (pr != null) {
	        result = pr.xpathNSResolver;
		}
	    return result;
	}
	
	public synchronized void setConfiguration(ServiceConfigurationBlock newConfig) {
		/*
		 * The appropriate hashCode is implicitly contained within 
		 * relationshipBlock and rulesBlock, it is copied from there into the
		 * new data structures (if anything is replaced).
		 */

		if (newConfig == null) {
			// A null config, or one with both blocks null, leaves the configs and the hash codes
			// unchanged.
			return;
		}

		SecurityRelationshipBlock relationshipBlock = newConfig
				.getSecurityRelationshipBlock();
		RuleBlock rulesBlock = newConfig.getRuleBlock();
		if (relationshipBlock == null && rulesBlock == null) {
			return;
		}

		HashMap newOpConfigs = new HashMap();
		String newRelationshipsHashCode = null;
		String newRulesHashcode = null;

        // The copies keep their relationships but lose their rules.
        if (relationshipBlock == null) {
            Collection oldies = this.opConfigs.values(); 
            newRelationshipsHashCode = this.relationshipsHashCode;
            
            for (Iterator iter = oldies.iterator(); iter.hasNext(); ) {
                OperationConfig oldConfig = (OperationConfig) iter.next();
                
                newOpConfigs.put(oldConfig.getOperationKey(), new OperationConfig(oldConfig));
            }
        } else {
			newRelationshipsHashCode = relationshipBlock.getHashCode();
			addRelationships(newOpConfigs, relationshipBlock
					.getSecurityRelationshipInfoArray());
		}

		// Without a rules block, the new configs hold no rules; after new relationships the rules
		// hash code is then cleared below, so the next pull fetches the rules again.
		if (rulesBlock != null) {
			addRules(newOpConfigs, rulesBlock.getRuleInfoArray());
			newRulesHashcode = rulesBlock.getHashCode();
		}

		opConfigs = newOpConfigs;
		relationshipsHashCode = newRelationshipsHashCode;
		// A null rules hash code keeps the previous one, unless new relationships dropped the
		// rules.
		if (newRulesHashcode != null || relationshipBlock != null)
			rulesHashCode = newRulesHashcode;
	}

}
