/*
 * Immutable outcome of one facility run: all fields null for OK, a SOAP fault given by code,
 * message, actor and detail, or a wrapped exception. Callers tell them apart by checking
 * getFaultCode and then getError, as SecureMessage does.
 */
package com.talrero.fabric.agent;

import javax.xml.namespace.QName;
import javax.xml.soap.Detail;

/** A facility's answer for one message: OK, a SOAP fault, or an error. */
public class InvokeResult {

	/**
	 * Shared instance with every field null; since every field is final it cannot change.
	 */
	public static final InvokeResult OK = new InvokeResult(null, null, null, null, null);

	final QName faultCode;
	final String faultMessage;
	final String faultActor;
	final Detail faultDetail;
	final Exception error;

	/**
	 * Package-private, so outside code can build only a fault or an error, never both at once.
	 */
	InvokeResult(QName faultCode, String faultMessage, String faultActor, Detail faultDetail, Exception error) {
		this.faultCode = faultCode;
		this.faultMessage = faultMessage;
		this.faultActor = faultActor;
		this.faultDetail = faultDetail;
		this.error = error;
	}

	public InvokeResult(QName faultCode, String faultMessage, String faultActor, Detail faultDetail) {
		this(faultCode, faultMessage, faultActor, faultDetail, null);
	}

	public InvokeResult(Exception error) {
		this(null, null, null, null, error);
	}

	public QName getFaultCode() {
		return faultCode;
	}

	public String getFaultMessage() {
		return faultMessage;
	}

	public String getFaultActor() {
		return faultActor;
	}

	public Detail getFaultDetail() {
		return faultDetail;
	}

	public Exception getError() {
		return error;
	}
}
