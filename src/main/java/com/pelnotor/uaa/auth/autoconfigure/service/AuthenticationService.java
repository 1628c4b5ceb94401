/*
 * A hook an application may supply to write the login responses itself. When such a bean exists,
 * the login filter calls it instead of writing its own JSON bodies.
 */
package com.pelnotor.uaa.auth.autoconfigure.service;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface AuthenticationService {

    void successfulAuthentication(HttpServletRequest request,
                                  HttpServletResponse response,
                                  String accessToken);

    void unsuccessfulAuthentication(HttpServletRequest request,
                                    HttpServletResponse response);
}
