/*
 * Covers how the game starts: SplashScreenActivity's permission request, and InitActivity's
 * network check and version and OBB check against CheckServer on port 5050. It also covers the OBB
 * download through DownloadService, resumed from DBHelper's progress and checked by MD5, and the
 * carousel's page turns. CheckServer.setObb sets the OBB file, a flag whose false value the tests
 * treat as an old version, and an APK link. InitActivity's timer keeps running after a test, so
 * tearDown cancels it whenever a test stored the activity in init.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belvifen.ptpt.gp.R;
import com.elmerio.apk_download.DBHelper;
import com.elmerio.apk_download.DownloadService;
import com.elmerio.apk_download.FileInfo;
import com.elmerio.apk_download.ObbHelper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import server.CheckServer;
import start.Device;
import testsupport.Statics;

/** Splash and permissions, the check, update and OBB download, and the carousel. */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
    private CheckServer check;
    private Device device;
    private Context app;
    /**
     * Set only by tests that launch InitActivity, so tearDown can stop its timer.
     */
    private InitActivity init;

    @Before
    public void setUp() throws Exception {
        Statics.reset();
        check = CheckServer.start(5050);
        device = new Device();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (init != null) {
            init.timer.cancel(); // its carousel's timer would turn the next test's pages
        }
        check.stop();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Settles until the view shows the text (the MD5 check runs on its own thread). */
    private void waitText(Activity activity, int id, String expected) {
        // Up to 40 settles; the final assertion then fails with the text actually shown if it
        // never matched.
        for (int i = 0; i < 40 && !expected.equals(text(activity, id)); i++) {
            device.settle();
        }
        assertEquals(expected, text(activity, id));
    }

    private String dialogText() {
        return ((TextView) device.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Granting storage up front lets InitActivity go straight to its checks instead of asking.
     */
    private void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void splashAsksPermissionsThenNoObbNeededEntersTheGame() {
        // No OBB file, so after the permissions the splash goes straight into the game.
        check.setObb(null, true, "");
        device.launch(SplashScreenActivity.class);
        // The permission dialog appears only after the splash's wait.
        device.waitSeconds(3);
        assertEquals(app.getString(R.string.text_permission_request_gp), dialogText());
        device.button(true);
        device.grant();
        assertEquals(AppActivity.class, device.top().getClass());
    }

    @Test
    public void noNetworkOffersRetry_thenAnOldVersionIsSentToTheNewApk() throws Exception {
        grantStorage();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the check shows the connection-failure dialog, and retrying while
        // still offline shows it again.
        shadowOf(cm).setActiveNetworkInfo(null);
        // An old version with an APK link, so once online the page offers the update.
        check.setObb(File.createTempFile("game", ".obb"), false, "http://web.gamesdk.example/game.apk");
        init = (InitActivity) device.launch(InitActivity.class);
        assertEquals(app.getString(R.string.text_connect_net_fail), dialogText());
        device.button(true);
        assertEquals(app.getString(R.string.text_connect_net_fail), dialogText());

        shadowOf(cm).setActiveNetworkInfo(network);
        // With the network restored, the retry reaches the check, which reports the version can't
        // be updated and asks for the new APK.
        device.button(true);
        assertEquals(app.getString(R.string.text_cannot_update), text(init, R.id.id_fileName));
        assertEquals(app.getString(R.string.text_updateapk), dialogText());
        device.button(true);
        // Accepting opens the APK link outside the app while InitActivity stays on top.
        assertTrue(device.outside().toString(), device.outside().get(0).startsWith("http://web.gamesdk.example/"));
        assertEquals(InitActivity.class, device.top().getClass());
    }

    /**
     * A download record made anew reads back; a download the OBB server answers with no partial
     * content (progress kept past the end of its file) is retried; a check server that can't be
     * reached shows the network error.
     */
    @Test
    public void downloadWithoutPartialContentIsRetried_unreachableCheckShowsTheError() throws Exception {
        grantStorage();
        File obb = File.createTempFile("game", ".obb");
        // A 1000-byte OBB, smaller than the numbers in the FileInfo below.
        Files.write(obb.toPath(), new byte[1000]);
        check.setObb(obb, true, "");
        // Both helpers take the application context before their first use.
        ObbHelper.getInstance().onCreate(app);
        DBHelper.getInstance().onCreate(app);
        new File(DBHelper.getDbPath()).delete(); // as a wrong MD5 leaves it: read again, it still holds no progress
        // The first getFileInfo after the delete makes a new record, and the second reads it back
        // with progress 0.
        DBHelper.getInstance().getFileInfo();
        assertEquals(0, DBHelper.getInstance().getFileInfo().getProgress());
        ObbHelper.getInstance().setURL("http://check.server.example:5050/obb/" + obb.getName());
        // A FileInfo whose numbers lie past the end of the 1000-byte file, so the server can't
        // answer the range; the service's last broadcast must be ACTION_RETRY.
        Robolectric.buildService(DownloadService.class, new Intent(DownloadService.ACTION_DOWNLOAD)
                .putExtra("fileInfo", new FileInfo(1, 2000, 4000))).create().startCommand(0, 1);
        device.settle();
        List<Intent> sent = shadowOf((Application) app).getBroadcastIntents();
        assertEquals(DownloadService.ACTION_RETRY, sent.get(sent.size() - 1).getAction());

        // With the check server stopped, the next InitActivity can't reach it and shows the
        // network-error text.
        check.stop();
        init = (InitActivity) device.launch(InitActivity.class);
        waitText(init, R.id.id_fileName, app.getString(R.string.text_net_error));
    }

    @Test
    public void carouselTurnsWithItsDots() throws Exception {
        grantStorage();
        check.setObb(File.createTempFile("game", ".obb"), false, ""); // an old version: the page stays
        init = (InitActivity) device.launch(InitActivity.class);
        // The timer runs on the real clock, so the test sleeps past its first turn and then
        // settles to run the posted page change.
        Thread.sleep(1300); // the carousel's timer turns first after one second
        device.settle();
        assertEquals(1, ((ViewFlipper) init.findViewById(R.id.flipper)).getDisplayedChild());
        // The dot control's currentPage is private and is read by reflection.
        assertEquals(1, (int) ReflectionHelpers.getField(init.findViewById(R.id.pageControl), "currentPage"));
    }

    /**
     * A half-downloaded OBB resumes from the progress DBHelper kept; its first half was wrong, so the
     * MD5 check deletes it and asks again; the second download is whole and enters the game.
     */
    @Test
    public void obbDownloadResumesFromSavedProgress_wrongMd5DownloadsAgain() throws Exception {
        grantStorage();
        byte[] data = new byte[300000];
        // A fixed seed makes the 300000 bytes the same on every run.
        new Random(7).nextBytes(data);
        File obb = File.createTempFile("game", ".obb");
        Files.write(obb.toPath(), data);
        check.setObb(obb, true, "");

        File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName());
        dir.mkdirs();
        // The local OBB lives at Android/obb/<package>/main.1.<package>.obb on external storage.
        File local = new File(dir, "main.1." + app.getPackageName() + ".obb");
        // Zeros for the first half, so the resumed file can't match the server's random data.
        Files.write(local.toPath(), new byte[data.length / 2]);
        // download.db holds three ints written with DataOutputStream: 1, 150000 and 300000, the
        // record the resume is read from.
        DataOutputStream db = new DataOutputStream(new FileOutputStream(new File(dir, "download.db")));
        db.writeInt(1);
        db.writeInt(data.length / 2);
        db.writeInt(data.length);
        db.close();

        init = (InitActivity) device.launch(InitActivity.class);
        assertEquals(app.getString(R.string.text_miss_obb), text(init, R.id.id_fileName));
        device.button(true); // not on Wi-Fi: download anyway
        device.tap("download_no");
        // The resumed download appends the second half after the zero half, so the MD5 check
        // fails, the file is deleted and the download is offered again.
        waitText(init, R.id.id_fileName, app.getString(R.string.text_data_uncorrect));
        assertFalse(local.exists());
        assertTrue(dialogText().startsWith(app.getString(R.string.text_ask_download1)));

        device.button(true);
        // The download button is found by its text.
        device.tap(app.getString(R.string.text_downloadbutton));
        waitText(init, R.id.id_fileName, app.getString(R.string.text_check_correct));
        assertEquals(AppActivity.class, device.top().getClass());
        assertEquals(100, ((ProgressBar) init.findViewById(R.id.id_progressBar)).getProgress());
        // The second download is whole: the progress bar reads 100 and the local file equals the
        // server's bytes.
        assertArrayEquals(data, Files.readAllBytes(local.toPath()));
    }
}
