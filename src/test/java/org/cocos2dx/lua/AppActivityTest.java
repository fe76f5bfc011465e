/*
 * Sends Lua requests through AppActivity.doSdkReq and reads the answers recorded in
 * Cocos2dxLuaJavaBridge.received. answers() summarizes only what arrived since its last call,
 * using the seen cursor, so each assertion covers one stretch of requests. One test covers a guest
 * login, commands 5 and 101 and then logout. Another shows the FAQ button, checks its frame scaled
 * to the screen, and hides it. The last covers opening a URL, a login closed unfinished, and the
 * quit confirmation.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.belvifen.sdk.KiyuSDK;
import com.belvifen.sdk.activity.KiyuMainPage;
import com.extra.utils.MD5Util;
import com.helpshift.support.FaqActivity;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.ApiServer;
import start.Device;
import testsupport.Statics;

/** The Lua side's requests through AppActivity and PfHandlerImp, and the FAQ button's place. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    private ApiServer server;
    private Device device;

    @Before
    public void setUp() throws Exception {
        Statics.reset();
        Cocos2dxLuaJavaBridge.received.clear();
        server = ApiServer.start(80);
        device = new Device();
        device.launch(AppActivity.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void lua(String request) {
        AppActivity.doSdkReq(request);
        device.settle();
    }

    /** The answers the Lua side got since the last call, as {cmd, errno (or -1)} pairs. */
    private int seen;

    private String answers() throws Exception {
        StringBuilder out = new StringBuilder();
        // For example, an answer {"cmd":8,"data":"{\"errno\":21}"} adds "8:21 ", and one without
        // data adds just its cmd; the trailing space is trimmed at the end.
        for (; seen < Cocos2dxLuaJavaBridge.received.size(); seen++) {
            JSONObject answer = new JSONObject(Cocos2dxLuaJavaBridge.received.get(seen));
            out.append(answer.getInt("cmd"));
            if (answer.has("data")) {
                // data holds a JSON string, so it is parsed a second time to read errno.
                out.append(':').append(new JSONObject(answer.getString("data")).getInt("errno"));
            }
            out.append(' ');
        }
        return out.toString().trim();
    }

    private JSONObject lastData() throws Exception {
        // Reads the newest answer; it throws if nothing has been received yet.
        String last = Cocos2dxLuaJavaBridge.received.get(Cocos2dxLuaJavaBridge.received.size() - 1);
        return new JSONObject(new JSONObject(last).getString("data"));
    }

    @Test
    public void loginExtendDataFeedbackLogout() throws Exception {
        lua("{\"cmd\":1}");
        assertEquals("1", answers());
        assertEquals(KiyuMainPage.class, device.top().getClass());
        device.tap("kiyu_login_ghost_btn");
        device.tap("kiyu_agreement_check_btn");
        device.tap("kiyu_ghost_skip");
        // Four seconds let the guest path finish and close the SDK pages before the game is
        // expected on top.
        device.waitSeconds(4);
        assertEquals(AppActivity.class, device.top().getClass());
        assertEquals("1:1", answers());
        JSONObject login = lastData();
        String uid = login.getString("uid");
        // The token given to Lua is the MD5 of the stored user token wrapped in ampersands, not
        // the raw token.
        assertEquals(MD5Util.getMD5String("&" + KiyuSDK.getInstance().getUser().token + "&"), login.getString("token"));
        assertEquals("kiyu-gp", login.getString("platform_pay"));

        lua("{\"cmd\":5,\"data\":{\"type\":\"createRole\"}}");
        lua("{\"cmd\":101,\"data\":{\"vipLevel\":3,\"totalCost\":\"990\",\"roleName\":\"關羽\",\"serverId\":\"s1\"}}");
        assertEquals("5 101", answers());
        assertEquals(FaqActivity.class, device.top().getClass());
        // The FAQ page's metadata includes the uid from the login answer.
        assertTrue(((android.widget.TextView) device.find("faq_metadata")).getText().toString().contains(uid));
        device.back();

        lua("{\"cmd\":8}");
        // Only the first logout answers; the repeat, the request without cmd and the non-JSON text
        // add nothing, so just "8:21" appears.
        lua("{\"cmd\":8}"); // no longer logged in: no answer
        lua("{\"data\":{}}"); // malformed requests reach nothing
        lua("not json");
        assertEquals("8:21", answers());
    }

    /** 1818x1023 is 1.5 times the game's 1212x682 design: the button's frame is scaled by 1.5. */
    @Test
    @Config(qualifiers = "w1818dp-h1023dp")
    public void faqButtonShowsAtTheScaledFrame_tapOpensFaqs_hides() throws Exception {
        // A frame of x 101, y 40, 80 by 60 scales to 151.5, 60, 271.5 and 150, which the layout
        // truncates to the asserted 151 and 271.
        lua("{\"cmd\":103,\"data\":{\"status\":true,\"frame\":{\"x\":101,\"y\":40,\"width\":80,\"height\":60}}}");
        device.waitSeconds(0.1);
        View button = device.find("faqsButton");
        assertEquals("151 60 271 150", button.getLeft() + " " + button.getTop() + " " + button.getRight() + " " + button.getBottom());
        device.tap("faqsButton");
        assertEquals(FaqActivity.class, device.top().getClass());
        device.back();

        lua("{\"cmd\":103,\"data\":{\"status\":false}}");
        // Status false removes the button from its parent.
        assertNull(button.getParent());
        // Each command 103 is answered once.
        assertEquals("103 103", answers());
    }

    @Test
    public void openUrlForANewApk_loginClosed_quit() throws Exception {
        lua("{\"cmd\":102,\"data\":{\"url\":\"http://web.gamesdk.example/new.apk\",\"downloadApk\":true}}");
        // outside() lists URLs opened outside the app; the first is the APK link from command 102.
        assertTrue(device.outside().get(0).startsWith("http://web.gamesdk.example/"));
        // back from a login page closed unfinished: the login is reported cancelled, the new APK asked for
        lua("{\"cmd\":1}");
        device.tap("kiyu_login_close");
        // The answers are 102, command 1 answered at once, and then the login ending with errno 2
        // after the page was closed.
        assertEquals("102 1 1:2", answers());
        // Accepting the dialog opens a second outside URL.
        device.button(true);
        assertEquals(2, device.outside().size());

        lua("{\"cmd\":3}");
        // The negative button keeps the game running; the positive one after the next quit leaves
        // no activity on top.
        device.button(false);
        assertEquals(AppActivity.class, device.top().getClass());
        lua("{\"cmd\":3}");
        device.button(true);
        assertNull(device.top());
    }
}
