/*
 * Tests Google Play purchases that the game's Lua side asks for. setUp launches AppActivity with
 * PaidPlay as the billing service, sends Lua command 1 and signs in with Facebook, then waits for
 * the login answer in Cocos2dxLuaJavaBridge.received. buy() sends command 2, and the tests follow
 * the order through the key, create-order and pay-order endpoints and the answers the Lua bridge
 * records. PaidPlay shares state with the tests: it records the developer payload the SDK gives
 * getBuyIntent, can be made to fail getPurchases, and pay() plays a purchase page answering with a
 * completed payment.
 */
package com.belvifen.sdk.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.BillingPurchasePage;
import com.android.vending.billing.BillingStandIn;
import com.belvifen.sdk.config.KiyuConfig;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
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

/** Google Play purchase, asked for by the game's Lua side (PfHandlerImp pays through Google Play). */
@RunWith(RobolectricTestRunner.class)
public class GooglePayTest {
    /**
     * The package name written into each purchase JSON and used by owned() when listing purchases.
     */
    private static final String APP = "com.belvifen.ptpt.gp";
    private ApiServer server;
    private Device device;
    /**
     * One PaidPlay per test instance, handed to every Device that startGame makes, so the payload
     * and owned purchases survive the restart in the second test.
     */
    private final PaidPlay play = new PaidPlay();

    /** Google Play that can take a payment: code among the tests alone. */
    static class PaidPlay extends BillingStandIn {
        /**
         * The developer payload from the latest getBuyIntent; pay() copies it into the purchase
         * data, and the tests check its format and take the order id from it.
         */
        String payload;
        /**
         * When set, getPurchases answers with a bundle holding only RESPONSE_CODE 6 instead of the
         * owned list.
         */
        boolean queryFails;

        @Override
        public Bundle getPurchases(int version, String app, String type, String token) {
            Bundle error = new Bundle();
            error.putInt("RESPONSE_CODE", 6);
            // The error bundle is built on every call but is returned only when queryFails is set;
            // otherwise the base class answers.
            return queryFails ? error : super.getPurchases(version, app, type, token);
        }

        @Override
        public Bundle getBuyIntent(int version, String app, String sku, String type, String payload) {
            // Recorded before delegating so the tests can read the payload the SDK chose.
            this.payload = payload;
            return super.getBuyIntent(version, app, sku, type, payload);
        }

        /** Its purchase page takes the payment: Google Play owns the purchase and the page answers it. */
        String pay(Activity page, String sku) throws Exception {
            // One string is used both as the owned record and as the page's result, so tests can
            // compare it byte for byte with what the SDK forwards to pay-order.
            String data = new JSONObject().put("orderId", "GPA.1").put("packageName", APP).put("productId", sku)
                    .put("purchaseState", 0).put("developerPayload", payload).put("purchaseToken", "pt-" + sku).toString();
            // Added before the page answers, so the item counts as owned until the SDK consumes
            // it; owned() counts these entries.
            addOwnedPurchase(data, "sig-" + sku);
            // RESULT_OK with RESPONSE_CODE 0 plus the data and signature extras; finishing the
            // page hands this result back to the activity that opened it.
            page.setResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                    .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "sig-" + sku));
            page.finish();
            return data;
        }

        int owned() {
            // Goes through the overridden getPurchases, so it gives the real count only while
            // queryFails is false.
            return getPurchases(3, APP, "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").size();
        }
    }

    @Before
    public void setUp() throws Exception {
        // The received list is static, so it is cleared to keep earlier tests' answers out of
        // lastLua.
        Cocos2dxLuaJavaBridge.received.clear();
        server = ApiServer.start(80);
        startGame();
        device.tap("kiyu_login_facebook_btn");
        device.tap("kiyu_agreement_check_btn");
        device.type("fb_account", "gamer");
        device.tap("fb_login");
        // The escaped quote matches errno inside the data field, which is itself a JSON string
        // within the outer answer; the test treats errno 1 as a finished login.
        Wait.until(device, "login", () -> lastLua().contains("errno\\\":1"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The game starts (again): its main activity, then the Lua side asks for login. */
    private void startGame() throws Exception {
        // Runs on every start, including the restart in the second test, so each new Device begins
        // from reset static state.
        Statics.reset();
        device = new Device(play);
        device.launch(AppActivity.class);
        lua("{\"cmd\":1}");
    }

    private void lua(String request) {
        // doSdkReq is the static entry the Lua side calls; settle lets the device process what the
        // request queued before the test goes on.
        AppActivity.doSdkReq(request);
        device.settle();
    }

    private void buy(String sku, String money) {
        // For example, buy("gem.150", "150") sends
        // {"cmd":2,"data":{"amount":"150","itemId":"gem.150","serverId":"S1","roleId":"R1","orderId":"G1"}};
        // the game order id is always G1.
        lua("{\"cmd\":2,\"data\":{\"amount\":\"" + money + "\",\"itemId\":\"" + sku
                + "\",\"serverId\":\"S1\",\"roleId\":\"R1\",\"orderId\":\"G1\"}}");
    }


    private String lastLua() {
        List<String> got = Cocos2dxLuaJavaBridge.received;
        // Returns an empty string before any answer, so contains checks inside Wait.until are
        // false rather than throwing.
        return got.isEmpty() ? "" : got.get(got.size() - 1);
    }

    @Test
    public void payFromLua_unpaidAnswerCancels_failedOrderCreationFails() throws Exception {
        buy("gem.150", "150");
        Wait.until(device, "purchase page", () -> device.top() instanceof BillingPurchasePage);
        // Exactly one key request was made before the purchase page opened.
        assertEquals(1, server.requests(KiyuConfig.GOOGLE_KEY_API).size());
        JSONObject create = Calls.last(server, KiyuConfig.CREATE_ORDER_API);
        assertEquals("gem.150", create.getString("sku"));
        // The payload is pipe-separated: the create-order token, digits, GU and digits, KY and
        // digits, then amount 150, server S1 and role R1; on a mismatch the payload itself is the
        // failure message.
        assertTrue(play.payload, play.payload.matches(create.getString("token") + "\\|\\d+\\|GU\\d+\\|KY\\d+\\|150\\|S1\\|R1"));

        device.tap("billing_cancel");
        // Cancelling on the purchase page gives the cancel toast and returns to the game.
        assertEquals("您取消支付", device.toast());
        assertEquals(AppActivity.class, device.top().getClass());

        int sent = Cocos2dxLuaJavaBridge.received.size();
        // The server refuses an order for amount 0, and the test waits for errno 13, the answer it
        // labels pay failure.
        buy("gem.0", "0"); // the server refuses the order
        Wait.until(device, "pay failure", () -> lastLua().contains("errno\\\":13"));
        assertEquals("金額錯誤", device.toast());
        assertEquals(AppActivity.class, device.top().getClass());

        int before = Cocos2dxLuaJavaBridge.received.size();
        play.queryFails = true; // Google Play can't list the owned items
        buy("gem.150", "150");
        // Waits until at least two new answers have arrived after this buy, then requires the last
        // of them to carry errno 13.
        Wait.until(device, "pay failure", () -> Cocos2dxLuaJavaBridge.received.size() > before + 1);
        assertTrue(lastLua(), lastLua().contains("errno\\\":13"));
        assertEquals(AppActivity.class, device.top().getClass());
    }

    @Test
    public void paidPurchaseIsReportedAndConsumed_leftUnconsumedItIsSentAgainAtNextStart() throws Exception {
        buy("gem.150", "150");
        Wait.until(device, "purchase page", () -> device.top() instanceof BillingPurchasePage);
        String data = play.pay(device.top(), "gem.150");
        Wait.until(device, "pay success", () -> lastLua().contains("errno\\\":11"));
        // Index 3 of the split payload is the KY field from the pattern above; pay-order and the
        // Lua answer must both use it as the order id.
        String order = play.payload.split("\\|")[3];
        JSONObject pay = Calls.last(server, KiyuConfig.PAY_ORDER_API);
        assertEquals(order, pay.getString("order"));
        // pay-order carries the exact purchase data and signature that pay() produced.
        assertEquals(data, pay.getString("subParam_billing_data"));
        assertEquals("sig-gem.150", pay.getString("subParam_billing_signature"));
        assertEquals(order, new JSONObject(new JSONObject(lastLua()).getString("data")).getString("sdkOrderId"));
        // The purchase is consumed once Google Play lists nothing owned and the game is back on
        // top.
        Wait.until(device, "consumed", () -> play.owned() == 0 && device.top() instanceof AppActivity);

        // Google Play still reports it (the consume never reached it); the server has it paid already.
        play.addOwnedPurchase(data, "sig-gem.150");
        int creates = server.requests(KiyuConfig.CREATE_ORDER_API).size();
        int pays = server.requests(KiyuConfig.PAY_ORDER_API).size();
        // Restarting with the same PaidPlay keeps the re-added purchase owned across the restart.
        startGame();
        Wait.until(device, "login", () -> lastLua().contains("errno\\\":1"));
        buy("gem.150", "150");
        Wait.until(device, "sent again and consumed", () -> play.owned() == 0 && device.top() instanceof AppActivity);
        List<JSONObject> again = server.requests(KiyuConfig.PAY_ORDER_API);
        // The replay's request comes first, at index pays, and carries the old order; the
        // create-order count below shows the buy made no new order.
        assertEquals(pays + 2, again.size()); // the replay at initPay and the purchase of the same item
        assertEquals(order, again.get(pays).getString("order"));
        assertEquals(creates, server.requests(KiyuConfig.CREATE_ORDER_API).size());
        assertTrue(lastLua(), lastLua().contains("errno\\\":11")); // ORDER208 counts as paid
    }
}
