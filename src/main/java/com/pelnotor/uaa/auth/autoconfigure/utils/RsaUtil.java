/*
 * Turns Base64 text into RSA key objects: public keys from X.509 encoding and private keys from
 * PKCS#8 encoding. Both use the MIME decoder, which skips line separators, so key text split over
 * several lines still decodes.
 */
package com.pelnotor.uaa.auth.autoconfigure.utils;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public class RsaUtil {

    private static final String ALGORITHM = "RSA";
    private static final int KEY_SIZE = 512;

    /**
     * 获取公钥
     * @param pubKeyBase64 公钥Base64
     * @return {@link RSAPublicKey}
     * @throws Exception
     */
    public static RSAPublicKey getPublicKey(String pubKeyBase64) throws Exception {
        // Malformed Base64 throws IllegalArgumentException, and bytes that are not a valid X.509
        // key throw InvalidKeySpecException. Both reach the caller through the broad throws
        // clause.
        byte[] encPubKey = Base64.getMimeDecoder().decode(pubKeyBase64);
        X509EncodedKeySpec encPubKeySpec = new X509EncodedKeySpec(encPubKey);
        return (RSAPublicKey) KeyFactory.getInstance(ALGORITHM).generatePublic(encPubKeySpec);
    }

    /**
     * 获取私钥
     * @param priKeyBase64 私钥Base64
     * @return {@link PrivateKey}
     * @throws Exception
     */
    public static PrivateKey getPrivateKey(String priKeyBase64) throws Exception {
        // The login filter calls this on every token it issues, so a bad configured key makes each
        // login fall through to the failure response.
        byte[] encPriKey = Base64.getMimeDecoder().decode(priKeyBase64);
        PKCS8EncodedKeySpec encPriKeySpec = new PKCS8EncodedKeySpec(encPriKey);
        return KeyFactory.getInstance(ALGORITHM).generatePrivate(encPriKeySpec);
    }
}
