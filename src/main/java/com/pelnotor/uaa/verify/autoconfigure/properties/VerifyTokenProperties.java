/*
 * Binds settings under uaa.verify.token: the public key used to check token signatures, and a list
 * of path patterns.
 */
package com.pelnotor.uaa.verify.autoconfigure.properties;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "uaa.verify.token")
public class VerifyTokenProperties {
    /**
     * Encoded key text passed to RsaUtil.getPublicKey by the token filter; the tests supply the
     * Base64 form of the encoded public key.
     */
    private String publicKey;

    private List<String> excludePatterns;

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public List<String> getExcludePatterns() {
        return excludePatterns;
    }

    public void setExcludePatterns(List<String> excludePatterns) {
        this.excludePatterns = excludePatterns;
    }
}
