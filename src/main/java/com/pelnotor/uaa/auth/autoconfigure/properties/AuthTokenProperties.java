/*
 * Binds the uaa.auth.token settings: the Base64 PKCS#8 RSA private key that signs issued tokens,
 * and the token lifetime in hours, which defaults to 12.
 */
package com.pelnotor.uaa.auth.autoconfigure.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "uaa.auth.token")
public class AuthTokenProperties {
    private String privateKey;

    private Integer hours = 12;

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public Integer getHours() {
        return hours;
    }

    public void setHours(Integer hours) {
        this.hours = hours;
    }
}
