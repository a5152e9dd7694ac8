/*
 * Calls ApiClient.request directly against ApiServer and records whichever callback fires. The
 * checks are that an error JSON answer reaches onResponse with its code, while a refused
 * connection reaches onFailure.
 */
package com.pelmevex.app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelmevex.app.AppTestBase;
import com.pelmevex.app.R;

import org.junit.Test;

import java.net.ConnectException;

public class ApiClientTest extends AppTestBase {
    private ApiResponse response;
    private Throwable failure;

    private void request(String json) {
        // ApiClient's address is static, and no activity is launched here, so it is set from the
        // api_address resource before every request.
        ApiClient.setAddress(app.getString(R.string.api_address));
        ApiClient.request("app.number.get_limit", json, null, new ApiCallback() {
            @Override
            public void onResponse(ApiResponse answer) {
                response = answer;
            }

            @Override
            public void onFailure(Throwable throwable) {
                failure = throwable;
            }
        });
        // waitFor idles the main looper until either field is set, and fails after 15 s if neither
        // callback fires.
        waitFor(() -> response != null || failure != null);
    }

    @Test
    public void anErrorAnswerGivesItsCode() {
        request("{\"user_id\": 99, \"access_token\": \"wrong\"}");
        assertTrue(response.isError());
        assertEquals("unauthorized", response.getErrorCode());
    }

    @Test
    public void aRefusedConnectionFails() {
        server.stop();
        request("{}");
        assertTrue(failure instanceof ConnectException);
    }
}
