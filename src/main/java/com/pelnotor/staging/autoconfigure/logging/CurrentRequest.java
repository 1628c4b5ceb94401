/*
 * Reads the whole body of the request bound to the current thread as UTF-8 text.
 */
package com.pelnotor.staging.autoconfigure.logging;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.springframework.util.StreamUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class CurrentRequest {

    /**
     * 获取当前请求的请求体
     * @return 请求体（UTF-8）
     * @throws IOException
     */
    public static String getBody() throws IOException {
        // currentRequestAttributes throws IllegalStateException when no request is bound to the
        // thread, so this works only while a request is being handled.
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        return StreamUtils.copyToString(attributes.getRequest().getInputStream(), StandardCharsets.UTF_8);
    }
}
