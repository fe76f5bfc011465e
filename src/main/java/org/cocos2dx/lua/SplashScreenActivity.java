/*
 * Shows a full-screen splash, fades the splash image, then makes sure storage-write and
 * phone-state permissions are granted before starting InitActivity. onCreate schedules the fade
 * and the permission check on the main thread. checkPermission, showMsg and
 * onRequestPermissionsResult form a loop: missing permissions are explained in a dialog, requested
 * and rechecked until all are granted, the player quits, or a permanent denial sends them to the
 * app settings screen. isOpenAppCenter makes onResume rerun the check after the settings screen
 * returns.
 */
package org.cocos2dx.lua;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.belvifen.ptpt.gp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SplashScreenActivity extends Activity {
    private ImageView ivLogo, ivSplash;

    /**
     * The fade starts at 2000 ms and lasts 1000 ms, so it ends just as the check scheduled at 3000
     * ms begins.
     */
    private static int SPLASH_TIME_OUT = 2000;
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 1;
    /**
     * Permissions still missing after the latest checkPermission; cleared on each call, and its
     * size sets the request array length in showMsg.
     */
    private List<String> permissionsList = new ArrayList<>();
    /**
     * Static, filled by initPermissionData during onCreate before either delayed task runs.
     */
    private static String[] permissionsArray;
    /**
     * Dialog text keyed by request code; only REQUEST_CODE_ASK_PERMISSIONS is filled, so any other
     * key yields null.
     */
    public static Map<Integer, String> PERMISSION_TIPS = new HashMap<>();
    public static String GO_TO_SETPANEL = "遊戲許可權請求失敗遊戲不能正常運行，請同意遊戲需要的許可權";
    public static String PERMISSION_REFUSE_INFO = "許可權缺少不能正常運行";


    /**
     * Set just before the settings screen is launched so the next onResume rechecks once.
     */
    private boolean isOpenAppCenter = false;
    /**
     * Dialog kinds for showMsg: PERMISSION_TYPE (0) explains and requests with a cancel that
     * quits, QUIT_TYPE (1) follows a permanent denial and leads to SET_PERMISSION (2), which opens
     * the app settings.
     */
    private int QUIT_TYPE = 1;
    private int PERMISSION_TYPE = 0;
    private int SET_PERMISSION = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The sticky immersive flags need API 19, the first level above JELLY_BEAN_MR2.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            // Reapplies the flags whenever the system bars become visible, hiding them again.
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // to make sure the UI will not appear
                    getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
            });
        }
        setContentView(R.layout.activity_splash);
        ivLogo = findViewById(R.id.image_logo);
        ivSplash = findViewById(R.id.image_splash);

        initPermissionData();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Fades the splash image from opaque to transparent; fillAfter keeps it invisible
                // afterwards.
                AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
                alphaAnimation.setDuration(1000);
                alphaAnimation.setFillAfter(true);
                ivSplash.startAnimation(alphaAnimation);
            }
        }, SPLASH_TIME_OUT);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the check if the activity is already closing.
                if (!isFinishing())
                    checkPermission(SplashScreenActivity.this, permissionsArray, REQUEST_CODE_ASK_PERMISSIONS);

            }
        }, 3000);
    }

    public void initPermissionData() {
        permissionsArray = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE,
        };

        PERMISSION_TIPS.put(REQUEST_CODE_ASK_PERMISSIONS, getResources().getString(R.string.text_permission_request_gp));

    }

    /**
     * finish() removes the splash so Back does not return to it.
     */
    private void enterNextActivity() {
        Intent i = new Intent(SplashScreenActivity.this, InitActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Collects the denied permissions, e.g. storage granted and phone state denied leaves
     * [READ_PHONE_STATE]. With none missing it starts InitActivity; the showMsg call that follows
     * returns early because finish() makes isFinishing() true.
     */
    public void checkPermission(final Activity activity, String[] permissions, final int callbackId) {
        permissionsList.clear();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission);
            }
        }

        if (permissionsList.size() == 0) {
            //jump next step
            enterNextActivity();
        }

        showMsg(PERMISSION_TYPE, PERMISSION_TIPS.get(callbackId), permissionsList, callbackId);
    }

    /**
     * Builds a non-cancelable dialog whose OK action depends on type; only PERMISSION_TYPE gets a
     * cancel button, which ends the app.
     */
    protected void showMsg(final int type, String msg, final List<String> permissionList, final int callbackId) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.text_tip);
        alertDialog.setMessage(msg);
        alertDialog.setIcon(R.mipmap.icon);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (type == QUIT_TYPE) {
                    // OK on the refusal notice leads to the settings dialog, which needs no
                    // permission list.
                    showMsg(SET_PERMISSION, GO_TO_SETPANEL, null, 0);
                } else if (type == SET_PERMISSION) {
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // API 9 and later open the app details screen; API 8 and earlier use the old
                    // settings activity with the package name as an extra.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                    } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                        intent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
                    }
                    isOpenAppCenter = true;
                    startActivity(intent);
                } else {
                    // The array contents come from the parameter and its length from the field;
                    // both are the same list in the only call with PERMISSION_TYPE.
                    ActivityCompat.requestPermissions(SplashScreenActivity.this,
                            permissionList.toArray(new String[permissionsList.size()]),
                            callbackId);
                }
            }
        });
        if (type == PERMISSION_TYPE) {
            alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    //Does not allow, close the game
                    onDestroy();
                    // finish() then System.exit(0) ends the whole process, not just this screen.
                    finish();
                    System.exit(0);
                }
            });
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });
        }

        // A closing activity gets no dialog; showing one there would fail.
        if (isFinishing()) {
            return;
        }

        alertDialog.show();
    }

    /**
     * Counts granted permissions; a denial where the rationale check is false (the user chose not
     * to be asked again) shows the refusal notice and stops the loop. Any other outcome reruns the
     * check: e.g. two requested, one granted and one denied with a rationale gives grantedCount 1
     * of 2, so only the missing one is requested again. An empty result, as from an interrupted
     * request, also loops.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean denyPermisson = false;
        int grantedCount = 0;
        switch (requestCode) {

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

            case REQUEST_CODE_ASK_PERMISSIONS:
                for (int i = 0; i < permissions.length; i++) {
                    boolean showRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        grantedCount++;
                    } else if (!showRequestPermission) {
                        showMsg(QUIT_TYPE, PERMISSION_REFUSE_INFO, null, 0);
                        denyPermisson = true;
                        break;
                    }
                }
                break;


        }
        if (!denyPermisson) {
            if (permissions.length > 0 && grantedCount == permissions.length) {
                //grant success
                enterNextActivity();
            } else {
                checkPermission(this, permissionsArray, REQUEST_CODE_ASK_PERMISSIONS);
            }
        }

    }

    /**
     * Only the return from the settings screen triggers a recheck; the flag is cleared first so it
     * happens once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isOpenAppCenter) {
            isOpenAppCenter = false;
            checkPermission(this, permissionsArray, REQUEST_CODE_ASK_PERMISSIONS);
        }
    }
}
