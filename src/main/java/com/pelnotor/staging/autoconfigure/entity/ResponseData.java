/*
 * Builds a uniform response envelope. ok wraps a payload with success set, while fail starts an
 * empty one whose success stays false by default; its error code and message are then set through
 * chained calls that return the same instance.
 */
package com.pelnotor.staging.autoconfigure.entity;

public class ResponseData {
    private boolean success;

    private Object data;

    private String errorCode;

    private String errorMsg;

    public static ResponseData ok(Object data) {
        ResponseData responseData = new ResponseData();
        responseData.success = true;
        responseData.data = data;
        return responseData;
    }

    public static ResponseData fail() {
        return new ResponseData();
    }

    public ResponseData errorCode(String errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public ResponseData errorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
        return this;
    }

    public boolean isSuccess() {
        return success;
    }

    public Object getData() {
        return data;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
