/*
 * Drives the demo's Facebook login on a simulated device against a local API server, and checks
 * what the SDK sends to the login and verify endpoints. Each test resets static state, logs the
 * Facebook sign-in out and launches MainActivity. The first test signs in one account, logs out,
 * and shows that a second account is refused once and then accepted. The second registers a guest,
 * reaches the bind page, and checks that cancel and error leave that page on top with nothing sent
 * to verify before a real bind.
 */
package com.belvifen.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.belvifen.sdk.MainActivity;
import com.belvifen.sdk.config.KiyuConfig;
import com.facebook.login.LoginManager;
import com.facebook.login.SignInActivity;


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

/** Facebook login from the main page and the guest's Facebook bind, through the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {
    private ApiServer server;
    private Device device;

    @Before
    public void setUp() throws Exception {
        Statics.reset();
        LoginManager.getInstance().logOut(); // the stand-in's current token outlives a test
        // Bound fresh for each test on port 80; tearDown stops it so the next setUp can bind the
        // port again.
        server = ApiServer.start(80);
        device = new Device();
        device.launch(MainActivity.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }


    /**
     * Polls the device until a toast starting with the login-success text is shown; the null check
     * keeps the lambda from throwing while no toast exists yet.
     */
    private void untilLoggedIn() throws Exception {
        Wait.until(device, "login toast", () -> device.toast() != null && device.toast().startsWith("登入成功:"));
    }

    /** From the main page: Facebook button, agreement, sign-in page. */
    private void signInFromMainPage(String account) {
        device.tap("kiyu_login_facebook_btn");
        device.tap("kiyu_agreement_check_btn");
        // The sign-in page is on top only after both taps, so this proves the agreement step
        // passed control on to Facebook sign-in.
        assertEquals(SignInActivity.class, device.top().getClass());
        device.type("fb_account", account);
        device.tap("fb_login");
    }

    @Test
    public void facebookLoginFromMainPage_anotherAccountWhileSignedInMustSignInAgain() throws Exception {
        device.tap("loginBtn");
        signInFromMainPage("alice");
        untilLoggedIn();
        JSONObject alice = Calls.last(server, KiyuConfig.LOGIN_API);
        assertEquals("facebook", alice.getString("type"));
        assertTrue(alice.getString("facebookToken").length() > 0);
        assertEquals(MainActivity.class, device.top().getClass());

        device.tap("logoutBtn");
        device.tap("loginBtn");
        // Login requests so far; comparing with this count later proves the refused attempt
        // reached the server with nothing.
        int logins = server.requests(KiyuConfig.LOGIN_API).size();
        // Facebook still holds alice's token: the authorization error logs it out and asks again.
        signInFromMainPage("bob");
        assertEquals("請重新登入", device.toast());
        assertEquals(KiyuMainPage.class, device.top().getClass());
        // The count is unchanged, so the authorization error was handled on the device and no
        // login call was made.
        assertEquals(logins, server.requests(KiyuConfig.LOGIN_API).size());

        // After the refusal the stored Facebook token is gone, so the same steps now complete the
        // login.
        signInFromMainPage("bob");
        untilLoggedIn();
        JSONObject bob = Calls.last(server, KiyuConfig.LOGIN_API);
        // A different facebookUserId shows the second login carried bob's identity and not alice's
        // leftover token.
        assertNotEquals(alice.getString("facebookUserId"), bob.getString("facebookUserId"));
    }

    @Test
    public void facebookBindFromBindPage_cancelAndErrorReleaseThePage() throws Exception {
        device.tap("loginBtn");
        device.tap("kiyu_login_ghost_btn");
        device.tap("kiyu_agreement_check_btn");
        // The guest is registered once the top page, cast to KiyuBaseActitity, no longer has
        // isLockRequset set.
        Wait.until(device, "guest registered", () -> !((KiyuBaseActitity) device.top()).isLockRequset);
        device.tap("kiyu_ghost_check_btn");
        Wait.until(device, "bind page", () -> device.top() instanceof KiyuBindPageActivity);

        device.tap("kiyu_bind_facebook_btn");
        device.tap("fb_cancel");
        assertEquals(KiyuBindPageActivity.class, device.top().getClass());
        device.tap("kiyu_bind_facebook_btn");
        device.tap("fb_login"); // no account entered: an error
        assertEquals(KiyuBindPageActivity.class, device.top().getClass());
        // Neither the cancel nor the empty-account error sent anything to the verify endpoint.
        assertEquals(0, server.requests(KiyuConfig.VERIFY_API).size());

        device.tap("kiyu_bind_facebook_btn");
        device.type("fb_account", "carol");
        device.tap("fb_login");
        untilLoggedIn();
        JSONObject verify = Calls.last(server, KiyuConfig.VERIFY_API);
        assertEquals("facebook", verify.getString("type"));
        JSONObject login = Calls.last(server, KiyuConfig.LOGIN_API);
        assertEquals("facebook", login.getString("type"));
        // The bind's verify call and the login that follows it name the same Facebook user.
        assertEquals(verify.getString("facebookUserId"), login.getString("facebookUserId"));
    }
}
