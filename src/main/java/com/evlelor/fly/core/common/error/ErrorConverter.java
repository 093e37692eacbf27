package com.evlelor.fly.core.common.error;

import androidx.annotation.NonNull;

import java.io.IOException;

import retrofit2.HttpException;

/**
 * Turns any failure of a request into an ErrorInfo with a code and a message. The converter in
 * use can be replaced with setInstance.
 */
public class ErrorConverter {

    public static final int CODE_NETWORK = -1;
    public static final int CODE_UNKNOWN = -2;

    private static ErrorConverter instance = new ErrorConverter();

    public static void setInstance(ErrorConverter converter) {
        instance = converter;
    }

    public static ErrorInfo convert(Throwable throwable) {
        return instance.toErrorInfo(throwable);
    }

    /**
     * An error of the API keeps its code and message, an HTTP error its status; a failure to
     * reach the server becomes CODE_NETWORK, anything else CODE_UNKNOWN.
     */
    protected ErrorInfo toErrorInfo(Throwable throwable) {
        if (throwable instanceof ErrorInfo) {
            return (ErrorInfo) throwable;
        }
        if (throwable instanceof ErrorBase) {
            return new ErrorInfo(((ErrorBase) throwable).code, throwable.getMessage());
        }
        if (throwable instanceof HttpException) {
            return new ErrorInfo(((HttpException) throwable).code(), throwable.getMessage());
        }
        if (throwable instanceof IOException) {
            return new ErrorInfo(CODE_NETWORK, String.valueOf(throwable.getMessage()));
        }
        return new ErrorInfo(CODE_UNKNOWN, String.valueOf(throwable));
    }

    public static class ErrorInfo extends Throwable {
        public int code;
        public String message;

        public ErrorInfo(int code, String message) {
            super(message);
            this.code = code;
            this.message = message;
        }

        @NonNull
        @Override
        public String toString() {
            return "ErrorInfo{code=" + code + ", message='" + message + "'}";
        }
    }

    /**
     * An error the server answered with: its message, code and a tip (the raw reply).
     */
    public static class ErrorBase extends RuntimeException {
        public int code;
        public String tip;

        public ErrorBase(String msg, int code, String tip) {
            super(msg);
            this.code = code;
            this.tip = tip;
        }
    }
}
