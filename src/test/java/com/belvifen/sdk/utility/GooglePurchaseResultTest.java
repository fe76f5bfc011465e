/*
 * For each response code Google Play can refuse a purchase with, checks that a Lua pay request
 * ends with that code's toast and a return to AppActivity. RefusingPlay answers every getBuyIntent
 * with a bundle holding only the code under test, so no purchase page opens. The test logs in
 * once, then loops over a table. Before each command 2 it sets the code, waits for both the game
 * on top and a new create-order request, and compares the toast.
 */
package com.belvifen.sdk.utility;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.android.vending.billing.BillingStandIn;
import com.belvifen.sdk.config.KiyuConfig;
import com.belvifen.sdk.config.KiyuMessageCode;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ApiServer;
import start.Device;
import testsupport.Statics;
import testsupport.Wait;

/** How a Google Play purchase that Google Play refuses ends, for each of its response codes (game, Lua pay). */
@RunWith(RobolectricTestRunner.class)
public class GooglePurchaseResultTest {
    private ApiServer server;

    /** Google Play that refuses to open its purchase page with the code under test. */
    static class RefusingPlay extends BillingStandIn {
        /**
         * Written by the test thread before each request and read whenever getBuyIntent runs;
         * volatile makes the new value visible to that call.
         */
        volatile int code;

        @Override
        public Bundle getBuyIntent(int version, String app, String sku, String type, String payload) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", code);
            return answer;
        }
    }

    @Before
    public void setUp() throws Exception {
        Statics.reset();
        Cocos2dxLuaJavaBridge.received.clear();
        server = ApiServer.start(80);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void refusedPurchaseToastsTheCodesMessageAndClosesThePage() throws Exception {
        RefusingPlay play = new RefusingPlay();
        final Device device = new Device(play);
        device.launch(AppActivity.class);
        AppActivity.doSdkReq("{\"cmd\":1}");
        device.settle();
        device.tap("kiyu_login_facebook_btn");
        device.tap("kiyu_agreement_check_btn");
        device.type("fb_account", "gamer");
        device.tap("fb_login");
        Wait.until(device, "login", () -> Cocos2dxLuaJavaBridge.received.toString().contains("errno\\\":1"));

        // Each row pairs a response code with the toast it must give; codes 4 and 8 share the same
        // message.
        Object[][] table = {{3, KiyuMessageCode.GOOGLE_INIT_ERROR_MSG}, {4, KiyuMessageCode.GOOGLE_BUY_NOT_EXIST_MSG},
                {5, KiyuMessageCode.GOOGLE_ITEM_ERROR_MSG}, {6, KiyuMessageCode.GOOGLE_PAY_ERROR_MSG},
                {7, KiyuMessageCode.GOOGLE_PAY_ARLEADY_MSG}, {8, KiyuMessageCode.GOOGLE_BUY_NOT_EXIST_MSG}};
        for (Object[] row : table) {
            play.code = (Integer) row[0];
            // Counting create-order requests first makes the wait below need this row's order, so
            // a toast left from the previous row can't pass.
            final int creates = server.requests(KiyuConfig.CREATE_ORDER_API).size();
            // The game order id is G followed by the code, so each row sends a distinct request.
            AppActivity.doSdkReq("{\"cmd\":2,\"data\":{\"amount\":\"150\",\"itemId\":\"gem.150\","
                    + "\"serverId\":\"S1\",\"roleId\":\"R1\",\"orderId\":\"G" + row[0] + "\"}}");
            Wait.until(device, "page closed on " + row[0], () -> device.top() instanceof AppActivity
                    && server.requests(KiyuConfig.CREATE_ORDER_API).size() > creates);
            assertEquals("code " + row[0], row[1], device.toast());
        }
        // No refused purchase ever reached pay-order.
        assertEquals(0, server.requests(KiyuConfig.PAY_ORDER_API).size());
    }
}
