package com.zalrebex.zangi.core.model.http;

/**
 * The service's answer to every API call: {"status":"SUCCESS" or "FAILED","body":T,"message":"..."}.
 */
public class ServiceResult<T> {
    private String status;
    private T body;
    private String message;

    /**
     * True when the service did what was asked, that is when the status is SUCCESS.
     */
    public boolean isOk() {
        return "SUCCESS".equals(status);
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public T getBody() {
        return body;
    }

    public void setBody(T body) {
        this.body = body;
    }

    /**
     * Why the request failed, e.g. "Not enough credit"; null on success.
     */
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
