package com.ca.wsdm.monitor;

import com.ca.wsdm.util.WsdmLogger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimerTask;

/**
 * Timer task that keeps message contexts keyed by transaction id and, on each run, drops those
 * older than MAX_TIME.
 */
public class ContextHolder extends TimerTask {
	
	/**
	 * Hashtable to hold WsdmMessageContexts for quick lookups.
	 * 
	 */
	public Hashtable contexts = new Hashtable();

	private static transient WsdmLogger log =  WsdmLogger.getWsdmLogger("WsdmHandlerLog");

	private static long MAX_TIME = 60000; // 1 minute

	protected static long FREQUENCY = 60000; // 1 minute

	/**
	 * required no arg constructor
	 * 
	 */
	protected ContextHolder() {
	}


	/**
	 * Called by the timer thread. Removes every stored context whose begin time is older than MAX_TIME.
	 * 
	 */
	public void run() {
		if(log.isDebugEnabled()) log.debug("ContextHolder.run()");

		// Locking the table for the whole sweep keeps other threads from storing or removing
		// contexts until the sweep ends.
		synchronized (contexts) {
			if (contexts.isEmpty())
				return;

			Enumeration contextEnum = contexts.elements();

			// Stale contexts are collected first and removed only after the enumeration finishes,
			// so the table is not changed while it is walked.
			ArrayList waitingTooLong = new ArrayList();

			for (; contextEnum.hasMoreElements();) {
				WsdmMessageContext wmc = (WsdmMessageContext) contextEnum.nextElement();

				// The age must be strictly greater than MAX_TIME. For example, begun at 0 and
				// checked at 60001 is removed, but checked at 60000 is kept.
				if (System.currentTimeMillis() - wmc.getBeginTime() > MAX_TIME) {
					waitingTooLong.add(wmc);
				}
			}

			if (waitingTooLong.size() == 0)
				return;

			for (Iterator iter = waitingTooLong.iterator(); iter.hasNext();) {
				WsdmMessageContext wmc = (WsdmMessageContext) iter.next();
				String uid = wmc.getTransactionId();
				log.warn("ContextHolder.run(): remove transaction id " + uid + " due to age.");
				contexts.remove(uid);
			}
		}
	}

	/**
	 * Looks up the stored context for the given transaction id. Returns null if the id is null or empty, or if no
	 * context is stored under it (the latter is logged as an error).
	 * 
	 * @param uid
	 *            String Unique identifier
	 * @return WsdmMessageContext
	 */
	protected WsdmMessageContext getHandlerContext(String uid) {
		WsdmMessageContext context = null;

		if (uid == null || uid.length() <= 0); // do nothing, return null
		else {
			context = (WsdmMessageContext) contexts.get(uid);

			if (context == null) {
				log.error("ContextHolder.getHandlerContext(): cant get context, uid " + uid + " not found");
			}
		}
		return context;
	}

	/**
	 * Stores the context under its transaction id. A null context or a context without a transaction id is not
	 * stored; an error is logged instead.
	 * 
	 * @param wsdmMessageContext
	 *            WsdmMessageContext
	 */
	protected void storeHandlerContext(WsdmMessageContext wsdmMessageContext) {
		if (wsdmMessageContext != null) {

			String uid = wsdmMessageContext.getTransactionId();

			if (uid == null || uid.length() <= 0)
				log.error("ContextHolder.storeHandlerContext(): cant store context without transactionid");
			else
				contexts.put(uid, wsdmMessageContext);
		} else {
			log.error("ContextHolder.storeHandlerContext(): context is null");
		}
	}

	/**
	 * Removes the context from the store
	 * 
	 * @param context
	 *            WsdmMessageContext
	 */
	protected void removeHandlerContext(WsdmMessageContext context) {
		// A null context, or one with a null transaction id, throws NullPointerException because
		// Hashtable rejects null keys.
		contexts.remove(context.getTransactionId());
	}

	public Hashtable getContexts() {
		return contexts;
	}

}
