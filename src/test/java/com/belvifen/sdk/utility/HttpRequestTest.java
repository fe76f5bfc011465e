/*
 * Checks what postJSON makes of answers it can't parse, using a MockWebServer with two queued
 * responses. The server answers in queue order, so the first post gets an empty body and the
 * second an HTML error page. The result's code, message, success flag and raw result are compared
 * for each.
 */
package com.belvifen.sdk.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.belvifen.sdk.KiyuSDK;
import com.belvifen.sdk.config.KiyuConfig;
import com.belvifen.sdk.entity.KiyuApiBaseData;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Statics;

/** What postJSON makes of a server answer it cannot read. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    @Before
    public void setUp() throws Exception {
        Statics.reset();
    }

    @Test
    public void emptyAnswerIsSys999_answerThatIsNotJsonIsSys998() throws Exception {
        MockWebServer web = new MockWebServer();
        web.enqueue(new MockResponse().setBody(""));
        web.enqueue(new MockResponse().setBody("<html>502 Bad Gateway</html>"));
        web.start();
        try {
            KiyuApiBaseData empty = post(web);
            // An empty body gives code SYS999 with success false.
            assertEquals("SYS999 伺服器發生問題", empty.code + " " + empty.message);
            assertFalse(empty.success);
            KiyuApiBaseData html = post(web);
            assertEquals("SYS998 伺服器發生問題", html.code + " " + html.message);
            // A body that isn't JSON gives SYS998 and keeps the raw text in result.
            assertEquals("<html>502 Bad Gateway</html>", html.result);
            assertFalse(html.success);
        } finally {
            // Shut down in finally so a failed assertion doesn't leave the server running.
            web.shutdown();
        }
    }

    private static KiyuApiBaseData post(MockWebServer web) throws Exception {
        // The request body is the SDK's base data with a data object holding a token, posted to
        // TOKEN_API's path on the mock server.
        JSONObject body = KiyuSDK.getInstance().getRequestBaseData();
        body.put("data", new JSONObject().put("token", "T1"));
        return HttpRequest.getInstance().postJSON(web.url(KiyuConfig.TOKEN_API).toString(), body);
    }
}
