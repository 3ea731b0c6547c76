/*
 * Timestamp settings with no default helper: millisecond precision, expiry enforcement and a time
 * to live from TimeToLiveInSeconds, defaulting to true, true and 300. Each message context gets a
 * TimestampWorker.
 */
package com.talrero.ws.security.policy;

import com.talrero.ws.security.SecurityMessageContext;
import com.talrero.ws.security.worker.TimestampWorker;

import org.w3c.dom.Element;

public class TimestampPolicy extends OperationPolicy
{
	public static final String
		ATT_INCLUDE_MILLIS = "IncludeMilliseconds",
		ATT_ENFORCE_EXPIRY = "EnforceExpiration",
		ATT_TIME_TO_LIVE = "TimeToLiveInSeconds";

	boolean
		includeMillis,
		enforceExpiry;

	int timeToLive;

	public TimestampPolicy()
	{
		super(null);
		includeMillis = true;
		enforceExpiry = true;
		timeToLive = 300;
	}

	public TimestampPolicy(Element xml)
	{
		super(xml, null);

		includeMillis = getBoolean(ATT_INCLUDE_MILLIS, true);
		enforceExpiry = getBoolean(ATT_ENFORCE_EXPIRY, true);
		// The value is taken as given, so this code places no range limit on "0" or a negative
		// number. Non-numeric text throws NumberFormatException.
		timeToLive = getInt(ATT_TIME_TO_LIVE, 300);
	}

	public boolean shouldIncludeMillis()
	{
		return includeMillis;
	}
	
	public int getTimeToLive()
	{
		return timeToLive;
	}
	
	public boolean shouldEnforceExpiration()
	{
		return enforceExpiry;
	}

	public TimestampWorker createWorker(SecurityMessageContext context)
	{
		return new TimestampWorker(this, context);
	}
}
