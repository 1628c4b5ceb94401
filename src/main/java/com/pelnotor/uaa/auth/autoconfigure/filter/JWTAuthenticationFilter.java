/*
 * Issues access tokens on login requests. It reads a JSON username and password from the request
 * body and authenticates them through the AuthenticationManager. On success it signs an RS256 JWT
 * whose subject is the authenticated name and whose expiry comes from AuthTokenProperties. An
 * optional AuthenticationService bean writes the success and failure responses; without one, the
 * filter writes JSON ResponseData bodies itself.
 */
package com.pelnotor.uaa.auth.autoconfigure.filter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelnotor.staging.autoconfigure.entity.ResponseData;
import com.pelnotor.staging.autoconfigure.logging.CurrentRequest;
import com.pelnotor.uaa.auth.autoconfigure.properties.AuthTokenProperties;
import com.pelnotor.uaa.auth.autoconfigure.service.AuthenticationService;
import com.pelnotor.uaa.auth.autoconfigure.utils.RsaUtil;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.io.IOException;
import java.util.Date;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;

public class JWTAuthenticationFilter extends AbstractAuthenticationProcessingFilter {

    @Autowired(required = false)
    private AuthenticationService authenticationService;

    @Autowired
    private AuthTokenProperties properties;

    public JWTAuthenticationFilter() {
        // Only a POST to this path reaches attemptAuthentication. Every other request passes down
        // the chain untouched.
        super(new AntPathRequestMatcher("/res/user/token", "POST"));
    }

    @Override
    public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response) throws AuthenticationException, IOException, ServletException {
        // The body comes from CurrentRequest.getBody() rather than from the request's input
        // stream.
        JSONObject jsonObject = JSON.parseObject(CurrentRequest.getBody(), JSONObject.class);
        String username = jsonObject.getString("username");
        String password = jsonObject.getString("password");

        // Missing fields become empty strings, so trim and the token constructor never see null.
        // Empty credentials are then rejected by the manager like any other wrong pair.
        if (username == null) {
            username = "";
        }

        if (password == null) {
            password = "";
        }

        // Only the username is trimmed. The password is passed on exactly as sent.
        username = username.trim();
        UsernamePasswordAuthenticationToken authRequest = new UsernamePasswordAuthenticationToken(username, password);

        // Allow subclasses to set the "details" property
        setDetails(request, authRequest);
        // On bad credentials the manager throws AuthenticationException, and the base class then
        // calls unsuccessfulAuthentication.
        return this.getAuthenticationManager().authenticate(authRequest);
    }

    /**
     * The inherited authenticationDetailsSource supplies the details object, and subclasses can
     * override this method to change it.
     */
    protected void setDetails(HttpServletRequest request, UsernamePasswordAuthenticationToken authRequest) {
        authRequest.setDetails(authenticationDetailsSource.buildDetails(request));
    }

    @Override
    protected void successfulAuthentication(HttpServletRequest request, HttpServletResponse response, FilterChain chain, Authentication authResult) throws IOException, ServletException {
        JWSHeader jwsHeader = new JWSHeader.Builder(JWSAlgorithm.RS256).type(JOSEObjectType.JWT).build();
        // With the default of 12 hours, the offset is 1000L*60*60*12 = 43,200,000 ms after now.
        // The 1000L keeps the product in long arithmetic.
        JWTClaimsSet claimsSet = new JWTClaimsSet.Builder().subject(authResult.getName())
                .expirationTime(new Date(new Date().getTime() + 1000L * 60 * 60 * properties.getHours())).build();
        SignedJWT sjwt = new SignedJWT(jwsHeader, claimsSet);
        JWSSigner jwsSigner = null;
        try {
            // If decoding the key or signing fails, the client gets the same response as a
            // credential failure, and no token is written.
            jwsSigner = new RSASSASigner(RsaUtil.getPrivateKey(properties.getPrivateKey()));
            sjwt.sign(jwsSigner);
        } catch (Exception e) {
            unsuccessfulAuthentication(request, response, null);
            return;
        }
        String accessToken = sjwt.serialize();
        // The field is injected with required=false. When no bean exists, the token is wrapped in
        // ResponseData.ok and written as JSON.
        Optional<AuthenticationService> optionalAuthenticationService = Optional.ofNullable(authenticationService);
        if (optionalAuthenticationService.isPresent()) {
            authenticationService.successfulAuthentication(request, response, accessToken);
        } else {
            response.setContentType("application/json");
            response.getWriter().write(JSON.toJSONString(ResponseData.ok(accessToken)));
        }
    }

    /**
     * The failed exception is not used. When no service bean exists, the body carries errorCode
     * 401, and this method sets no HTTP status itself.
     */
    @Override
    protected void unsuccessfulAuthentication(HttpServletRequest request, HttpServletResponse response, AuthenticationException failed) throws IOException, ServletException {
        Optional<AuthenticationService> optionalAuthenticationService = Optional.ofNullable(authenticationService);
        if (optionalAuthenticationService.isPresent()) {
            authenticationService.unsuccessfulAuthentication(request, response);
        } else {
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(JSON.toJSONString(ResponseData.fail().errorCode("401").errorMsg("用户名或密码错误！")));
        }
    }
}
