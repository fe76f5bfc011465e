package com.belvifen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.belvifen.sdk.activity.*;
import com.belvifen.sdk.config.KiyuConfig;
import com.belvifen.sdk.entity.KiyuGooglePayDAO;

import java.util.ArrayList;
import java.util.function.Consumer;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.InitActivity;
import org.cocos2dx.lua.SplashScreenActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.Statics;

/** Every activity of the manifest starts, as its caller starts it, and shows its own layout. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Before
    public void setUp() throws Exception {
        Statics.reset();
    }

    @Test
    public void everyActivityInflatesItsLayout() throws Exception {
        // The demo's start: its onCreate runs initPlatform, which hands the SDK to the pages.
        Activity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        final KiyuSDK sdk = KiyuSDK.getInstance();
        final KiyuGooglePayDAO order = new KiyuGooglePayDAO();
        order.sku = "com.belvifen.sdk.demo.item.50";
        order.money = "50";
        Consumer<Activity> none = null;
        // page, how its caller starts it (none: a plain intent, as the game's pages are started),
        // and a view id of its layout or a text it shows
        Object[][] pages = {
                {MainActivity.class, none, R.id.payList},
                {SplashScreenActivity.class, none, R.id.image_splash},
                {InitActivity.class, none, R.id.pageControl},
                {AppActivity.class, none, null},
                {KiyuMainPage.class, (Consumer<Activity>) sdk::showMainPage, R.id.kiyu_main_open},
                {KiyuLoginActivity.class, (Consumer<Activity>) sdk::showLoginPage, R.id.kiyu_login_eye},
                {KiyuRegisterActivity.class, (Consumer<Activity>) sdk::showRegister, R.id.kiyu_register_agree},
                {KiyuAutoLoginActivity.class, (Consumer<Activity>) a -> sdk.showAutoLoginPage(a, KiyuConfig.AUTO_LOGIN_START), R.id.kiyu_loading_image},
                {KiyuLoginGhostActivity.class, (Consumer<Activity>) sdk::showGhostLoginPageByAutoLogin, R.id.kiyu_ghost_skip},
                {KiyuErrorMessageActivity.class, (Consumer<Activity>) sdk::showErrorPage, R.id.kiyu_error_msg3},
                {KiyuBindPageActivity.class, (Consumer<Activity>) a -> sdk.showBindPage(a, KiyuConfig.BIND_GHOST_REQUEST_CODE), R.id.kiyu_bind_facebook_btn},
                {KiyuBindAccountActivity.class, (Consumer<Activity>) a -> sdk.showBindAccountPage(a, KiyuConfig.BIND_GHOST_RETRY_REQUEST_CODE), R.id.kiyu_bind_username},
                {KiyuBindExistAccountActivity.class, (Consumer<Activity>) sdk::showBindKiyuPage, R.id.kiyu_bindchange_password},
                {KiyuChangePasswordActivity.class, (Consumer<Activity>) a -> sdk.showChangePasswordPage(a, 2), R.id.kiyu_changepassword_username},
                {KiyuChangePasswordWebActivity.class, (Consumer<Activity>) a -> sdk.showChangePasswordWebPage(a, "http://web.gamesdk.example/pwd", KiyuConfig.VERIFY_FORGET), R.id.kiyu_changepassword_web_view},
                {KiyuCheckAreementActivity.class, (Consumer<Activity>) a -> sdk.showCheckAreementPage(a, KiyuConfig.AREEMENT_WITH_GHOST_REQUEST_CODE), R.id.kiyu_agreement},
                {KiyuRuleWebActivity.class, (Consumer<Activity>) sdk::showRuleWebPage, R.id.kiyu_rule_web_view},
                {KiyuRegisterPhoneActivity.class, (Consumer<Activity>) a -> sdk.showRegisterPhone(a, "0912345678"), "0912345678"},
                {KiyuRegisterEmailActivity.class, (Consumer<Activity>) a -> sdk.showRegisterEmail(a, "user@mail.example"), "user@mail.example"},
                // MainActivity's platform listener chooses MyCard
                {KiyuMyCardActivity.class, (Consumer<Activity>) a -> sdk.pay(a, order, new KiyuSDKListener()), "MyCard 付款處理中…"},
                // an app whose listener keeps Google Play: init, then initPay before pay, as the demo does
                {KiyuGoogleActivity.class, (Consumer<Activity>) a -> {
                    sdk.initPlatform(a, "cert", "sign", new KiyuSDKListener());
                    sdk.initPay(a, "token");
                    sdk.pay(a, order, new KiyuSDKListener());
                }, "Google Play 付款處理中…"},
        };
        for (Object[] page : pages) {
            Class<? extends Activity> type = (Class<? extends Activity>) page[0];
            Intent intent = new Intent(host, type);
            if (page[1] != null) {
                ((Consumer<Activity>) page[1]).accept(host);
                intent = shadowOf(host).getNextStartedActivity();
                assertEquals(type.getName(), intent.getComponent().getClassName());
            }
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            View root = activity.getWindow().getDecorView();
            // AppActivity builds its content in code; every page shows something
            assertTrue(type.getSimpleName(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() > 0);
            if (page[2] instanceof Integer) {
                assertNotNull(type.getSimpleName(), activity.findViewById((Integer) page[2]));
            } else if (page[2] instanceof String) {
                ArrayList<View> found = new ArrayList<View>();
                root.findViewsWithText(found, (String) page[2], View.FIND_VIEWS_WITH_TEXT);
                assertTrue(type.getSimpleName(), !found.isEmpty());
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
