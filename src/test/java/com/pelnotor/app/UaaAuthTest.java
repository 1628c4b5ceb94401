/*
 * Starts the app on a random port with a fresh RSA key pair, drives its login and protected
 * endpoints over HTTP, and checks both the issued tokens and the refusals. One shared instance,
 * started before all tests, serves most checks. Tests that need other settings start their own app
 * through start, which adds extra properties after the port and key settings. Helpers sign tokens
 * with any key, post login bodies and parse the JSON answer, and send GET requests with an
 * optional bearer token.
 */
package com.pelnotor.app;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.pelnotor.uaa.auth.autoconfigure.service.AuthenticationService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/** Runs the library in a Spring Boot web app, outside its packages, so that only spring.factories brings it in. */
class UaaAuthTest {

    /**
     * Generated once per run. The private half signs login tokens in the app and forged tokens
     * here; the public half verifies them.
     */
    private static KeyPair KEYS;
    private static TestRestTemplate APP;
    /**
     * Login body for the in-memory user with the correct password.
     */
    private static final String ALICE = "{\"username\":\"alice\",\"password\":\"secret\"}";
    /**
     * Expiry one minute after class load, for forged tokens that must fail on something other than
     * expiry.
     */
    private static final Date LATER = new Date(System.currentTimeMillis() + 60_000);

    /** The app's own part: its users and endpoints, and its login responses when asked. */
    @SpringBootApplication
    @RestController
    static class App {
        @Bean
        UserDetailsService users() {
            return new InMemoryUserDetailsManager(User.withUsername("alice").password("{noop}secret").roles("USER").build());
        }

        /**
         * Present only when the custom-responses property is set, so the shared app keeps the JSON
         * login answers the other tests expect.
         */
        @Bean
        @ConditionalOnProperty("custom-responses")
        AuthenticationService customResponses() {
            return new AuthenticationService() {
                // Hands the issued token back in an X-Token header, which
                // appServiceWritesLoginResponses reads.
                public void successfulAuthentication(HttpServletRequest request, HttpServletResponse response, String accessToken) {
                    response.setHeader("X-Token", accessToken);
                }

                public void unsuccessfulAuthentication(HttpServletRequest request, HttpServletResponse response) {
                    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                }
            };
        }

        @GetMapping("/hello")
        String hello(Principal principal) {
            return "hello " + principal.getName();
        }

        @GetMapping("/public/ping")
        String ping() {
            return "pong";
        }
    }

    @BeforeAll
    static void startApp() throws Exception {
        KEYS = newKeyPair();
        APP = start("uaa.auth.token.hours=2", "uaa.verify.token.exclude-patterns=/public/**");
    }

    private static TestRestTemplate start(String... properties) {
        // server.port=0 picks a free port. The caller's properties come after the key settings,
        // which unreadablePrivateKeyRefusesLogin relies on to replace the private key.
        ServletWebServerApplicationContext context = (ServletWebServerApplicationContext) new SpringApplicationBuilder(App.class)
                .properties("server.port=0",
                        "uaa.auth.token.private-key=" + Base64.getEncoder().encodeToString(KEYS.getPrivate().getEncoded()),
                        "uaa.verify.token.public-key=" + Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded()))
                .properties(properties).run();
        // The root URI uses the port the server actually bound, so the helpers can pass relative
        // paths.
        return new TestRestTemplate(new RestTemplateBuilder().rootUri("http://localhost:" + context.getWebServer().getPort()));
    }

    private static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * Produces a compact RS256 JWT that carries only a subject and an expiry, in the same
     * header.payload.signature form the app issues.
     */
    private static String sign(PrivateKey key, String subject, Date expirationTime) throws Exception {
        SignedJWT sjwt = new SignedJWT(new JWSHeader(JWSAlgorithm.RS256),
                new JWTClaimsSet.Builder().subject(subject).expirationTime(expirationTime).build());
        sjwt.sign(new RSASSASigner(key));
        return sjwt.serialize();
    }

    private static JSONObject login(TestRestTemplate app, String body) {
        // Posts the raw JSON string and parses the answer envelope. A refusal still arrives as a
        // parsable body with success false.
        return JSON.parseObject(app.postForObject("/res/user/token", body, String.class));
    }

    private static ResponseEntity<String> get(TestRestTemplate app, String path, String token) {
        HttpHeaders headers = new HttpHeaders();
        // A null token sends no Authorization header at all, which is one of the refused cases.
        if (token != null) {
            headers.setBearerAuth(token);
        }
        return app.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), String.class);
    }

    @Test
    void loginAnswersSignedTokenForTheUser() throws Exception {
        // The padded username checks that login trims it: the subject must come back without the
        // spaces.
        JSONObject answer = login(APP, "{\"username\":\" alice \",\"password\":\"secret\"}");
        assertThat(answer.getBoolean("success")).isTrue();
        SignedJWT jwt = SignedJWT.parse(answer.getString("data"));
        assertThat(jwt.getHeader().getAlgorithm()).isEqualTo(JWSAlgorithm.RS256);
        assertThat(jwt.verify(new RSASSAVerifier((RSAPublicKey) KEYS.getPublic()))).isTrue();
        assertThat(jwt.getJWTClaimsSet().getSubject()).isEqualTo("alice");
        // Two hours is 2 * 3600_000 = 7,200,000 ms after now, with a minute's slack for the time
        // between issue and check.
        assertThat(jwt.getJWTClaimsSet().getExpirationTime().getTime())
                .isCloseTo(System.currentTimeMillis() + 2 * 3600_000L, within(60_000L));
    }

    @Test
    void refusedLoginAnswers401() {
        // A wrong password and a missing password field must both give the same 401 envelope.
        for (String body : new String[]{"{\"username\":\"alice\",\"password\":\"wrong\"}", "{\"username\":\"alice\"}"}) {
            JSONObject answer = login(APP, body);
            assertThat(answer.getBoolean("success")).isFalse();
            assertThat(answer.getString("errorCode")).isEqualTo("401");
            assertThat(answer.getString("errorMsg")).isEqualTo("用户名或密码错误！");
        }
    }

    @Test
    void protectedPathNeedsAValidToken() throws Exception {
        String token = login(APP, ALICE).getString("data");
        assertThat(get(APP, "/hello", token).getBody()).isEqualTo("hello alice");

        // Keeps the real header and signature but swaps in the payload of a token signed for
        // another subject, so the signature no longer matches the signed bytes.
        String[] parts = token.split("\\.");
        String tampered = parts[0] + "." + sign(KEYS.getPrivate(), "bob", LATER).split("\\.")[1] + "." + parts[2];
        // Signed by a fresh key pair that the app does not know.
        String otherKey = sign(newKeyPair().getPrivate(), "alice", LATER);
        // Expired one second ago, but with a valid signature.
        String expired = sign(KEYS.getPrivate(), "alice", new Date(System.currentTimeMillis() - 1000));
        for (String refused : new String[]{null, "not-a-token", tampered, otherKey, expired}) {
            // Each refused token leaves the request unauthenticated, and the protected path
            // answers 403 rather than 401.
            assertThat(get(APP, "/hello", refused).getStatusCodeValue()).isEqualTo(403);
        }
    }

    @Test
    void excludedPathNeedsNoTokenUnlessNoPatternsAreSet() {
        assertThat(get(APP, "/public/ping", null).getBody()).isEqualTo("pong");
        // A second app started with no exclude patterns protects /public/ping as well.
        assertThat(get(start(), "/public/ping", null).getStatusCodeValue()).isEqualTo(403);
    }

    @Test
    void unreadablePrivateKeyRefusesLogin() {
        // When the private key cannot be read, login yields the 401 error envelope.
        assertThat(login(start("uaa.auth.token.private-key=not-a-key"), ALICE).getString("errorCode")).isEqualTo("401");
    }

    @Test
    void appServiceWritesLoginResponses() throws Exception {
        // The app's own AuthenticationService writes the login answers: on success the token goes
        // in X-Token.
        TestRestTemplate app = start("custom-responses=true");
        ResponseEntity<String> success = app.postForEntity("/res/user/token", ALICE, String.class);
        assertThat(SignedJWT.parse(success.getHeaders().getFirst("X-Token")).getJWTClaimsSet().getSubject()).isEqualTo("alice");
        // An empty JSON body carries no credentials, so login fails and the custom handler sets
        // status 401.
        assertThat(app.postForEntity("/res/user/token", "{}", String.class).getStatusCodeValue()).isEqualTo(401);
    }
}
