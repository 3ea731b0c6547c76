package com.talrero.ws.security;

import com.talrero.fabric.agent.FabricAgentException;

/**
 * Base of the security module exception hierarchy.
 * Extends a common framework exception that supports locale-sensitive error
 * messages.
 */
public class SecurityException extends FabricAgentException {

	/**
	 * Serial version_ID.
	 */
	private static final long	serialVersionUID	= 1L;
	
	/**
	 * Construct a new {@link SecurityException}.
	 *
	 * @param source Indicate the source class being instantiated.
	 */
	public SecurityException(Class<?> source, String msg, Object... args) {
		// source names the throwing class, msg is the message key, and args fill in the message.
		super(source, msg, args);
	}

	/**
	 * Construct a new {@link SecurityException}.
	 *
	 * @param source Indicate the source class being instantiated.
	 *
	 * @param cause The cause of the exception.
	 */
	public SecurityException(Class<?> source, Throwable cause,
			String msg, Object... args) {
		// Same as above, with the underlying exception kept as the cause.
		super(source, cause, msg, args);
	}
	
	
	/**
	 * Create a new exception, including a cause.
	 * 
	 * @param bundle Bundle from which to obtain localized message
	 * text.
	 * 
	 * @param code Message identifier, also used as key into
	 * the resource bundle.
	 * 
	 * @param cause An exception that caused this exception.
	 */
	public SecurityException(String bundle, String code, Throwable cause) {
		// This form names the bundle directly instead of taking a source class.
		super(bundle, code, cause);
	}
}
