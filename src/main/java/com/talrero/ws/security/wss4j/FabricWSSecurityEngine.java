package com.talrero.ws.security.wss4j;

import org.apache.ws.security.WSSConfig;
import org.apache.ws.security.WSSecurityEngine;

/**
 * The WSS4J engine that runs the workers of a {@link FabricWSSConfig} on an inbound message.
 */
public class FabricWSSecurityEngine extends WSSecurityEngine {

	/**
	 * Makes cfg the configuration whose processors handle the next message.
	 * @param cfg the configuration built for that message
	 */
	public void setCurrentWssConfig(WSSConfig cfg) {
		setWssConfig(cfg);
	}
}
