/*
 * Acts as a JAX-RPC handler that forwards each call to a WsdmJaxRpcHandler loaded through its own
 * class loader from a fixed list of jars. The static block builds that loader and keeps the loaded
 * class in a shared static field, and each constructor then makes its own delegate instance of it.
 * handleRequest, handleResponse, handleFault, init and destroy each look up the matching method by
 * reflection and invoke it on the delegate, logging failures instead of raising them. If loading
 * or instantiation failed, each of these only prints its trace line and returns, the three handle
 * methods with true.
 */
package com.ca.wsdm.loader;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.GenericHandler;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;

public class WsdmAxisClassHandler extends GenericHandler {

  /**
   * Null when the class failed to load or the instance could not be made; each forwarding method
   * checks it before any reflection.
   */
  private Object realJaxRpcHandler = null;
    /**
     * Shared by all instances and set once in the static block; it stays null if any step there
     * threw.
     */
    private static Class realJaxRpcClass = null;
  
  // Loads the real handler class through a separate class loader over the adjoin libraries.
  static {
      // Each entry is a path under the lib directory that the wsdm.lib.dir system property names
      // (by default the Tomcat axis web application's). When the directory exists, its URL ends in
      // a separator, and the loader then reads loose classes and resources from it.
      String libDir = System.getProperty("wsdm.lib.dir", "C:\\jakarta-tomcat-4.0.4\\webapps\\axis\\WEB-INF\\lib") + File.separator;
      // adjoin is a subdirectory of libDir, and every jar in the loader's search path below is
      // taken from it.
      String adjoinDir = libDir + "adjoin" + File.separator;
      String handlerJar = adjoinDir + "handler.jar";
      String commonsCollectionsJar = adjoinDir + "commons-collections.jar";
      String coreJar = adjoinDir + "core.jar";
      String genericCoreJar = adjoinDir + "generic-core.jar";
      String utilCoreJar = adjoinDir + "util-core.jar";
      String jmxJar = adjoinDir + "jmx.jar";
      String jmxadaptorInterfacesJar = adjoinDir + "jmxadaptor-interfaces.jar";
      String concurrentJar = adjoinDir + "concurrent.jar";
      String gnuRegexpJar = adjoinDir + "gnu-regexp.jar";
      String jbossClientJar = adjoinDir + "jboss-client.jar";
      String jbossCommonClientJar = adjoinDir + "jboss-common-client.jar";
      String jbossJ2eeJar = adjoinDir + "jboss-j2ee.jar";
      String jbossJaasJar = adjoinDir + "jboss-jaas.jar";
      String jbossjmxAntJar = adjoinDir + "jbossjmx-ant.jar";
      String jbossmqClientJar = adjoinDir + "jbossmq-client.jar";
      String jbosssxClientJar = adjoinDir + "jbosssx-client.jar";
      String jmxRmiConnectorClientJar = adjoinDir + "jmx-rmi-connector-client.jar";
      String jnpClientJar = adjoinDir + "jnp-client.jar";
      String servicesJar = libDir + "services.jar";
      String axisAntJar = libDir + "axis-ant.jar";
      String axisJar = libDir + "axis.jar";
      String wsdl4jJar = libDir + "wsdl4j.jar";
      String saajJar = libDir + "saaj.jar";
      String log4jJar = libDir + "log4j-1.2.4.jar";
      String jaxrpcJar = libDir + "jaxrpc.jar";
      String commonsDiscoveryJar = libDir + "commons-discovery.jar";
      String commonsLoggingJar = libDir + "commons-logging.jar";
      try {
          // Array order is search order, so handler.jar is searched first. The loader's parent is
          // this class's loader, so the JAX-RPC types are the ones the container hands in, and
          // classes visible there are found before any of these jars.
          URL[] urls = { new File(handlerJar).toURL(),
                         new File (commonsCollectionsJar).toURL(),
                         new File (concurrentJar).toURL(),
                         new File (coreJar).toURL(),
                         new File (genericCoreJar).toURL(),
                         new File (gnuRegexpJar).toURL(),
                         new File (jbossClientJar).toURL(),
                         new File (jbossCommonClientJar).toURL(),
                         new File (jbossJ2eeJar).toURL(),
                         new File (jbossJaasJar).toURL(),
                         new File (jbossjmxAntJar).toURL(),
                         new File (jbossmqClientJar).toURL(),
                         new File (jbosssxClientJar).toURL(),
                         new File (jmxRmiConnectorClientJar).toURL(),
                         new File (jmxJar).toURL(),
                         new File (jmxadaptorInterfacesJar).toURL(),
                         new File (jnpClientJar).toURL(),
                         new File (utilCoreJar).toURL(),
                         new File (adjoinDir).toURL()};
          System.out.println(urls[0].toString());
          ClassLoader loader = new URLClassLoader(urls, WsdmAxisClassHandler.class.getClassLoader());
          System.out.println("loader" + loader);
          
          if (loader != null) {
              // loadClass asks the parent loader first, so a copy of this class visible to the
              // container's loader would be used in place of the one in handler.jar.
              realJaxRpcClass = loader.loadClass("com.ca.wsdm.handlers.WsdmJaxRpcHandler");
          }
          System.out.println("realJaxRpcClass" + realJaxRpcClass); 
      }
      catch (MalformedURLException e)
      {
          System.out.println("Malformed URL Exception " + e.getMessage());
      }
      catch (ClassNotFoundException e) {
          System.out.println("could not find class: " + e.getMessage());
      }
      catch (Exception e) {
          // Only Exception subclasses are caught; an Error such as NoClassDefFoundError escapes
          // the block and fails initialization of this class.
          System.out.println("other error: " + e.getMessage());
      }
  }

  // Constructors
  public WsdmAxisClassHandler() {
      // When the static block failed, the wrapper is built without a delegate and every call
      // becomes a pass-through.
      if (realJaxRpcClass != null) {
          try {
              // newInstance needs an accessible no-argument constructor on the real class; an
              // exception thrown by that constructor propagates out of this one.
              realJaxRpcHandler = realJaxRpcClass.newInstance();
          }
          catch (InstantiationException ex ) {
              System.out.println("Instantiation Exception: " + ex.getMessage());
          }
          catch (IllegalAccessException ex) {
              System.out.println("Illegal Access: " + ex.getMessage());              
          }
      }
      // Printed whether or not a delegate was created.
      System.out.println("WsdmAxisClassHandler.constructor");                
    }

  // Methods

  public boolean handleRequest(MessageContext context) {
      // The real handler's return value is ignored, and true is returned on every path that
      // completes. Exceptions thrown inside the real handler are logged with their cause, not
      // rethrown.
      System.out.println("WsdmAxisClassHandler.handleRequest");
	// Declared locally, so the reflective lookup runs again on each call.
	java.lang.reflect.Method mthd = null;
      if (realJaxRpcHandler != null) {
          try {
              // MessageContext is resolved through this class's own loader. getDeclaredMethod
              // matches only when the real class's parameter is this same Class object. Otherwise
              // NoSuchMethodException is logged and the call is skipped.
              if (mthd == null) {
                  mthd = realJaxRpcClass.getDeclaredMethod("handleRequest", new Class[] { MessageContext.class });
              }
              
              if (mthd != null) {
                  try {
                      mthd.invoke(realJaxRpcHandler, new Object[] { context });
                  }
                  catch (IllegalAccessException ex) {
                      System.out.println("Illegal Access: " + ex.getMessage());
                  }
                  catch (InvocationTargetException ex) {
                      System.out.println("Invocation Target Exception: " + ex.getTargetException());
                  }
                  return true;
              }
          }
          catch (NoSuchMethodException ex) {
              System.out.println("No Such Method: " + ex.getMessage());
          }
      }
    return true;
  }

  /**
   * Forwards in the same way as handleRequest: a missing method is logged, the delegate's result
   * and any exception it throws are discarded, and true is returned.
   */
  public boolean handleResponse(MessageContext context) {
      System.out.println("WsdmAxisClassHandler.handleResponse");
      java.lang.reflect.Method mthd = null;
      if (realJaxRpcHandler != null) {
          try {
              if (mthd == null) {
                  mthd = realJaxRpcClass.getDeclaredMethod("handleResponse", new Class[] { MessageContext.class });
              }
              
              if (mthd != null) {
                  try {
                      mthd.invoke(realJaxRpcHandler, new Object[] { context });
                  }
                  catch (IllegalAccessException ex) {
                      System.out.println("Illegal Access: " + ex.getMessage());
                  }
                  catch (InvocationTargetException ex) {
                      System.out.println("Invocation Target Exception: " + ex.getTargetException());
                  }
                  return true;
              }
          }
          catch (NoSuchMethodException ex) {
              System.out.println("No Such Method: " + ex.getMessage());
          }
      }
      return true;
  }

  /**
   * Same forwarding as handleResponse, for fault processing; the container always sees true.
   */
  public boolean handleFault(MessageContext context) {
      System.out.println("WsdmAxisClassHandler.handleFault");
      java.lang.reflect.Method mthd = null;
      if (realJaxRpcHandler != null) {
          try {
              if (mthd == null) {
                  mthd = realJaxRpcClass.getDeclaredMethod("handleFault", new Class[] { MessageContext.class });
              }
              
              if (mthd != null) {
                  try {
                      mthd.invoke(realJaxRpcHandler, new Object[] { context });
                  }
                  catch (IllegalAccessException ex) {
                      System.out.println("Illegal Access: " + ex.getMessage());
                  }
                  catch (InvocationTargetException ex) {
                      System.out.println("Invocation Target Exception: " + ex.getTargetException());
                  }
                  return true;
              }
          }
          catch (NoSuchMethodException ex) {
              System.out.println("No Such Method: " + ex.getMessage());
          }
      }
      return true;
  }

  /**
   * Passes the container's HandlerInfo through; the lookup uses HandlerInfo as this class's loader
   * sees it, so the real class's parameter must be that same Class object, as with MessageContext.
   */
  public void init(HandlerInfo config) {
      System.out.println("WsdmAxisClassHandler.init");
      java.lang.reflect.Method mthd = null;
      if (realJaxRpcHandler != null) {
          try {
              if (mthd == null) {
                  mthd = realJaxRpcClass.getDeclaredMethod("init", new Class[] { HandlerInfo.class });
              }
              
              if (mthd != null) {
                  try {
                      mthd.invoke(realJaxRpcHandler, new Object[] { config });
                  }
                  catch (IllegalAccessException ex) {
                      System.out.println("Illegal Access: " + ex.getMessage());
                  }
                  catch (InvocationTargetException ex) {
                      System.out.println("Invocation Target Exception: " + ex.getMessage());
                  }
                  // init returns nothing, so the container cannot tell a forwarded call from one
                  // whose failure was only logged.
                  return;
              }
          }
          catch (NoSuchMethodException ex) {
              System.out.println("No Such Method: " + ex.getMessage());
          }
      }
  }

  public void destroy() {
      System.out.println("WsdmAxisClassHandler.destroy");
      java.lang.reflect.Method mthd = null;
      if (realJaxRpcHandler != null) {
          try {
              if (mthd == null) {
                  // destroy is looked up with no parameters; the delegate reference is not cleared
                  // afterwards, so later calls on this wrapper still reach it.
                  mthd = realJaxRpcClass.getDeclaredMethod("destroy", new Class[] {});
              }
              
              if (mthd != null) {
                  try {
                      mthd.invoke(realJaxRpcHandler, new Object[] {});
                  }
                  catch (IllegalAccessException ex) {
                      System.out.println("Illegal Access: " + ex.getMessage());
                  }
                  catch (InvocationTargetException ex) {
                      System.out.println("Invocation Target Exception: " + ex.getMessage());
                  }
                  return;
              }
          }
          catch (NoSuchMethodException ex) {
              System.out.println("No Such Method: " + ex.getMessage());
          }
      }
    }

  /**
   * No header QNames are reported, and the delegate is not consulted.
   */
  public QName[] getHeaders() {
      System.out.println("WsdmAxisClassHandler.getHeaders");            
      return null;
  }
}
