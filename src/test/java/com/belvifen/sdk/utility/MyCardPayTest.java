/*
 * Buys through MyCard from the demo's pay list after the Facebook login done in setUp, and checks
 * the create-order and pay-order requests. A cancelled MyCard page returns to MainActivity and
 * sends no pay-order. A page result with returnCode 1 and payResult 3 under Config.PaySDK_Result
 * leads to a pay-order and a success toast naming the order.
 */
package com.belvifen.sdk.utility;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.belvifen.sdk.MainActivity;
import com.belvifen.sdk.config.KiyuConfig;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ApiServer;
import start.Device;
import testsupport.Calls;
import testsupport.Statics;
import testsupport.Wait;
import tw.com.mycard.paymentsdk.MyCardPayPage;
import tw.com.mycard.paymentsdk.baseLib.Config;

/** MyCard purchase from the demo (its platform listener answers initMyCard true). */
@RunWith(RobolectricTestRunner.class)
public class MyCardPayTest {
    private ApiServer server;
    private Device device;

    @Before
    public void setUp() throws Exception {
        Statics.reset();
        server = ApiServer.start(80);
        device = new Device();
        device.launch(MainActivity.class);
        device.tap("loginBtn");
        device.tap("kiyu_login_facebook_btn");
        device.tap("kiyu_agreement_check_btn");
        device.type("fb_account", "buyer");
        device.tap("fb_login");
        // Login is complete when MainActivity is back on top and its logout button is shown.
        Wait.until(device, "login", () -> device.top() instanceof MainActivity && device.find("logoutBtn").isShown());
    }

    @After
    public void tearDown() {
        server.stop();
    }


    @Test
    public void myCardPurchase_unpaidAnswerClosesThePage_paidAnswerPaysTheOrder() throws Exception {
        // Row 3 of the pay list creates an order for money 299 with the demo item's sku.
        device.row("payList", 3);
        Wait.until(device, "MyCard page", () -> device.top() instanceof MyCardPayPage);
        JSONObject create = Calls.last(server, KiyuConfig.CREATE_ORDER_API);
        assertEquals("299", create.getString("money"));
        assertEquals("com.belvifen.sdk.demo.item.299", create.getString("sku"));
        device.tap("mycard_cancel");
        assertEquals(MainActivity.class, device.top().getClass());
        // Cancelling the MyCard page sent no pay-order request.
        assertEquals(0, server.requests(KiyuConfig.PAY_ORDER_API).size());

        // Row 0 is the item whose pay-order below carries money 50.
        device.row("payList", 0);
        Wait.until(device, "MyCard page", () -> device.top() instanceof MyCardPayPage);
        // MyCard takes the payment (test only): its page answers a paid trade.
        Activity page = device.top();
        page.setResult(Activity.RESULT_OK, new Intent().putExtra(Config.PaySDK_Result,
                "{\"returnCode\":\"1\",\"payResult\":\"3\"}"));
        page.finish();
        // String.valueOf turns a missing toast into "null", so the check is false instead of
        // throwing.
        Wait.until(device, "pay success", () -> String.valueOf(device.toast()).startsWith("付款成功"));
        JSONObject pay = Calls.last(server, KiyuConfig.PAY_ORDER_API);
        assertEquals("50", pay.getString("money"));
        // The toast shows the order number that the pay-order request sent.
        assertEquals("付款成功 訂單號碼:" + pay.getString("order"), device.toast());
        assertEquals(MainActivity.class, device.top().getClass());
    }
}
