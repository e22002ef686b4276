/*
 * Wraps each intercepted call with trace messages before and after, naming the invocation and
 * current thread, whenever DebugFlag reports tracing on.
 */
package com.bea.guardian.agent.weblogic;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Simple Method Interceptor that traces each invocation to the runtime
 * logging service when tracing is on.
 */
public class LoggingInterceptor implements MethodInterceptor {

    private final static Log LOG = LogFactory.getLog(LoggingInterceptor.class);

	/* (non-Javadoc)
	 * @see org.aopalliance.intercept.MethodInterceptor#invoke(org.aopalliance.intercept.MethodInvocation)
	 */
    public Object invoke(MethodInvocation invocation) throws Throwable {
        // Read once per call, so both messages are written or both skipped.
        boolean traceon = DebugFlag.isTraceOn();
        if(traceon) {
        	LOG.trace("Before: invocation=[" + invocation + ": Thread-" + Thread.currentThread().getName()+"]");
        }
        // If proceed throws, the exception propagates and no after-message is logged.
        Object rval = invocation.proceed();
        if(traceon) {
        	LOG.trace("Invocation returned [Thread-" + Thread.currentThread().getName()+"]");
        }	
        return rval;
    }

}
