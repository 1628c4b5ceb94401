/*
 * Secures every HTTP request except the configured exclusion patterns and turns off CORS, CSRF,
 * form login and HTTP Basic. It adds a login filter that issues signed tokens and a filter that
 * verifies tokens. The nested class binds both property classes, publishes the
 * AuthenticationManager as a bean, and passes that manager to both filters.
 */
package com.pelnotor.uaa.auth.autoconfigure;

import com.pelnotor.uaa.auth.autoconfigure.filter.JWTAuthenticationFilter;
import com.pelnotor.uaa.auth.autoconfigure.properties.AuthTokenProperties;
import com.pelnotor.uaa.verify.autoconfigure.filter.TokenAuthenticationFilter;
import com.pelnotor.uaa.verify.autoconfigure.properties.VerifyTokenProperties;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.util.CollectionUtils;

@Configuration
public class UaaAuthConfiguration {

    @EnableConfigurationProperties({
            AuthTokenProperties.class,
            VerifyTokenProperties.class
    })
    @Configuration
    @Order(99)
    public static class AuthSecurityConfiguration extends WebSecurityConfigurerAdapter {

        @Autowired
        private AuthTokenProperties authTokenProperties;

        @Autowired
        private VerifyTokenProperties verifyTokenProperties;

        // This exposes the manager so the filter bean methods can inject it, and
        // @ConditionalOnMissingBean lets a manager the application already defines take its place.
        @Override
        @Bean
        @ConditionalOnMissingBean
        public AuthenticationManager authenticationManagerBean() throws Exception {
            return super.authenticationManagerBean();
        }

        // The filter is built with new but returned from a @Bean method, so the container still
        // fills its @Autowired fields.
        @Bean
        public JWTAuthenticationFilter jwtAuthenticationFilter(@Autowired AuthenticationManager authenticationManagerBean) {
            JWTAuthenticationFilter jwtAuthenticationFilter = new JWTAuthenticationFilter();
            jwtAuthenticationFilter.setAuthenticationManager(authenticationManagerBean);
            return jwtAuthenticationFilter;
        }

        @Bean
        public TokenAuthenticationFilter tokenAuthenticationFilter(@Autowired AuthenticationManager authenticationManagerBean) throws Exception {
            return new TokenAuthenticationFilter(authenticationManagerBean);
        }

        @Override
        protected void configure(HttpSecurity http) throws Exception {
            // A null or empty pattern list is replaced with an empty list, so the toArray call
            // below cannot throw. Zero patterns means no path is permitted without authentication.
            if (CollectionUtils.isEmpty(verifyTokenProperties.getExcludePatterns())) {
                verifyTokenProperties.setExcludePatterns(Collections.emptyList());
            }
            // The login filter goes before UsernamePasswordAuthenticationFilter and the token
            // verifier before BasicAuthenticationFilter. Both filters receive the manager from
            // authenticationManagerBean().
            http
                    .cors().disable()
                    .csrf().disable()
                    .authorizeRequests()
                    .antMatchers(verifyTokenProperties.getExcludePatterns().toArray(new String[0])).permitAll()
                    .anyRequest().authenticated()
                    .and()
                    .formLogin().disable()
                    .httpBasic().disable()
                    .addFilterBefore(jwtAuthenticationFilter(authenticationManagerBean()), UsernamePasswordAuthenticationFilter.class)
                    .addFilterBefore(tokenAuthenticationFilter(authenticationManagerBean()), BasicAuthenticationFilter.class);
        }
    }

}
