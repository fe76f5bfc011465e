/*
 * Checks that every activity in the table shows its own layout when started the way its caller
 * starts it. MainActivity is built once as the host, and its setup hands the SDK to the pages. For
 * each row, the test either builds the activity from a plain intent or runs the SDK call on the
 * host, waits for the intent Robolectric records and builds the activity from that intent. Each
 * page's content view must have at least one child, and it must also hold the listed view id or
 * exactly one view with the listed text.
 */
package com.belvifen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.belvifen.sdk.activity.*;
import com.belvifen.sdk.config.KiyuConfig;
import com.belvifen.sdk.entity.KiyuGooglePayDAO;

import java.util.ArrayList;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.InitActivity;
import org.cocos2dx.lua.SplashScreenActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import start.Device;

import testsupport.Statics;

/** Every activity of the manifest, started as its caller starts it, shows its layout. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Before
    public void setUp() throws Exception {
        // The SDK singleton would otherwise carry state from an earlier test into the pages built
        // here.
        Statics.reset();
    }

    /**
     * A Start is run on the host and must start exactly the page in its table row.
     */
    private interface Start {
        void from(Activity host) throws Exception;
    }

    /** A host whose listener picks the channel calls initPay and pay, as the demo does. */
    private static Start pay(final boolean myCard) {
        // Whether the started page is KiyuMyCardActivity or KiyuGoogleActivity depends on the
        // listener's initMyCard result, as the two pay rows in the table expect. initPay is called
        // before pay.
        return a -> {
            KiyuSDK sdk = KiyuSDK.getInstance();
            sdk.initPlatform(a, "cert", "sign", new KiyuSDKListener() {
                @Override
                public boolean initMyCard() {
                    return myCard;
                }
            });
            KiyuGooglePayDAO order = new KiyuGooglePayDAO();
            order.sku = "com.belvifen.sdk.demo.item.50";
            sdk.initPay(a, "token");
            sdk.pay(a, order, new KiyuSDKListener());
        };
    }

    @Test
    public void everyActivityInflatesItsLayout() throws Exception {
        new Device(); // a phone with Google Play's billing service
        // the demo's start: its onCreate runs initPlatform, which hands the SDK to the pages
        Activity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        KiyuSDK sdk = KiyuSDK.getInstance();
        // page, how its caller starts it (null: a plain intent, as the game's), a view id or text of its layout
        Object[][] pages = {
                {MainActivity.class, null, R.id.payList},
                {SplashScreenActivity.class, null, R.id.image_splash},
                {InitActivity.class, null, R.id.pageControl},
                {AppActivity.class, null, null},
                {KiyuMainPage.class, (Start) sdk::showMainPage, R.id.kiyu_main_open},
                {KiyuLoginActivity.class, (Start) sdk::showLoginPage, R.id.kiyu_login_eye},
                {KiyuRegisterActivity.class, (Start) sdk::showRegister, R.id.kiyu_register_agree},
                {KiyuAutoLoginActivity.class, (Start) a -> sdk.showAutoLoginPage(a, KiyuConfig.AUTO_LOGIN_START), R.id.kiyu_loading_image},
                {KiyuLoginGhostActivity.class, (Start) sdk::showGhostLoginPageByAutoLogin, R.id.kiyu_ghost_skip},
                {KiyuErrorMessageActivity.class, (Start) sdk::showErrorPage, R.id.kiyu_error_msg3},
                {KiyuBindPageActivity.class, (Start) a -> sdk.showBindPage(a, KiyuConfig.BIND_GHOST_REQUEST_CODE), R.id.kiyu_bind_facebook_btn},
                {KiyuBindAccountActivity.class, (Start) a -> sdk.showBindAccountPage(a, KiyuConfig.BIND_GHOST_RETRY_REQUEST_CODE), R.id.kiyu_bind_username},
                {KiyuBindExistAccountActivity.class, (Start) sdk::showBindKiyuPage, R.id.kiyu_bindchange_password},
                {KiyuChangePasswordActivity.class, (Start) a -> sdk.showChangePasswordPage(a, 2), R.id.kiyu_changepassword_username},
                {KiyuChangePasswordWebActivity.class, (Start) a -> sdk.showChangePasswordWebPage(a, "http://web.gamesdk.example/p", KiyuConfig.VERIFY_FORGET), R.id.kiyu_changepassword_web_view},
                {KiyuCheckAreementActivity.class, (Start) a -> sdk.showCheckAreementPage(a, KiyuConfig.AREEMENT_WITH_GHOST_REQUEST_CODE), R.id.kiyu_agreement},
                {KiyuRuleWebActivity.class, (Start) sdk::showRuleWebPage, R.id.kiyu_rule_web_view},
                {KiyuRegisterPhoneActivity.class, (Start) a -> sdk.showRegisterPhone(a, "0912345678"), R.id.kiyu_register_phone_verify_code},
                {KiyuRegisterEmailActivity.class, (Start) a -> sdk.showRegisterEmail(a, "a@mail.example"), R.id.kiyu_register_email_msg2},
                {KiyuGoogleActivity.class, pay(false), "Google Play 付款處理中…"},
                {KiyuMyCardActivity.class, pay(true), "MyCard 付款處理中…"},
        };
        // Rows with a null caller use a plain Intent to the class. The others run their Start and
        // replace the intent with the one the SDK actually sent, so any extras it set reach the
        // built activity.
        for (Object[] page : pages) {
            Class<? extends Activity> type = (Class<? extends Activity>) page[0];
            Intent intent = new Intent(host, type);
            // The loop polls up to 500 times, sleeping 20 ms between tries (about 10 seconds in
            // all), and idles the main looper each time, so work finished in the background can
            // post its activity start.
            if (page[1] != null) {
                ((Start) page[1]).from(host);
                // the Google Play page opens once initPay's key request is over
                for (int i = 0; i < 500 && (intent = shadowOf(host).getNextStartedActivity()) == null; i++) {
                    Thread.sleep(20);
                    ShadowLooper.idleMainLooper();
                }
                // getNextStartedActivity removes the intent it returns, so each row reads the next
                // recorded start.
                assertEquals(type.getName(), intent.getComponent().getClassName());
            }
            // setup() runs create, start and resume, so the layout is inflated before the checks.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            String name = type.getSimpleName();
            // AppActivity builds its content in code
            assertTrue(name, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() > 0);
            // An Integer in the third column is a view id that must exist. A String must match
            // exactly one view whose text contains it, ignoring case. For AppActivity the column
            // is null, so only the child count is checked.
            if (page[2] instanceof Integer) {
                assertNotNull(name, activity.findViewById((Integer) page[2]));
            } else if (page[2] != null) {
                ArrayList<View> found = new ArrayList<View>();
                activity.getWindow().getDecorView().findViewsWithText(found, (String) page[2], View.FIND_VIEWS_WITH_TEXT);
                assertEquals(name, 1, found.size());
            }
        }
    }
}
