/*
 * Checks that ErrorConverter.convert keeps an API error's own status code and message in the
 * ErrorInfo it returns, and turns a connection failure into an ErrorInfo with CODE_NETWORK and the
 * exception's message.
 */
package com.evlelor.fly.core.common;

import static org.junit.Assert.assertEquals;

import com.evlelor.fly.core.common.error.ErrorConverter;

import java.net.ConnectException;

import org.junit.Test;

public class ErrorConverterTest {

    @Test
    public void apiErrorKeepsItsCodeAndMessage() {
        ErrorConverter.ErrorInfo info = ErrorConverter.convert(new ApiErrors.ApiError("token expired", 401, "{}"));
        assertEquals(401, info.code);
        assertEquals("token expired", info.message);
    }

    @Test
    public void networkFailureBecomesANetworkErrorInfo() {
        ErrorConverter.ErrorInfo info = ErrorConverter.convert(new ConnectException("refused"));
        assertEquals(ErrorConverter.CODE_NETWORK, info.code);
        assertEquals("refused", info.message);
    }
}
