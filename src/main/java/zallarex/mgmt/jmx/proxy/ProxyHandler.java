/*
 * Serves as the InvocationHandler behind each proxy that ProxyBuilder creates, turning calls on
 * the MBean interface into remote JMX requests. invoke dispatches by annotation: JMXAttribute
 * methods become getAttribute or setAttribute calls, and JMXOperation methods become remote
 * invokes whose signature is built from the parameter types. DynamicProxy and Object methods run
 * on the handler itself. ProxyBuilder calls setConnection and setObjectName before handing out the
 * proxy. The first close gives the pooled connection back to ProxyBuilder under its pool key, and
 * every later call then fails in checkClosed.
 */
package zallarex.mgmt.jmx.proxy;

import zallarex.mgmt.jmx.annotation.JMXAttribute;
import zallarex.mgmt.jmx.annotation.JMXOperation;
import zallarex.mgmt.jmx.util.MBeanInfoFactory;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.Attribute;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.log4j.Logger;

public class ProxyHandler implements DynamicProxy, InvocationHandler{
	
	private static final Logger _log =
			Logger.getLogger(ProxyHandler.class);
	
	/**
	 * Built in the constructor from the proxied interfaces; processAttribute looks up attribute
	 * names in its attribute map.
	 */
	private MBeanInfoFactory _factory;
	private MBeanServerConnection _conn;
	private ObjectName _oName;
	/**
	 * Key under which ProxyBuilder counts this handler's use of a shared connector; keys starting
	 * with "dummy-" have no count entry, so releasing them does nothing.
	 */
	private String _poolKey;
	/**
	 * compareAndSet on this flag in close lets the connection be released at most once, even if
	 * both the caller and the finalizer close.
	 */
	private AtomicBoolean closed = 
		new AtomicBoolean();
	
	// releases the pooled connection when this handler is garbage collected
	private final Object finalizerGuardian = new Object(){
		@Override
		protected void finalize() throws Throwable{
			ProxyHandler.this.close();
		}
	};	
	
	public ProxyHandler( Class<?>[] classes ){
		if( _log.isDebugEnabled() ){
			_log.debug("Init ProxyHandler...");
			_log.debug("Interfaces: ");
			for( Class<?> cls: classes ){
				_log.debug("\t-" + cls.getName());
			}
		}
		// The array is the same one passed to Proxy.newProxyInstance, normally the MBean interface
		// plus DynamicProxy.
		_factory = new MBeanInfoFactory( classes );
	}
	
	protected void setConnection( String poolKey, 
			MBeanServerConnection conn ){
		_poolKey = poolKey;
		_conn = conn;
	}
	
	protected void setObjectName( ObjectName oName ){
		_oName = oName;
	}
	
	//************************************************************************
	// The method to handle the functions of the proxy.
	//************************************************************************
	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		
		// Every entry point checks this first, so a detached proxy fails with IOException instead
		// of using a connector the pool may have closed.
		checkClosed();
		
		if( _log.isDebugEnabled() ){
			_log.debug("Invoking Method: "+ method );
			if( args!=null ){
				_log.debug("\tArguments: ");
				for( Object o: args )
					_log.debug("\t-" + o);
			}
		}
		
		// Checked before JMXOperation, so a method carrying both annotations is treated as an
		// attribute.
		JMXAttribute att_ann = method.getAnnotation(JMXAttribute.class);
		if( att_ann!=null ){
			if( _log.isDebugEnabled() )
				_log.debug("Find attribute annotation: "+att_ann);
			// An alias of "N/A" tells processAttribute to derive the name from the method name.
			return processAttribute(att_ann.alias(), method, args);
		}
		
		JMXOperation op_ann = method.getAnnotation(JMXOperation.class);
		if( op_ann!=null ){
			if( _log.isDebugEnabled() )
				_log.debug("Find operation annotation: "+op_ann);
			// The Java method name itself is the remote operation name.
			return processOperation( method.getName(), method, args );
		}
		
		// DynamicProxy methods, including close from Closeable, run reflectively on this handler,
		// so callers can reach attributes by name or close through the proxy.
		for( Method m: DynamicProxy.class.getMethods() ){
			if( method.equals(m) ){
				return method.invoke(this, args);
			}
		}
		
		// hashCode and toString run on the handler.
		for( Method m: Object.class.getMethods() ){
			if( method.equals(m) ){
				// equals compares the proxies, each of which has a handler of its own.
				if( "equals".equals(method.getName()) )
					return proxy == args[0];
				return method.invoke(this, args);
			}
		}
		
		// Reached by any interface method that has neither annotation.
		throw new NoSuchMethodException();
	}
	
	//************************************************************************
	// The private methds to process the operations and attributes.
	//************************************************************************
	private Object processOperation( String name, Method method, 
			Object[] args ) throws Exception{
		
		checkClosed();
			
		// For example, a method taking (int, String) gives the signature {"int",
		// "java.lang.String"}, which the server uses to choose among overloads.
		Class<?>[] para_types = method.getParameterTypes();
		String[] signature = new String[ para_types.length ];
		for(int i=0; i< para_types.length; i++){
			signature[i] = para_types[i].getName();
		}		
		// Goes through this handler's own invoke, which unwraps the server's wrapper exceptions.
		return invoke( name, args, signature );
	}
	
	private Object processAttribute( String name, Method method,
			Object[] args ) throws NoSuchMethodException, Exception{
		
		checkClosed();
		
		String methodName = method.getName();
		Class<?> returnType = method.getReturnType();
		// A void return marks a setter; any other return type marks a getter.
		if( returnType.equals(void.class) ){
			if( method.getParameterTypes().length!=1 ){
				throw new NoSuchMethodException(
						"Invalid set method: ["+method+"], at " +
						"least one parameter is required.");
			}
			
			// For example, setThreshold gives "Threshold"; a void method without the set prefix
			// keeps its full name.
			if( "N/A".equals( name ) ){
				if( methodName.startsWith("set") ){
					name = methodName.substring(3);
				}else{
					name = methodName;
				}
			}
			
			if( _log.isDebugEnabled() )
				_log.debug("Attribute name: "+name);
			
			Map<String,MBeanInfoFactory.XAttribute> attConfig = _factory.getAttConfig();
			// Names unknown to the factory fail locally with NoSuchMethodException, and no remote
			// call is made.
			if( attConfig.containsKey(name) ){
				if( args==null ){
					throw new Exception("No attribute value indicated.");
				}
				if( args.length==1 ){
					setAttribute(name, args[0]);
					return null;
				}else{
					throw new Exception(
							"Invalid length of attribute value: "
									+args.length);
				}
			}else{
				throw new NoSuchMethodException();
			}
		}else{
			// For example, getCount gives "Count"; isEnabled stays "isEnabled", because only a get
			// prefix is stripped.
			if( "N/A".equals(name) ){
				if( methodName.startsWith("get") ){
					name = methodName.substring(3);
				}else{					
					name = methodName;
				}
			}
			
			if( _log.isDebugEnabled() )
				_log.debug("Attribute name: "+name);
			Map<String,MBeanInfoFactory.XAttribute> attConfig = _factory.getAttConfig();
			if( attConfig.containsKey(name) ){
					return getAttribute(name);
			}else{
				throw new NoSuchMethodException();
			}			
		}
		
	}
	
	//************************************************************************
	// The implemantion of the DynamicProxy interface to do the real job.
	//************************************************************************
	@Override
	public Object invoke(String actionName, Object[] params, String[] signature)
			throws Exception {
		
		checkClosed();
		
		if( _log.isDebugEnabled() )
			_log.debug("Invoke Method: "+actionName);
		// Server-side failures arrive wrapped; rethrowing the target exception lets the caller see
		// the MBean's own exception.
		try{
			return _conn.invoke(_oName, actionName, params, signature);
		}catch(ReflectionException e){
			throw e.getTargetException();
		}catch(MBeanException e){
			throw e.getTargetException();
		}
	}

	@Override
	public Object getAttribute(String attribute) throws Exception {
		
		checkClosed();
		
		if( _log.isDebugEnabled() )
			_log.debug("Get Attribute: "+attribute);
		return _conn.getAttribute(_oName, attribute);
	}

	@Override
	public void setAttribute(String attribute, Object value)
			throws Exception {

		checkClosed();
		
		if( _log.isDebugEnabled() )
			_log.debug("Set Attribute: "+attribute
					+" Value: "+value );
		_conn.setAttribute(_oName, 
				new Attribute(attribute,value));
	}
	
	@Override
	public synchronized void close() throws IOException {
		if( closed.compareAndSet(false, true) ){
			// When this was the connector's last user, releaseConnection closes it; if that throws
			// IOException, the closed flag still stays set.
			ProxyBuilder.releaseConnection(_poolKey);
		}
	}	
	
	private void checkClosed() throws IOException{
		if( closed.get() ){
			throw new IOException( "The dynamic proxy is already detached.");
		}
	}
}
