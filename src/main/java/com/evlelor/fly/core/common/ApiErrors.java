/*
 * Error types for the API layer: ApiError carries a message, a numeric code and a tip through
 * ErrorBase, and reportReupload checks its code. NetworkIOException is an IOException with no
 * added state.
 */
package com.evlelor.fly.core.common;

import com.evlelor.fly.core.common.error.ErrorConverter;

import java.io.IOException;

public class ApiErrors extends ErrorConverter {

    public static class ApiError extends ErrorBase {
        public ApiError(String msg, int code, String tip) {
            super(msg, code, tip);
        }
    }

    public static class NetworkIOException extends IOException {
        private static final long serialVersionUID = -6048488917659537029L;
    }

}
