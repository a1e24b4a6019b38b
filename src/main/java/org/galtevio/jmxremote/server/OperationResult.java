/*
 * Outcome of an operation: an attribute list and an optional Throwable, where hasException tells a
 * failure apart.
 */
package org.galtevio.jmxremote.server;

import javax.management.Attribute;
import javax.management.AttributeList;

public class OperationResult {
	/**
	 * Starts as an empty list, so only the AttributeList constructor can make it null.
	 */
	AttributeList attrs = new AttributeList();
	Throwable exception;
	public OperationResult() {
	}
	public OperationResult(Throwable t) {
		this.exception = t;
	}
	public OperationResult(Attribute attr) {		
		attrs.add(attr);		
	}
	public OperationResult(AttributeList attrs) {
		this.attrs = attrs;
	}
	public Throwable getException() {
		return exception;
	}
	public boolean hasException() {
		return exception != null;		
	}
	public AttributeList getAttributes() {
		return attrs;
	}	
}
