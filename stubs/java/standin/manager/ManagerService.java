/*
 * Stand-in for the management server (the real one is not to be had): the manager's SOAP
 * interface as an Axis RPC service. It prints what observers send, keeps a WSDL catalog and
 * serves the operation configuration from a properties file (stubs/manager/manager.properties).
 */
package standin.manager;

import com.ca.unicenter.wsdm.wsdm31mmi.AlertInfo;
import com.ca.unicenter.wsdm.wsdm31mmi.AlertInfoBlock;
import com.ca.unicenter.wsdm.wsdm31mmi.FaultInfo;
import com.ca.unicenter.wsdm.wsdm31mmi.RegisterServiceBlock;
import com.ca.unicenter.wsdm.wsdm31mmi.RequestMessageBlock;
import com.ca.unicenter.wsdm.wsdm31mmi.RuleBlock;
import com.ca.unicenter.wsdm.wsdm31mmi.RuleInfo;
import com.ca.unicenter.wsdm.wsdm31mmi.SecurityRelationshipBlock;
import com.ca.unicenter.wsdm.wsdm31mmi.SecurityRelationshipInfo;
import com.ca.unicenter.wsdm.wsdm31mmi.ServiceConfigurationBlock;
import com.ca.unicenter.wsdm.wsdm31mmi.ServiceRequestInfo;
import com.ca.unicenter.wsdm.wsdm31mmi.TransactionInfo;
import com.ca.unicenter.wsdm.wsdm35mmi.ObserverInfo;
import com.ca.unicenter.wsdm.wsdm35mmi.PrefixTable;
import com.ca.unicenter.wsdm.wsdm35mmi.Wsdm35MMI;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Axis makes an instance for each call, so the catalog and the registered services are static.
 *
 * The configuration file (system property manager.config, default manager.properties in the
 * working folder) is read on every getConfiguration. It numbers its entries from 1:
 * relationship.N.namespace, .operation, .enabled (true), .operationType (REQUEST_RESPONSE),
 * .requestSizeThreshold, .responseSizeThreshold, .durationThreshold (-1 for none) and .prefixes
 * (prefix=namespace pairs, separated by spaces); rule.N.namespace, .operation, .rule (XPath),
 * .action, .analysisType, .severityLevel, .alertName and .operationGroupId.
 */
public class ManagerService implements Wsdm35MMI {

    private static final Set catalog = new LinkedHashSet();

    private static final Map services = new LinkedHashMap();

    public void sendRequests(RequestMessageBlock requests, ObserverInfo observerInfo) {
        ServiceRequestInfo[] infos = requests.getServiceRequestInfoArray();
        for (int i = 0; infos != null && i < infos.length; i++) {
            ServiceRequestInfo info = infos[i];
            TransactionInfo ti = info.getTransactionInfo();
            FaultInfo fault = info.getFaultInfo();
            print("request " + observer(observerInfo)
                + " operation=" + info.getOperationName()
                + " namespace=" + info.getOperationNameSpace()
                + " port=" + info.getPortAddress()
                + " observationType=" + info.getObservationType()
                + " serviceDependencyId=" + info.getServiceDependencyId()
                + " duration=" + info.getDuration()
                + " requestSize=" + info.getRequestSize()
                + " responseSize=" + info.getResponseSize()
                + (ti == null ? "" : " transactionId=" + ti.getTransactionId()
                    + " transactionTime=" + ti.getTransactionTime()
                    + " userID=" + ti.getUserID()
                    + " general=" + (ti.getGeneral() == null ? null : Arrays.asList(ti.getGeneral()))
                    + " requestorLocation=" + ti.getRequestorLocation()
                    + " request=" + ti.getRequest()
                    + " response=" + ti.getResponse())
                + (fault == null ? "" : " faultCode=" + fault.getFaultCode()
                    + " faultString=" + fault.getFaultString()
                    + " faultActor=" + fault.getFaultActor()
                    + " faultNode=" + fault.getFaultNode()
                    + " faultDetails=" + (fault.getFaultDetails() == null ? null : Arrays.asList(fault.getFaultDetails()))
                    + " wsdmFault=" + fault.isWsdmfault()));
        }
    }

    public void sendAlerts(AlertInfoBlock alerts, ObserverInfo observerInfo) {
        AlertInfo[] infos = alerts.getAlertInfoArray();
        for (int i = 0; infos != null && i < infos.length; i++) {
            AlertInfo alert = infos[i];
            TransactionInfo[] ti = alert.getTransactionInfoArray();
            print("alert " + observer(observerInfo)
                + " observerLocation=" + alerts.getObserverLocation()
                + " handlerType=" + alerts.getHandlerType()
                + " alertName=" + alert.getAlertName()
                + " operation=" + alert.getOperationName()
                + " namespace=" + alert.getOperationNameSpace()
                + " port=" + alert.getPortAddress()
                + " severityLevel=" + alert.getSeverityLevel()
                + " operationGroupId=" + alert.getOperationGroupId()
                + " sendWsdmAlert=" + alert.isSendWsdmAlert()
                + " transactionId=" + (ti == null || ti.length == 0 || ti[0] == null ? null : ti[0].getTransactionId())
                + " threshold=" + alert.getThresholdString()
                + " violation=" + alert.getViolationString()
                + " violationMessageShort=" + alert.getViolationMessageShort()
                + " violationMessageLong=" + alert.getViolationMessageLong());
        }
    }

    /**
     * Answers with both blocks null when the caller holds the file's hash code on both.
     */
    public ServiceConfigurationBlock getConfiguration(ServiceConfigurationBlock current) throws RemoteException {
        String file = System.getProperty("manager.config", "manager.properties");
        byte[] content;
        Properties props = new Properties();
        try {
            content = Files.readAllBytes(Paths.get(file));
            props.load(new ByteArrayInputStream(content));
        } catch (IOException e) {
            throw new RemoteException("could not read the configuration " + file, e);
        }
        String hashCode = Integer.toString(Arrays.hashCode(content));
        ServiceConfigurationBlock result = new ServiceConfigurationBlock();
        if (current != null && current.getRuleBlock() != null && current.getSecurityRelationshipBlock() != null
            && hashCode.equals(current.getRuleBlock().getHashCode())
            && hashCode.equals(current.getSecurityRelationshipBlock().getHashCode())) {
            return result;
        }
        List relationships = new ArrayList();
        for (int i = 1; props.getProperty("relationship." + i + ".operation") != null; i++) {
            String key = "relationship." + i + ".";
            SecurityRelationshipInfo info = new SecurityRelationshipInfo();
            info.setOperationNameSpace(props.getProperty(key + "namespace"));
            info.setOperationName(props.getProperty(key + "operation"));
            info.setIsEnabled(Boolean.valueOf(props.getProperty(key + "enabled", "true")).booleanValue());
            info.setOperationType(props.getProperty(key + "operationType", "REQUEST_RESPONSE"));
            info.setRequestSizeThreshold(Long.parseLong(props.getProperty(key + "requestSizeThreshold", "-1")));
            info.setResponseSizeThreshold(Long.parseLong(props.getProperty(key + "responseSizeThreshold", "-1")));
            info.setDurationThreshold(Long.parseLong(props.getProperty(key + "durationThreshold", "-1")));
            String prefixes = props.getProperty(key + "prefixes");
            if (prefixes != null) {
                String[] pairs = prefixes.trim().split("\\s+");
                PrefixTable table = new PrefixTable();
                table.setPrefixes(new String[pairs.length]);
                table.setNamespaces(new String[pairs.length]);
                for (int p = 0; p < pairs.length; p++) {
                    int eq = pairs[p].indexOf('=');
                    table.getPrefixes()[p] = pairs[p].substring(0, eq);
                    table.getNamespaces()[p] = pairs[p].substring(eq + 1);
                }
                info.setPrefixTable(table);
            }
            relationships.add(info);
        }
        List rules = new ArrayList();
        for (int i = 1; props.getProperty("rule." + i + ".rule") != null; i++) {
            String key = "rule." + i + ".";
            RuleInfo rule = new RuleInfo();
            rule.setOperationNameSpace(props.getProperty(key + "namespace"));
            rule.setOperationName(props.getProperty(key + "operation"));
            rule.setRule(props.getProperty(key + "rule"));
            rule.setAction(Integer.parseInt(props.getProperty(key + "action", "1")));
            rule.setAnalysisType(Integer.parseInt(props.getProperty(key + "analysisType", "1")));
            rule.setSeverityLevel(Integer.parseInt(props.getProperty(key + "severityLevel", "1")));
            rule.setAlertName(props.getProperty(key + "alertName"));
            rule.setOperationGroupId(Integer.parseInt(props.getProperty(key + "operationGroupId", "0")));
            rules.add(rule);
        }
        SecurityRelationshipBlock relationshipBlock = new SecurityRelationshipBlock();
        relationshipBlock.setHashCode(hashCode);
        relationshipBlock.setSecurityRelationshipInfoArray(
            (SecurityRelationshipInfo[]) relationships.toArray(new SecurityRelationshipInfo[relationships.size()]));
        RuleBlock ruleBlock = new RuleBlock();
        ruleBlock.setHashCode(hashCode);
        ruleBlock.setRuleInfoArray((RuleInfo[]) rules.toArray(new RuleInfo[rules.size()]));
        result.setSecurityRelationshipBlock(relationshipBlock);
        result.setRuleBlock(ruleBlock);
        print("configuration " + file + " sent: " + relationships.size() + " relationships, " + rules.size() + " rules");
        return result;
    }

    public void registerService(RegisterServiceBlock service, ObserverInfo observerInfo, String[] supportedFeatures) {
        synchronized (services) {
            services.put(service.getServiceName(), service);
        }
        print("registerService " + observer(observerInfo) + " service=" + service.getServiceName()
            + " namespace=" + service.getTargetNameSpace() + " operations="
            + (service.getOperationInfoArray() == null ? 0 : service.getOperationInfoArray().length));
    }

    public void registerWSDL(String wsdlUrl, ObserverInfo observerInfo, String[] supportedFeatures) {
        synchronized (catalog) {
            catalog.add(wsdlUrl);
        }
        print("registerWSDL " + observer(observerInfo) + " url=" + wsdlUrl);
    }

    public String[] getAllCatalogWsdlUrls() {
        synchronized (catalog) {
            return (String[]) catalog.toArray(new String[catalog.size()]);
        }
    }

    public void unregisterService(String ip, String service) {
        synchronized (services) {
            services.remove(service);
        }
        print("unregisterService ip=" + ip + " service=" + service);
    }

    private static String observer(ObserverInfo info) {
        return info == null ? "observer=null"
            : "observer=" + info.getIp() + " observerHandlerType=" + info.getHandlerType() + " version=" + info.getVersion();
    }

    /**
     * One line each, so the line breaks of message texts and stack traces become spaces.
     */
    private static void print(String line) {
        System.out.println("MANAGER " + line.replace('\r', ' ').replace('\n', ' '));
    }
}
