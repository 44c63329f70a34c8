/*
 * Carries a request failure's message and cause to SimpleCallBack.onError.
 */
package com.melneza.retrofithttp.exception;

public class ApiException extends Exception {
    public ApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
