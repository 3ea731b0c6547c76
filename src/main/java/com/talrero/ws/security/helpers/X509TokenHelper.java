package com.talrero.ws.security.helpers;

import com.talrero.fabric.agent.FabricMessageContext;

import java.security.cert.X509Certificate;

import org.apache.ws.security.components.crypto.Crypto;

public interface X509TokenHelper
{
	public static final String DEFAULT_NAME = "X509TokenHelper";
	/**
	 * Every call carries the operation, so one implementation can answer differently for signing,
	 * verifying, encrypting, decrypting and authentication.
	 */
	public enum Operation {SIGN, VERIFY, ENCRYPT, DECRYPT, AUTH_IN, AUTH_OUT} ;
	/**
	 * These aliases let callers and implementations write SIGN instead of Operation.SIGN.
	 */
	public static final Operation SIGN = Operation.SIGN;
	public static final Operation ENCRYPT = Operation.ENCRYPT;
	public static final Operation DECRYPT = Operation.DECRYPT;
	public static final Operation VERIFY = Operation.VERIFY;
	public static final Operation AUTH_IN = Operation.AUTH_IN;
	public static final Operation AUTH_OUT = Operation.AUTH_OUT;
	/**
	 * This is a sentinel entry name, not null, so it must be compared by value.
	 */
	public static final String NO_ENTRY = "__no_entry__";

	public Crypto getCrypto(FabricMessageContext msgContext, Operation operation);
	public String getEntryName(FabricMessageContext msgContext, Operation operation);
	public String getEntryPassword(FabricMessageContext msgContext, String alias, Operation operation);

	/**
	 * Logs the user identified by the given certificates into his context
	 *
	 * @param msgContext The message context
	 * @param certs The certificates identifying the user
	 * @throws com.talrero.ws.security.SecurityException If the login failed.
	 */
	public void login(FabricMessageContext msgContext, X509Certificate[] certs) throws com.talrero.ws.security.SecurityException ;

}
