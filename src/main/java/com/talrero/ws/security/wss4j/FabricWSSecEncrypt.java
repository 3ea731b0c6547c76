package com.talrero.ws.security.wss4j;

import org.apache.ws.security.message.WSSecEncrypt;

/**
 * The WSS4J encryption builder that EncryptionWorker drives; it adds nothing to WSSecEncrypt.
 */
public class FabricWSSecEncrypt extends WSSecEncrypt {
}
