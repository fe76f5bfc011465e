/*
 * Exercises the stored user KiyuSDK keeps after the demo has started. The test sets users through
 * setUser, then checks the account name, the type and where ghostId comes from. It also checks
 * that unparseable JSON keeps the previous user and that clearUser leaves a user that isn't logged
 * in.
 */
package com.belvifen.sdk.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.belvifen.sdk.KiyuSDK;
import com.belvifen.sdk.MainActivity;
import com.belvifen.sdk.activity.KiyuAutoLoginActivity;
import com.belvifen.sdk.entity.KiyuUserDAO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Device;
import testsupport.Statics;

/** The rules of the stored user the SDK keeps (demo started, so initPlatform opened the stored data). */
@RunWith(RobolectricTestRunner.class)
public class StoredUserTest {
    /**
     * An unclosed user JSON prefix; each use appends its own fields and the closing brace.
     */
    private static final String USER = "{\"token\":\"T1\",\"userId\":\"7\",\"userName\":\"amy\",\"userPhone\":\"0912345678\"";

    @Before
    public void setUp() throws Exception {
        Statics.reset();
    }

    @Test
    public void accountNamePrecedence_ghostIdSource_badJsonKeepsUser_clearedUserIsNotLoggedIn() throws Exception {
        Device device = new Device();
        device.launch(MainActivity.class);
        KiyuSDK sdk = KiyuSDK.getInstance();
        // The stored ghost G-file is set first, so later checks can tell whether ghostId came from
        // it or from the user JSON.
        sdk.setGhost("G-file");
        // With an email and userPower 1 the account name is the email, the type is Email and
        // ghostId comes from the user JSON.
        assertTrue(sdk.setUser(USER + ",\"userEmail\":\"amy@mail.example\",\"ghostId\":\"G-user\",\"userPower\":\"1\"}"));
        device.tap("loginBtn");
        // A stored logged-in user makes the login tap open the auto-login page showing that
        // account.
        assertEquals(KiyuAutoLoginActivity.class, device.top().getClass());
        assertEquals("amy@mail.example", ((TextView) device.find("kiyu_current_account")).getText().toString());
        KiyuUserDAO user = sdk.getUser();
        assertEquals("Email", user.isType);
        assertEquals("G-user", user.ghostId);
        assertTrue(user.isLogin);

        // Unparseable JSON returns false and leaves the earlier user with token T1 in place.
        assertFalse(sdk.setUser("{\"token\":\"T2\""));
        assertEquals("T1", sdk.getUser().token);

        // With userPower 0 and no email, the phone becomes the name and the type Phone, and
        // ghostId is G-file even though the JSON holds G-user.
        sdk.setUser(USER + ",\"ghostId\":\"G-user\",\"userPower\":\"0\"}");
        user = sdk.getUser();
        assertEquals("0912345678 Phone G-file", user.userAccountName + " " + user.isType + " " + user.ghostId);
        // With neither phone nor email but a userId, the name is userName and the type Other.
        sdk.setUser("{\"userId\":\"7\",\"userName\":\"amy\"}");
        user = sdk.getUser();
        assertEquals("amy Other", user.userAccountName + " " + user.isType);
        // Without a userId the account name is empty.
        sdk.setUser("{\"userName\":\"amy\"}");
        assertEquals("", sdk.getUser().userAccountName);

        sdk.clearUser();
        user = sdk.getUser();
        assertFalse(user.isLogin);
        // Concatenating token and name checks that both are empty after clearUser.
        assertEquals("", user.token + user.userAccountName);
    }
}
