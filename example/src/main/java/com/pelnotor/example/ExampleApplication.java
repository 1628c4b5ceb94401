/*
 * Boots a Spring web app with one in-memory user and two GET endpoints: one greets the
 * authenticated caller by principal name, and the other, under /public, answers a fixed string.
 */
package com.pelnotor.example;

import java.security.Principal;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@SpringBootApplication
@RestController
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * Registered as the UserDetailsService bean. The {noop} prefix stores the password unencoded,
     * so a delegating password encoder compares it as plain text.
     */
    @Bean
    public UserDetailsService users() {
        return new InMemoryUserDetailsManager(User.withUsername("alice").password("{noop}secret").roles("USER").build());
    }

    @GetMapping("/hello")
    public String hello(Principal principal) {
        return "hello " + principal.getName();
    }

    @GetMapping("/public/ping")
    public String ping() {
        return "pong";
    }
}
