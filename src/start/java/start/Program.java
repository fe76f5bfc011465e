/*
 * Launches the demo or the game activity inside Robolectric by running this class's single JUnit
 * test from main. It first starts a local API server and, for the game, a check server that serves
 * a generated OBB file. It then reads standard input one line at a time and turns each line into
 * one action on the shared Device. After each action it prints the device's description and, for
 * the game, any messages the Lua bridge has received since the previous line. End of input stops
 * the servers.
 */
package start;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.belvifen.sdk.MainActivity;
import com.belvifen.sdk.config.KiyuConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.SplashScreenActivity;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.ApiServer;
import server.CheckServer;

/**
 * The start: runs one of the two programs (-Dstart.program=demo|game) under Robolectric, its host,
 * with the stand-in servers, and reads one command a line from standard input (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Program {

    public static void main(String[] args) {
        // JUnitCore is used instead of calling run() directly so that the Robolectric runner named
        // on the class sets up the Android environment first.
        Result result = JUnitCore.runClasses(Program.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit status is 0 only when the test passed, and any failure traces are printed
        // before exiting.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The property defaults to "demo", and any value other than exactly "game" also runs the
        // demo.
        boolean game = "game".equals(System.getProperty("start.program", "demo"));
        // The server is started before any activity launches, so requests made while an activity
        // starts can already reach it.
        ApiServer api = ApiServer.start(80);
        CheckServer check = null;
        Device device = new Device();
        if (game) {
            // The static is assigned before the splash activity launches, so the value is already
            // in place when the game's startup code runs.
            KiyuConfig.ENV_PATH = "http://api.gamesdk.example";
            check = CheckServer.start(5050);
            check.setObb(obb(), true, "http://check.server.example:5050/game.apk");
            device.launch(SplashScreenActivity.class);
        } else {
            device.launch(MainActivity.class);
        }
        // The state is printed once before any input arrives, so the first screen is shown.
        System.out.print(device.describe());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        int seen = 0;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            // Blank lines and lines starting with '#' are skipped without being echoed or followed
            // by a description.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                run(device, line);
            } catch (RuntimeException e) {
                System.out.println("error: " + e.getMessage());
            }
            System.out.print(device.describe());
            // seen is an index into the static received list, so only entries added since the last
            // command are printed. For example, with a list of size 3 and seen at 1, entries 1 and
            // 2 are printed and seen ends at 3.
            while (game && seen < Cocos2dxLuaJavaBridge.received.size()) {
                System.out.println("lua received: " + Cocos2dxLuaJavaBridge.received.get(seen++));
            }
        }
        api.stop();
        if (check != null) {
            check.stop();
        }
    }

    private static void run(Device device, String line) throws Exception {
        // The limit of 3 keeps everything after the second word as one piece, so typed text can
        // contain spaces. For example, "type kiyu_login_password a b" yields ["type",
        // "kiyu_login_password", "a b"].
        String[] words = line.split(" ", 3);
        String word = words[0];
        if (word.equals("tap")) {
            device.tap(words[1]);
        } else if (word.equals("type")) {
            device.type(words[1], words.length > 2 ? words[2] : "");
        } else if (word.equals("row")) {
            device.row(words[1], Integer.parseInt(words[2]));
        } else if (word.equals("button")) {
            // Any word other than "positive" picks the negative button.
            device.button(words[1].equals("positive"));
        } else if (word.equals("grant")) {
            device.grant();
        } else if (word.equals("deny")) {
            device.deny();
        } else if (word.equals("back")) {
            device.back();
        } else if (word.equals("wait")) {
            device.waitSeconds(Double.parseDouble(words[1]));
        } else if (word.equals("lua")) {
            // substring(4) drops "lua" and its following space and passes the rest of the raw
            // line, spaces included, to the bridge. settle() then runs before the state is
            // printed.
            AppActivity.doSdkReq(line.substring(4).trim());
            device.settle();
        } else if (word.equals("shot")) {
            shot(device.top(), new File(words[1]));
        } else {
            throw new IllegalArgumentException("unknown command " + word);
        }
    }

    private static void shot(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's current size. A zero width or height makes
        // createBitmap throw IllegalArgumentException, which the command loop reports.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("shot: " + file.getAbsolutePath());
    }

    /** The OBB file the check server hands out: 3 MB of made-up game data. */
    private static File obb() throws Exception {
        // The path is relative to the working directory, and mkdirs creates the target/start
        // folder if it is missing. The fixed seed 1 writes the same 3,145,728 bytes (3 × 1024 ×
        // 1024) on every run, overwriting the previous file.
        File file = new File("target/start/main.obb");
        file.getParentFile().mkdirs();
        byte[] data = new byte[3 * 1024 * 1024];
        new Random(1).nextBytes(data);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }
}
