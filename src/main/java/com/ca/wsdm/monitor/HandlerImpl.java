/*
 * Builds one shared observer runtime: the constructor copies observer properties into static
 * settings, creates the configuration pools and four channels, and starts four worker threads in
 * two thread groups plus a timer. The ObservationProcessor is handed the observation-processing
 * and requests channels, the ContentMonitor the content-monitor and alerts channels, and one
 * BulkSender drains each of the requests and alerts channels through a single invocation handler
 * taken from ManagerConnectorFactory. Most static getters return their defaults until
 * getHandlerImpl(props, type) has run the constructor, and addNonSOAPMessage and getRelationship
 * depend on the statics it sets. stop() ends the timer and then waits for every thread to exit.
 */
package com.ca.wsdm.monitor;

import com.ca.unicenter.wsdm.wsdm31mmi.AlertInfo;
import com.ca.unicenter.wsdm.wsdm31mmi.SecurityRelationshipInfo;
import com.ca.unicenter.wsdm.wsdm31mmi.ServiceRequestInfo;
import com.ca.wsdm.monitor.connector.ExtWsdmInvocationHandler;
import com.ca.wsdm.observer.BulkSender;
import com.ca.wsdm.observer.Channel;
import com.ca.wsdm.observer.ContentMonitor;
import com.ca.wsdm.observer.ObservationProcessor;
import com.ca.wsdm.observer.ObserverConfigPool;
import com.ca.wsdm.observer.OperationConfig;
import com.ca.wsdm.observer.OperationConfigPool;
import com.ca.wsdm.observer.OperationConfigurator;
import com.ca.wsdm.util.OperationKey;
import com.ca.wsdm.util.WsdmLogger;
import com.ca.wsdm.util.WsdmProductInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Timer;

public class HandlerImpl {
    public static final String HEARTBEAT = "HEARTBEAT";

    public static final String RELATIONSHIPBEAT = "RELATIONSHIPBEAT";

    public static final String STATQUEUEBEAT = "STATQUEUEBEAT";

    public static final String MSGQUEUE = "MESSAGEQUEUE";

    public static final int UP = 1;

    public static final int DOWN = 0;

    private static int queueSize;

    private static int queueSizeMin = 1;

    private static int waitPeriod;

    private static boolean sendSOAP = true;

    private static String extManagerSoapEndpoint = null;

    private static int connectionStatus = HandlerImpl.CONN_BAD;

    private static int observerStatus = UP;

    public static final int CONN_BAD = 0;

    public static final int CONN_OK = 1;

    public static final int JAXRPC_HANDLER = 1;

    public static final int PROXY_HANDLER = 2;

    public static final int DISABLED = 0;

    public static final int ENABLED = 1;
    
    /**
     * These two codes extend the DISABLED/ENABLED values, and the string constants below carry the
     * same numbers, 2 and 3, in text form.
     */
    public static final int RELATIONSHIP_NOT_FOUND = 2;
    
    public static final int MULTIPLE_RELATIONSHIP = 3;
    
    public static final String RELATIONSHIP_NOT_FOUND_STRING = "2";
    
    public static final String MULTIPLE_RELATIONSHIP_STRING = "3";

    private ObserverConfigPool obsConfPool;

    private static OperationConfigPool opConfPool;

    private Channel contentMonitorChannel;

    private static Channel observationProcessingChannel;

    private Channel alertsChannel;

    private Channel requestsChannel;

    private ThreadGroup observerProcessingThreads;

    private ThreadGroup observerCommunicationThreads;

    private Thread observationProcessingThread;

    private Thread contentMonitoringThread;

    private Thread requestSendingThread;

    private Thread alertSendingThread;

    private Timer relationshipHeartbeatTimer;

    /**
     * Set once, under the class lock in getHandlerImpl(props, type); the no-argument getter
     * returns null until then.
     */
    private static HandlerImpl myHandlerImpl = null;

    private static WsdmLogger log = WsdmLogger.getWsdmLogger("WsdmHandlerLog");
    
    private static String observerIp = "";

    private static InetAddress localhostAdd;
    
    /**
     * Seconds between operation-configuration refreshes; the constructor multiplies it by 1000 for
     * the timer.
     */
    private static Integer relbeatpingfreq = new Integer(60);

    private static Integer heartbeatpingfreq = new Integer(60);

    private static String handlerType = "-1";

    private static WsdmHandlerUtil wsdmHandlerUtil = null;
    
    private static Boolean fConstructorInProgress = new Boolean(false);

    private static boolean standaloneMode;

	private static WsdmProductInfo wsdmProductInfo = null;

    /**
     * Milliseconds in one minute: 1000 * 60 = 60000.
     */
    public static long MINUTE = 1000 * 60;
    
    /**
     * @param props
     * @param handlerType_
     */
    private HandlerImpl(ObserverProperties props, int handlerType_) {
        // The order below matters: settings are read first, the configuration is loaded once, and
        // only then are the threads that use it started.
        log.info("new HandlerImpl(Properties, int)");
        
        wsdmProductInfo = new WsdmProductInfo();
        
        try {
            // If the local host cannot be resolved, observerIp becomes empty, and localhostAdd
            // keeps its earlier value, which is null on the first run.
            observerIp = InetAddress.getLocalHost().getHostAddress();
            localhostAdd = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            observerIp = "";
        }

        sendSOAP = props.getSendSOAP();
        // The numeric type is kept as text, so PROXY_HANDLER (2) becomes "2"; before construction
        // getHandlerType returns "-1".
        handlerType = Integer.toString(handlerType_);
        
        extManagerSoapEndpoint = props.getManagerSoapEndpoint();
        queueSize = props.getQueueSizeMax();
        queueSizeMin = props.getQueueSizeMin();
        waitPeriod = props.getWaitPeriod();
        standaloneMode = props.getStandaloneMode();
        // A frequency that cannot be parsed falls back to 60 seconds instead of failing
        // construction.
        try{
        	heartbeatpingfreq = new Integer(props.getHeartbeatPingFreq());
        }catch (NumberFormatException e){
        	heartbeatpingfreq = new Integer(60);
        }
        try{
        	relbeatpingfreq = new Integer(props.getRelationshipPingFreq());
        } catch (NumberFormatException e){
        	relbeatpingfreq = new Integer(60);
        }
		if(log.isDebugEnabled())log.debug("HandleImpl.relation refresh : " + relbeatpingfreq);

		
        log.info("HandlerImpl about to setup threads");
        
        // create the observer/operation configuration pools
        obsConfPool = new ObserverConfigPool();
        obsConfPool.setObserverProperties(props);
        
        // Kept static so the static getRelationship can reach the same pool that the processors
        // and the configurator use.
        opConfPool = new OperationConfigPool();
        
        // set up the state channels
        contentMonitorChannel = new Channel();
        // Static so that addNonSOAPMessage can post to it without an instance; it stays null until
        // this line runs.
        observationProcessingChannel = new Channel();
        alertsChannel = new Channel();
        requestsChannel = new Channel();
        
        // set up the runnables for the messaging threads
        ContentMonitor contentMonitorRunnable = new ContentMonitor(opConfPool, contentMonitorChannel, alertsChannel);
        ObservationProcessor observationProcessingRunnable = new ObservationProcessor(obsConfPool, opConfPool,
            observationProcessingChannel, requestsChannel);
        
        // One handler is shared by both senders and the configurator; it is null if
        // ManagerConnectorFactory has neither built one nor had one set.
        ExtWsdmInvocationHandler handler = getPullConnection();
        BulkSender requestsBulkSender = new BulkSender(props, requestsChannel, handler, ServiceRequestInfo.class);
        BulkSender alertBulkSender = new BulkSender(props, alertsChannel, handler, AlertInfo.class);
        
        // set up the thread groups
        observerProcessingThreads = new ThreadGroup("WSDM Observer Processing Threads");
        observerCommunicationThreads = new ThreadGroup("WSDM Observer Communication Threads");
        
        // load the operation configuration once before the threads are started
        OperationConfigurator config;
        config = new OperationConfigurator(opConfPool, handler);
        // Run synchronously here so that the operation configuration is already in the pool before
        // any processing thread starts.
        config.run();

        //set up the timer for Relationship heartbeat
        relationshipHeartbeatTimer = new Timer(true);
        long delay = relbeatpingfreq.longValue() * 1000;
        relationshipHeartbeatTimer.scheduleAtFixedRate(config , delay, delay);
        
        // set up the threads
        observationProcessingThread = new Thread(observerProcessingThreads, observationProcessingRunnable,
            "WSDM Observer Observation Processor");
        contentMonitoringThread = new Thread(observerProcessingThreads, contentMonitorRunnable,
            "WSDM Observer Content Monitor");
        requestSendingThread = new Thread(observerCommunicationThreads, requestsBulkSender,
            "WSDM Observer Requests Bulk Sender");
        alertSendingThread = new Thread(observerCommunicationThreads, alertBulkSender,
            "WSDM Observer Alerts Bulk Sender");
        
        // start the communication threads
        requestSendingThread.start();
        alertSendingThread.start();

        // start the observer processing threads
        observationProcessingThread.start();
        contentMonitoringThread.start();

        log.info("HandlerImpl Constructor complete");
    }

    /**
     * @return obsConfPool
     */
    public ObserverConfigPool getObserverConfigPool() {
        return obsConfPool;
    }

    /**
     * @return contentMonitorChannel
     */
    public Channel getContentMonitorChannel() {
        return contentMonitorChannel;
    }

    /**
     * @return alertsChannel
     */
    public Channel getAlertsChannel() {
        return alertsChannel;
    }

    /**
     * The timer is cancelled first so no refresh starts during shutdown; then each group is
     * interrupted and joined, processing before communication, so this call blocks until every
     * worker has exited.
     */
    public void stop() {    			
        log.info("Stopping observer threads");
        relationshipHeartbeatTimer.cancel();
        joinThreadsInGroup(observerProcessingThreads);
        joinThreadsInGroup(observerCommunicationThreads);
        log.info("Observer threads stopped");
    }

    private void joinThreadsInGroup(ThreadGroup group) {
        group.interrupt();
        // activeCount is only an estimate, so the loop is bounded by howMany, the number enumerate
        // actually copied into the array.
        Thread[] threadsInGroup = new Thread[group.activeCount()];
        int howMany = group.enumerate(threadsInGroup);

        for (int i = 0; i < howMany; i++) {
            try {
                threadsInGroup[i].join();
            } catch (InterruptedException e) {
            	log.warn("Interrupted while joining "+threadsInGroup[i].getName());
            }
        }
    }
    //This retrieves the security relationship configured for an operation
    public static SecurityRelationshipInfo getRelationship(String operation, String endpoint){
    	// Looks up the operation/endpoint pair in the pool and returns null when no configuration
    	// is stored for it.
    	OperationKey opkey = new OperationKey(operation, endpoint); 
    	OperationConfig opConfig = opConfPool.getOperationConfig(opkey);
    	if (opConfig != null)
    		return opConfig.getSecurityRelationshipInfo();
    	else
    		return null;
    }
    
    public static HandlerImpl getHandlerImpl(){
    	return myHandlerImpl;
    }

    /**
     * Synchronized so that concurrent first callers create only one instance; once it exists,
     * later props and handlerType arguments are ignored.
     */
    public static synchronized HandlerImpl getHandlerImpl(ObserverProperties props, int handlerType) {
        
        if (myHandlerImpl == null) {
            myHandlerImpl = new HandlerImpl(props, handlerType);
        }
        
        return myHandlerImpl;
    }

    public static ExtWsdmInvocationHandler getPullConnection() {
        // The no-argument factory getter only returns an existing factory and never creates one;
        // the handler itself is read from the factory's static field.
        ManagerConnectorFactory.getManagerConnectorFactory();
        return ManagerConnectorFactory.getInvocationHandler();
    }
    
    public static String getExtManagerSoapEndpoint() {
        return extManagerSoapEndpoint;
    }

    public static int getQueueSize() {
        return queueSize;
    }

	public static Integer getRelbeatpingfreq() {
		return relbeatpingfreq;
	}
	
	public static Integer getHeartbeatpingfreq() {
		return heartbeatpingfreq;
	}

    public static String getObserverIp() {
        return observerIp;
    }

    public static InetAddress getLocalhostAdd() {
		return localhostAdd;
	}
    
	public static WsdmProductInfo getWsdmProductInfo() {
		return wsdmProductInfo;
	}

	public static String getHandlerType() {
        return handlerType;
    }

	public static boolean getStandaloneMode() {
		return standaloneMode;
	}

	public static boolean getSendSoap() {
		return sendSOAP;
	}
	public static long getWaitPeriodInMilli() {
        // Converts the configured minutes to milliseconds, e.g. 5 gives 5 * 60000 = 300000. The
        // cast to long comes before the multiplication, so large values do not overflow int.
        return ((long)waitPeriod)*(60*1000);
    }

	// Adding non SOAP msg to queue
	public static void addNonSOAPMessage(ServiceRequestInfo msg) {
		if(log.isDebugEnabled()) log.debug("HanderImpl.addNonSOAPMessage(): request ");
		// The request joins the same queue that the ObservationProcessor was given; this requires
		// the constructor to have run.
		observationProcessingChannel.send(msg);
	}
	
	/**
	 * @return Returns the observerStatus.
	 */
	public static int getObserverStatus() {
		return observerStatus;
	}
	/**
	 * @param observerStatus The observerStatus to set.
	 */
	public static void setObserverStatus(int observerStatus) {
		// Accepts any int; UP and DOWN are the values defined here, and the status starts as UP.
		HandlerImpl.observerStatus = observerStatus;
	}

}
