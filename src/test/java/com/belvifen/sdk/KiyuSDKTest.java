/*
 * Drives the demo through the SDK's pages by tapping and typing on a Device and reading toasts,
 * the top activity and view texts. It checks what reached the local API server through its
 * recorded requests, Calls.last and the verification codes that lastCode returns. Each test begins
 * from a fresh launch of MainActivity with static state reset and a new server on port 80.
 * restartApp keeps the server, so accounts and tokens survive into the next run. restartServer
 * keeps the app, so the new server no longer knows the tokens or ghost ids the app holds. The
 * helpers chain pages: registerPhone leaves the login page open for login, and openGuestPage
 * leaves the guest page open for the skip or bind tests.
 */
package com.belvifen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.method.HideReturnsTransformationMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.belvifen.sdk.activity.KiyuAutoLoginActivity;
import com.belvifen.sdk.activity.KiyuBindExistAccountActivity;
import com.belvifen.sdk.activity.KiyuBindPageActivity;
import com.belvifen.sdk.activity.KiyuChangePasswordWebActivity;
import com.belvifen.sdk.activity.KiyuCheckAreementActivity;
import com.belvifen.sdk.activity.KiyuErrorMessageActivity;
import com.belvifen.sdk.activity.KiyuLoginActivity;
import com.belvifen.sdk.activity.KiyuLoginGhostActivity;
import com.belvifen.sdk.activity.KiyuMainPage;
import com.belvifen.sdk.activity.KiyuRegisterEmailActivity;
import com.belvifen.sdk.activity.KiyuRegisterPhoneActivity;
import com.belvifen.sdk.activity.KiyuRuleWebActivity;
import com.belvifen.sdk.config.KiyuConfig;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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

/**
 * The SDK's init, login, register, guest, bind, logout and order-log jobs from the demo
 * (MainActivity) through the SDK's pages against the stand-in API server, then the rules and
 * error paths they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class KiyuSDKTest {
    /**
     * PHONE is used both as the login account and as the key for lastCode.
     */
    private static final String PHONE = "0912345678";
    /**
     * PWD is six characters of letters and digits, which j3 shows the format check accepts, while
     * "ab12" and "abc-123" are refused.
     */
    private static final String PWD = "abc123";
    private ApiServer server;
    private Device device;

    @Before
    public void setUp() throws Exception {
        // Static SDK state is reset before anything launches, so no test inherits the user, ghost
        // or pages of an earlier one.
        Statics.reset();
        // The server is started before the launch because the launch already contacts it, as j1
        // shows through the two different init toasts.
        server = ApiServer.start(80);
        device = new Device();
        device.launch(MainActivity.class);
    }

    @After
    public void tearDown() {
        // Some tests stop the server and set the field to null, so it is only stopped here when
        // still set.
        if (server != null) server.stop();
    }

    private void assertTop(Class<?> page) {
        // device.describe() serves as the failure message, so a failed assertion shows the screen
        // that was actually on top.
        assertEquals(device.describe(), page, device.top().getClass());
    }

    private String text(String id) {
        return ((TextView) device.find(id)).getText().toString();
    }

    /** A new run of the demo: the SDK and its pages start over, the stored data stays. */
    private void restartApp() throws Exception {
        // The server is not touched, so anything registered or logged in before the restart is
        // still known to it. j2 and j7 depend on this for auto-login.
        Statics.reset();
        device = new Device();
        device.launch(MainActivity.class);
    }

    private void restartServer() throws Exception {
        // The new instance on the same port starts empty, which the j13 and guest-unknown tests
        // use to make a held token or ghost id unknown.
        server.stop();
        server = ApiServer.start(80);
    }

    /** Main page → register page → phone page → code: the login page is left open. */
    private void registerPhone(String phone) {
        // The verification code is read from the server with lastCode, and the final two-second
        // wait gives the success toast's delayed switch to the login page time to happen, as j4
        // shows.
        device.tap("loginBtn");
        device.tap("kiyu_main_register_btn");
        device.type("kiyu_register_username", phone);
        device.type("kiyu_register_password", PWD);
        device.tap("kiyu_register_agree");
        device.tap("kiyu_register_btn");
        device.type("kiyu_register_phone_verify_code", server.lastCode(phone));
        device.tap("kiyu_register_phone_check_btn");
        device.waitSeconds(2);
    }

    private void login(String account, String pwd) {
        device.type("kiyu_login_username", account);
        device.type("kiyu_login_password", pwd);
        device.tap("kiyu_login_btn");
    }

    /** Main page → guest → agree: the guest page registers a ghost id. */
    private void openGuestPage() {
        // The assertTop call fails the calling test here if agreeing did not open the guest page.
        device.tap("loginBtn");
        device.tap("kiyu_login_ghost_btn");
        device.tap("kiyu_agreement_check_btn");
        assertTop(KiyuLoginGhostActivity.class);
    }

    private void assertLoggedIn() {
        // The toast must begin with the fixed success prefix, and the demo's own activity must be
        // back on top.
        assertTrue(device.describe(), device.toast().startsWith("登入成功:GU"));
        assertTop(MainActivity.class);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void j1_initToastsSuccess_andFailureWithoutServer() throws Exception {
        // This first toast comes from the launch in setUp. The server is then stopped and set to
        // null so tearDown skips it, and the relaunch finds nothing listening.
        assertEquals("初始化SDK成功", device.toast());
        server.stop();
        server = null;
        restartApp();
        assertEquals("初始化SDK失敗", device.toast());
    }

    @Test
    public void j2_loginWithoutTokenOpensMainPage_withTokenCountsDownAndChangesAccount() throws Exception {
        // With no stored token, the login button opens the main page rather than auto-login.
        device.tap("loginBtn");
        assertTop(KiyuMainPage.class);
        // The toast is only expected after fifteen clicks on kiyu_main_open.
        for (int i = 0; i < 15; i++) {
            device.find("kiyu_main_open").performClick();
        }
        assertEquals("Dev模式已開啟", device.toast());
        device.tap("kiyu_login_close");
        assertTop(MainActivity.class);

        registerPhone(PHONE);
        login(PHONE, PWD);
        assertLoggedIn();
        // The token-check count is taken before the restart. The equal count at the end shows that
        // choosing another account during the countdown sent no token check, even after waiting
        // past the countdown's end.
        int checks = server.requests(KiyuConfig.TOKEN_API).size();
        restartApp();
        device.tap("loginBtn");
        assertTop(KiyuAutoLoginActivity.class);
        assertEquals(PHONE, text("kiyu_current_account"));
        // The countdown text starts at 3 and reads 2 one second later.
        assertTrue(text("kiyu_change_account"), text("kiyu_change_account").contains("( 3 )"));
        device.waitSeconds(1);
        assertTrue(text("kiyu_change_account"), text("kiyu_change_account").contains("( 2 )"));
        device.tap("kiyu_change_account");
        assertTop(KiyuLoginActivity.class);
        // The login page opens with the stored account already filled in.
        assertEquals(PHONE, text("kiyu_login_username"));
        device.waitSeconds(3);
        assertEquals(checks, server.requests(KiyuConfig.TOKEN_API).size());
    }

    @Test
    public void j3_accountLoginChecksFormatThenLogsInThroughTokenCheck() throws Exception {
        registerPhone(PHONE);
        assertTop(KiyuLoginActivity.class);
        // Each bad input is rejected by the app itself, which the zero-requests assertion after
        // these attempts proves. "wrong1" passes the format check but is refused by the server.
        login("", "");
        assertEquals("請輸入手機號碼或Email", device.toast());
        login("ab#cdef", PWD);
        assertEquals("輸入的手機號碼或Email資料格式錯誤", device.toast());
        login("abcdefg", PWD);
        assertEquals("輸入的手機號碼或Email資料格式錯誤", device.toast());
        login(PHONE, "");
        assertEquals("請輸入密碼", device.toast());
        login(PHONE, "ab12");
        assertEquals("密碼錯誤(6-20字元 包含數字、字母的組合)", device.toast());
        login(PHONE, "abc-123");
        assertEquals("密碼錯誤(6-20字元 包含數字、字母的組合)", device.toast());
        assertEquals(0, server.requests(KiyuConfig.LOGIN_API).size());
        login(PHONE, "wrong1");
        assertEquals("帳號或密碼錯誤", device.toast());
        assertTop(KiyuLoginActivity.class);

        device.tap("kiyu_login_eye");
        // Tapping the eye switches the field to HideReturnsTransformationMethod, so the password
        // shows as plain text.
        assertTrue(((EditText) device.find("kiyu_login_password")).getTransformationMethod()
                instanceof HideReturnsTransformationMethod);
        login(PHONE, PWD);
        JSONObject sent = Calls.last(server, KiyuConfig.LOGIN_API);
        assertEquals("normal", sent.getString("type"));
        assertEquals(PHONE, sent.getString("phone"));
        // A phone account is sent under "phone" with no "email" key.
        assertFalse(sent.has("email"));
        // The token check must carry the same token the SDK holds after login.
        assertEquals(KiyuSDK.getInstance().getUser().token, Calls.last(server, KiyuConfig.TOKEN_API).getString("token"));
        assertLoggedIn();
        assertEquals(View.VISIBLE, device.find("logoutBtn").getVisibility());
    }

    @Test
    public void j4_registerByPhoneWithResendAndByEmail() throws Exception {
        device.tap("loginBtn");
        device.tap("kiyu_main_register_btn");
        device.type("kiyu_register_username", PHONE);
        device.type("kiyu_register_password", PWD);
        device.tap("kiyu_register_btn");
        // Without ticking the agreement box, the register button only shows this toast and leaves
        // the page unchanged.
        assertEquals("請勾選同意星河用戶協議", device.toast());
        device.tap("kiyu_register_agree");
        device.tap("kiyu_register_btn");
        assertTop(KiyuRegisterPhoneActivity.class);
        assertEquals(PHONE, text("kiyu_register_phone_msg_text"));
        JSONObject sent = Calls.last(server, KiyuConfig.REGISTER_API);
        assertEquals("normal", sent.getString("type"));
        assertEquals(PWD, sent.getString("pwd"));

        // Ten and a half seconds after the page opens, the countdown reads 49. Fifty more seconds,
        // 60.5 in all, run it out before the retry is tapped, and two seconds after the resend it
        // reads 59.
        device.waitSeconds(10.5);
        assertEquals("49", text("kiyu_register_phone_countdown"));
        device.waitSeconds(50);
        String first = server.lastCode(PHONE);
        device.tap("kiyu_register_phone_msg_retry");
        assertEquals("驗證碼已發送至 " + PHONE, device.toast());
        device.waitSeconds(2);
        assertEquals("59", text("kiyu_register_phone_countdown"));
        String second = server.lastCode(PHONE);
        // Each send produces a new code, so the two codes must differ.
        assertNotEquals(first, second);

        device.tap("kiyu_register_phone_check_btn");
        assertEquals("請輸入驗證碼", device.toast());
        // This picks a six-digit code that differs from the first one, to get the wrong-code
        // toast.
        device.type("kiyu_register_phone_verify_code", first.equals("000000") ? "111111" : "000000");
        device.tap("kiyu_register_phone_check_btn");
        assertEquals("驗證碼錯誤", device.toast());
        device.type("kiyu_register_phone_verify_code", second);
        device.tap("kiyu_register_phone_check_btn");
        assertEquals("註冊成功", device.toast());
        device.waitSeconds(2);
        assertTop(KiyuLoginActivity.class);

        // The back button returns from the login page to the main page, where registering starts
        // again, this time with an email address.
        device.tap("game_login_back");
        device.tap("kiyu_main_register_btn");
        device.type("kiyu_register_username", "amy@mail.example");
        device.type("kiyu_register_password", PWD);
        device.tap("kiyu_register_agree");
        device.tap("kiyu_register_btn");
        assertTop(KiyuRegisterEmailActivity.class);
        // An email account is sent under "email", and the email page's confirm button leads to the
        // login page.
        assertEquals("amy@mail.example", Calls.last(server, KiyuConfig.REGISTER_API).getString("email"));
        assertEquals("amy@mail.example", text("kiyu_register_email_msg2"));
        device.tap("kiyu_register_email_check_btn");
        assertTop(KiyuLoginActivity.class);
    }

    @Test
    public void j5_forgotPasswordByPhoneOpensResetPageThenLogsInWithNewPassword() throws Exception {
        registerPhone(PHONE);
        device.tap("login_changepassword_btn");
        device.type("kiyu_changepassword_username", PHONE);
        device.tap("kiyu_changepassword_btn");
        assertTop(KiyuRegisterPhoneActivity.class);
        // A phone account on the forgot-password page sends type "phone" and reuses the phone code
        // page before the reset web page.
        assertEquals("phone", Calls.last(server, KiyuConfig.FORGET_API).getString("type"));
        device.type("kiyu_register_phone_verify_code", server.lastCode(PHONE));
        device.tap("kiyu_register_phone_check_btn");
        device.waitSeconds(2);
        assertTop(KiyuChangePasswordWebActivity.class);
        String url = shadowOf((WebView) device.top().findViewById(R.id.kiyu_changepassword_web_view)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://dev.gamesdk.example/password/reset?ticket="));

        // The user sets the new password on that web page.
        HttpURLConnection page = (HttpURLConnection) new URL(url.substring(0, url.indexOf('?'))).openConnection();
        // setDoOutput turns the request into a POST to the reset URL without its query. The ticket
        // is everything after the first '=', so "…/reset?ticket=T1" posts the body
        // "ticket=T1&pwd=newpw1".
        page.setDoOutput(true);
        OutputStream out = page.getOutputStream();
        out.write(("ticket=" + url.substring(url.indexOf('=') + 1) + "&pwd=newpw1").getBytes("UTF-8"));
        out.close();
        assertEquals(200, page.getResponseCode());

        device.tap("kiyu_changepassword_back");
        assertTop(KiyuLoginActivity.class);
        // After the reset, the old password is refused and only the new one logs in.
        login(PHONE, PWD);
        assertEquals("帳號或密碼錯誤", device.toast());
        login(PHONE, "newpw1");
        assertLoggedIn();
    }

    @Test
    public void j6_agreementClosesWithoutGuest_rulesPageShowsTerms_agreeOpensGuest() throws Exception {
        // Tapping the guest button first shows the agreement page, whose rule link opens the web
        // page loaded with USER_RULE_URL.
        device.tap("loginBtn");
        device.tap("kiyu_login_ghost_btn");
        assertTop(KiyuCheckAreementActivity.class);
        device.tap("kiyu_agreement");
        assertTop(KiyuRuleWebActivity.class);
        WebView web = (WebView) device.top().findViewById(R.id.kiyu_rule_web_view);
        assertEquals(KiyuConfig.USER_RULE_URL, shadowOf(web).getLastLoadedUrl());
        device.tap("kiyu_rule_close_btn");
        assertTop(KiyuCheckAreementActivity.class);
        device.tap("kiyu_agreement_close");
        assertTop(KiyuMainPage.class);
        // Closing the agreement returns to the main page without any register request, so no ghost
        // id is created until the user agrees.
        assertEquals(0, server.requests(KiyuConfig.REGISTER_API).size());

        device.tap("kiyu_login_ghost_btn");
        device.tap("kiyu_agreement_check_btn");
        assertTop(KiyuLoginGhostActivity.class);
    }

    @Test
    public void j7_guestSkipLogsIn_nextRunCountsDownToGuestPage() throws Exception {
        openGuestPage();
        // Entering the guest page registers with type "ghost", and skipping logs in with that
        // ghost id.
        assertEquals("ghost", Calls.last(server, KiyuConfig.REGISTER_API).getString("type"));
        String ghost = KiyuSDK.getInstance().getGhost();
        assertFalse(ghost.isEmpty());
        device.tap("kiyu_ghost_skip");
        assertEquals(ghost, Calls.last(server, KiyuConfig.LOGIN_API).getString("ghost_id"));
        assertLoggedIn();

        restartApp();
        device.tap("loginBtn");
        assertTop(KiyuAutoLoginActivity.class);
        // On the next run, auto-login counts down and then opens the guest page again for this
        // guest.
        device.waitSeconds(4);
        assertTop(KiyuLoginGhostActivity.class); // a guest (userPower 0) is asked to bind
        int registers = server.requests(KiyuConfig.REGISTER_API).size();
        device.tap("kiyu_ghost_skip");
        assertLoggedIn();
        // Skipping again sends no new register request, so the stored ghost id is reused.
        assertEquals(registers, server.requests(KiyuConfig.REGISTER_API).size());
    }

    @Test
    public void j8_bindGuestToPhone() throws Exception {
        openGuestPage();
        device.tap("kiyu_ghost_check_btn");
        assertTop(KiyuBindPageActivity.class);
        String guestToken = KiyuSDK.getInstance().getUser().token;
        device.tap("kiyu_bind_account_btn");
        device.type("kiyu_bind_username", PHONE);
        device.tap("kiyu_bind_btn");
        // The bind request is a VERIFY_API call of type "phone" that carries the guest's token.
        // After the code is entered, the user has userPower "1" and the bound phone.
        JSONObject verify = Calls.last(server, KiyuConfig.VERIFY_API);
        assertEquals("phone", verify.getString("type"));
        assertEquals(guestToken, verify.getString("token"));
        assertTop(KiyuRegisterPhoneActivity.class);
        device.type("kiyu_register_phone_verify_code", server.lastCode(PHONE));
        device.tap("kiyu_register_phone_check_btn");
        device.waitSeconds(2);
        assertLoggedIn();
        assertEquals("1", KiyuSDK.getInstance().getUser().userPower);
        assertEquals(PHONE, KiyuSDK.getInstance().getUser().userPhone);
    }

    @Test
    public void j8_bindGuestToExistingAccount() throws Exception {
        // An account is registered first, then the app goes back to the main page and becomes a
        // guest before binding to that account.
        registerPhone(PHONE);
        device.tap("game_login_back");
        device.tap("kiyu_login_ghost_btn");
        device.tap("kiyu_agreement_check_btn");
        device.tap("kiyu_ghost_check_btn");
        String guestToken = KiyuSDK.getInstance().getUser().token;
        device.tap("kiyu_bind_kiyu_btn");
        assertTop(KiyuBindExistAccountActivity.class);
        device.type("kiyu_bindchange_username", PHONE);
        device.type("kiyu_bindchange_password", PWD);
        device.tap("kiyu_bindchange_login_btn");
        // Binding to an existing account first logs in with type "bind", then verifies with type
        // "kiyu" using both the guest token and the account's different token. The stored ghost id
        // is cleared afterwards.
        assertEquals("bind", Calls.last(server, KiyuConfig.LOGIN_API).getString("type"));
        JSONObject verify = Calls.last(server, KiyuConfig.VERIFY_API);
        assertEquals("kiyu", verify.getString("type"));
        assertEquals(guestToken, verify.getString("token"));
        assertNotEquals(guestToken, verify.getString("kiyuToken"));
        assertLoggedIn();
        assertEquals(PHONE, KiyuSDK.getInstance().getUser().userPhone);
        assertEquals("", KiyuSDK.getInstance().getGhost());
    }

    @Test
    public void j8_bindPageSkipLogsInAsGuest() throws Exception {
        openGuestPage();
        device.tap("kiyu_ghost_check_btn");
        device.tap("kiyu_bind_page_skip");
        assertLoggedIn();
        // Skipping the bind page keeps the user as a guest with userPower "0".
        assertEquals("0", KiyuSDK.getInstance().getUser().userPower);
    }

    @Test
    public void j10_logoutClearsTheUser() throws Exception {
        openGuestPage();
        device.tap("kiyu_ghost_skip");
        assertLoggedIn();
        device.tap("logoutBtn");
        assertEquals("您已登出", device.toast());
        // Logging out empties the token, so the next login tap opens the main page, as at the
        // start of j2.
        assertEquals("", KiyuSDK.getInstance().getUser().token);
        device.tap("loginBtn");
        assertTop(KiyuMainPage.class);
    }

    @Test
    public void j13_failedOrderIsLogged() throws Exception {
        openGuestPage();
        device.tap("kiyu_ghost_skip");
        String token = KiyuSDK.getInstance().getUser().token;
        // The user logged in on the old server, so the new one rejects the order and the SDK logs
        // the failure.
        restartServer(); // the token is no longer known: creating the order fails
        // Row 3 of payList is the item whose sku the last assertion expects.
        device.row("payList", 3);
        assertEquals("付款失敗 CODE:1", device.toast());
        assertTop(MainActivity.class);
        JSONObject log = Calls.last(server, KiyuConfig.PAY_ORDER_LOG_API);
        // The message is compared exactly, including its trailing space, and the log carries the
        // user's token and a trackId ending in "GOOGLE".
        assertEquals("建立訂單號失敗 ", log.getString("msg"));
        assertEquals(token, log.getString("token"));
        assertTrue(log.getString("trackId").endsWith("GOOGLE"));
        assertEquals("com.belvifen.sdk.demo.item.299", Calls.last(server, KiyuConfig.CREATE_ORDER_API).getString("sku"));
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void tokenCheck_unreachableReportsFailureKeepingUser_user204ClearsUserToLoginPage() throws Exception {
        openGuestPage();
        device.tap("kiyu_ghost_skip");
        String token = KiyuSDK.getInstance().getUser().token;
        // With the server stopped, the token check cannot connect, so the user gets a failure
        // toast, stays on the main page and keeps the token.
        server.stop();
        server = null;
        restartApp();
        device.tap("loginBtn");
        device.waitSeconds(4);
        assertEquals("登入失敗", device.toast());
        assertTop(MainActivity.class);
        assertEquals(token, KiyuSDK.getInstance().getUser().token);

        // The new server does not know the token, so the check clears it and opens the login page.
        // The field is set again so tearDown stops this server.
        server = ApiServer.start(80);
        device.tap("loginBtn");
        device.waitSeconds(4);
        assertEquals("登入已過期，請重新登入", device.toast());
        assertTop(KiyuLoginActivity.class);
        assertEquals("", KiyuSDK.getInstance().getUser().token);
    }

    @Test
    public void guestUnknownToServer_errorPageShowsGhostIdThenLoginPage() throws Exception {
        openGuestPage();
        String ghost = KiyuSDK.getInstance().getGhost();
        // The ghost id was registered on the old server, so skipping on the new one leads to the
        // error page, which shows that id.
        restartServer();
        device.tap("kiyu_ghost_skip");
        assertTop(KiyuErrorMessageActivity.class);
        assertEquals(ghost, text("kiyu_error_msg3"));
        device.tap("kiyu_error_skip_btn");
        // The error page's skip opens the login page, and back from there returns to the demo.
        assertTop(KiyuLoginActivity.class);
        device.back();
        assertTop(MainActivity.class);
    }

    @Test
    public void forgotPasswordFromBindExistingPage_backClosesBackToThatPage() throws Exception {
        registerPhone(PHONE);
        device.tap("game_login_back");
        device.tap("kiyu_login_ghost_btn");
        device.tap("kiyu_agreement_check_btn");
        device.tap("kiyu_ghost_check_btn");
        device.tap("kiyu_bind_kiyu_btn");
        // The forgot-password page is opened from the bind-existing page. Going back from the
        // phone code page returns to that page with the account still typed in.
        device.tap("kiyu_bindchange_find_btn");
        device.type("kiyu_changepassword_username", PHONE);
        device.tap("kiyu_changepassword_btn");
        assertTop(KiyuRegisterPhoneActivity.class);
        device.tap("kiyu_register_phone_back_btn");
        assertTop(KiyuBindExistAccountActivity.class);
        assertEquals(PHONE, text("kiyu_bindchange_username"));
    }
}
