/*
 * Reads a policy element's encryption settings: the content cipher, the key-wrapping algorithm and
 * whether the body must be encrypted. It then gives itself to an EncryptionWorker for each message
 * context. An algorithm may be given as a short name or as the full identifier URI, compared
 * without regard to case. It is always stored as the URI, so the getters never return short names.
 */
package com.talrero.ws.security.policy;

import com.talrero.ws.security.SecurityException;
import com.talrero.ws.security.SecurityMessageContext;
import com.talrero.ws.security.worker.EncryptionWorker;

import org.w3c.dom.Element;

public class EncryptionPolicy extends CryptoOperationPolicy
{
	public static final String ATT_ENCRYPT_ALGO = "EncryptionAlgorithm";
	public static final String ENC_TRIPLE_DES_1 = "tripledes";
	public static final String ENC_TRIPLE_DES_2 = "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";
	public static final String ENC_AES128_1 = "aes128";
	public static final String ENC_AES128_2 = "http://www.w3.org/2001/04/xmlenc#aes128-cbc";
	public static final String ENC_AES192_1 = "aes192";
	public static final String ENC_AES192_2 = "http://www.w3.org/2001/04/xmlenc#aes192-cbc";
	public static final String ENC_AES256_1 = "aes256";
	public static final String ENC_AES256_2 = "http://www.w3.org/2001/04/xmlenc#aes256-cbc";

	public static final String ATT_WRAP_ALGO = "KeyWrappingAlgorithm";
	public static final String WRAP_RSA15_1 = "rsa15";
	public static final String WRAP_RSA15_2 = "http://www.w3.org/2001/04/xmlenc#rsa-1_5";
	public static final String WRAP_RSAOEP_1 = "rsaoaep";
	public static final String WRAP_RSAOEP_2 = "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p";

	public static final String ATT_REQUIRE_BODY = "RequireEncryptedBody";

	String encryptAlgo;
	String wrapAlgo;
	boolean requireBody;

	/**
	 * Without XML, the defaults match an element that sets none of the attributes: triple DES, RSA
	 * 1.5 key wrapping and a required body, with usage OPTIONAL and a direct token reference.
	 */
	public EncryptionPolicy()
	{
		encryptAlgo = ENC_TRIPLE_DES_2;
		wrapAlgo = WRAP_RSA15_2;
		requireBody = true;
	}

	public EncryptionPolicy(Element xml)
	{
		super(xml);

		// Example: "AES128" matches ENC_AES128_1 and is stored as the aes128-cbc URI. An
		// unrecognized value such as "aes512" throws badEncryptionAlgo.
		String val = getString(ATT_ENCRYPT_ALGO, ENC_TRIPLE_DES_1);
		if (val.equalsIgnoreCase(ENC_TRIPLE_DES_1) ||
			val.equalsIgnoreCase(ENC_TRIPLE_DES_2))
		{
			encryptAlgo = ENC_TRIPLE_DES_2;
		}
		else if (val.equalsIgnoreCase(ENC_AES128_1) ||
			val.equalsIgnoreCase(ENC_AES128_2))
		{
			encryptAlgo = ENC_AES128_2;
		}
		else if (val.equalsIgnoreCase(ENC_AES192_1) ||
			val.equalsIgnoreCase(ENC_AES192_2))
		{
			encryptAlgo = ENC_AES192_2;
		}
		else if (val.equalsIgnoreCase(ENC_AES256_1) ||
			val.equalsIgnoreCase(ENC_AES256_2))
		{
			encryptAlgo = ENC_AES256_2;
		}
		else
			throw new SecurityException(EncryptionPolicy.class, "badEncryptionAlgo", val);

		// Key wrapping uses the same scheme: "rsaoaep" or its URI selects OAEP, and anything
		// outside the two options throws badWrapAlgo.
		val = getString(ATT_WRAP_ALGO, WRAP_RSA15_1);
		if (val.equalsIgnoreCase(WRAP_RSA15_1) ||
			val.equalsIgnoreCase(WRAP_RSA15_2))
		{
			wrapAlgo = WRAP_RSA15_2;
		}
		else if (val.equalsIgnoreCase(WRAP_RSAOEP_1) ||
			val.equalsIgnoreCase(WRAP_RSAOEP_2))
		{
			wrapAlgo = WRAP_RSAOEP_2;
		}
		else
			throw new SecurityException(EncryptionPolicy.class, "badWrapAlgo", val);

		requireBody = getBoolean(ATT_REQUIRE_BODY, true);
	}

	public String getEncryptionAlgorithm()
	{
		return encryptAlgo;
	}

	public String getKeyWrappingAlgorithm()
	{
		return wrapAlgo;
	}

	public boolean requireEncryptedBody()
	{
		return requireBody;
	}

	public EncryptionWorker createWorker(SecurityMessageContext context)
	{
		return new EncryptionWorker(this, context);
	}

}
