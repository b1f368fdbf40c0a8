/*
 * Signs UTF-8 text with SHA1withRSA using an RSA private key given as Base64 PKCS#8 data and
 * returns the signature as Base64. Any failure, such as a key Base64Codec cannot decode or null
 * content, prints the stack trace and returns null.
 */
package me.cytafen.customer.security;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public class RsaSigner {
	public static String sign(String content, final String pem)
	{
		try {
			PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(Base64Codec.decode(pem));
			KeyFactory keyf = KeyFactory.getInstance("RSA");
			PrivateKey priKey = keyf.generatePrivate(priPKCS8);
	        Signature signature = Signature.getInstance("SHA1WithRSA");
	        signature.initSign(priKey);
	        signature.update(content.getBytes("UTF-8"));
	        byte[] signed = signature.sign();
	        return Base64Codec.encode(signed);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

}
