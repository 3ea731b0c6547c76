package com.talrero.ws.security.helpers;

import com.talrero.fabric.agent.FabricMessageContext;

/**
 * Serves both directions: getUser and login for inbound tokens, and getPassword for building
 * outbound ones.
 */
public interface UsernameTokenHelper
{
	public static final String DEFAULT_NAME = "UsernameTokenHelper";
	/**
	 * This is a sentinel user name, not null, so code looking for it must compare by value rather
	 * than test for null.
	 */
	public static final String NO_USER = "__no_user__";

	/**
	 * Gets the user corresponding to a message's WSS UsernameToken.
	 *
	 * @param msgContext The message context (provides the username and password to compare)
	 * @return	The user corresponding to the Username and Password in an inbound message
	 */
	public String getUser(FabricMessageContext msgContext);

	/**
	 * Gets the password to use when creating an outbound WSS UsernameToken.
	 *
	 * @param msgContext The message context (as above)
	 * @param username The username to add to the UNT.
	 * @return The password to use now.
	 */
	public String getPassword(FabricMessageContext msgContext, String username);

	/**
	 * Logs the user into his context (used for populating the InvocationContext)
	 *
	 * @param msgContext The message context
	 * @param requestedUser The user requesting the login
	 * @param challenge The challenge presented by the user
	 * @param challengeType The type of the challenge
	 * @return The invoking user
	 */
	public String login(FabricMessageContext msgContext, String requestedUser, String challenge, String challengeType);
}
