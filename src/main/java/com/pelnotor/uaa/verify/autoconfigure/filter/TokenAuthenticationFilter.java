/*
 * Authenticates requests that carry a signed JWT in a Bearer Authorization header. The token is
 * parsed, its RSA signature is checked against the configured public key, and its expiry must lie
 * in the future; only then is its subject placed in the security context, with no authorities.
 * Requests without such a header, or with a token that fails a check or cannot be parsed, go down
 * the chain unauthenticated, and later security rules decide whether to refuse them.
 */
package com.pelnotor.uaa.verify.autoconfigure.filter;

import com.pelnotor.uaa.auth.autoconfigure.utils.RsaUtil;
import com.pelnotor.uaa.verify.autoconfigure.properties.VerifyTokenProperties;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;

public class TokenAuthenticationFilter extends BasicAuthenticationFilter {

    /**
     * The prefix includes the trailing space, so the substring after its length is just the
     * compact token.
     */
    private static final String BEARER = "Bearer ";

    @Autowired
    private VerifyTokenProperties properties;

    public TokenAuthenticationFilter(AuthenticationManager authenticationManager) {
        super(authenticationManager);
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        String header = request.getHeader("Authorization");
        if (header != null && header.startsWith(BEARER)) {
            try {
                SignedJWT sjwt = SignedJWT.parse(header.substring(BEARER.length()));
                JWTClaimsSet claimsSet = sjwt.getJWTClaimsSet();
                // A token with no expiration claim is not authenticated. Expiry is compared with
                // the current time on every request, and the public key is decoded from the
                // properties each time.
                if (sjwt.verify(new RSASSAVerifier(RsaUtil.getPublicKey(properties.getPublicKey())))
                        && claimsSet.getExpirationTime() != null && claimsSet.getExpirationTime().after(new Date())) {
                    SecurityContextHolder.getContext().setAuthentication(
                            new UsernamePasswordAuthenticationToken(claimsSet.getSubject(), null, Collections.emptyList()));
                }
            } catch (Exception e) {
                // 无法读取的令牌：请求继续，但未认证
            }
        }
        chain.doFilter(request, response);
    }
}
