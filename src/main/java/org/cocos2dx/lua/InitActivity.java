/*
 * Runs the startup screen that, before the game activity starts, checks the network and storage
 * permissions, asks a check server whether an expansion (obb) file is needed, and downloads and
 * verifies that file. onCreate registers a receiver for DownloadService broadcasts, starts a
 * timer-driven image carousel and calls checkConnectState, which leads to
 * sendRequestWithHttpClient on a worker thread. Worker threads pass their results to the
 * main-thread handler as SHOW_RESPONSE or MD5_RESULT messages. The handler then enters the game,
 * demands an apk update, offers a download, or runs CheckMd5. The md5 and obbSize fields carry
 * server data from the response to the MD5 check and the download prompts, and EnterGame stops the
 * timer and the service before handing over to AppActivity.
 */
package org.cocos2dx.lua;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.appsflyer.AppsFlyerLib;
import com.extra.utils.MD5Util;
import com.belvifen.ptpt.gp.R;
import com.elmerio.apk_download.DBHelper;
import com.elmerio.apk_download.DownloadService;
import com.elmerio.apk_download.FileInfo;
import com.elmerio.apk_download.ObbHelper;
import com.elmerio.threekindom.view.DownloadDialog;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.hitting.android.view.PageControl;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class InitActivity extends Activity {

    /**
     * Message of the QUIT_TYPE dialog, shown after a storage permission is denied and the system
     * will no longer prompt for it.
     */
    public static String READ_WRITE_PERMISSION_DENIED = "外部存儲讀寫許可權關閉，無法正常啟動遊戲";
    /**
     * Message of the SET_PERMISSION dialog, whose OK button opens this app's page in the system
     * settings.
     */
    public static String GO_TO_SETPANEL = "您已經拒絕了許可權，請前往設置";

    private static final String TAG = "ThreeKindoms";
    /**
     * Dialog kinds for showMsg. QUIT_TYPE chains to a SET_PERMISSION dialog, SET_PERMISSION opens
     * settings, and PERMISSION_TYPE requests the permission again; PERMISSION_TYPE is the only
     * kind with a cancel button, and that button exits.
     */
    private int QUIT_TYPE = 1;
    private int PERMISSION_TYPE = 0;
    private int SET_PERMISSION = 2;
    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult; the
     * same values are the keys of PERMISSION_TIPS.
     */
    public final static int REQUEST_WRITE_ASK_PERMISSIONS = 100;
    public final static int REQUEST_READ_ASK_PERMISSIONS = 101;
    /**
     * Filled in onCreate with the explanation text for each request code; checkPermission reads
     * its message from here, so the map must be filled before the first check.
     */
    public static Map<Integer, String> PERMISSION_TIPS = new HashMap<>();
    /**
     * Set when showMsg opens the settings page, so that onResume reruns checkConnectState once the
     * user comes back; it is then cleared so the recheck happens once per visit.
     */
    private boolean isOpenAppCenter=false;

    private TextView mFileName;
    private ProgressBar mProgressBar;
    private DownloadDialog downloadDialog;
    /**
     * Expansion file size in whole megabytes, taken from the server response and shown in the
     * download prompts.
     */
    private int obbSize;
    /**
     * Expected MD5 of the expansion file, from the server; an empty value means no expansion file
     * is needed.
     */
    private String md5;
    /**
     * Once true, every onResume shows the update dialog again, so returning from the browser leads
     * back to the same prompt.
     */
    private boolean isUpdateApk = false;
    private String downloadApkUrl;

    /**
     * Carousel period in milliseconds.
     */
    private static final int TIME = 5000;
    /**
     * Handler message codes: CHANGE_PIC comes from the timer, SHOW_RESPONSE from the HTTP thread,
     * and MD5_RESULT from the hashing thread.
     */
    public static final int SHOW_RESPONSE = 0;
    public static final int MD5_RESULT = 1;
    public static final int CHANGE_PIC = 2;
    /**
     * Runs task on its own background thread; it is cancelled in both EnterGame and onDestroy, and
     * a second cancel has no effect.
     */
    Timer timer = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Filled before super.onCreate; resources are already reachable at this point.
        PERMISSION_TIPS.put(REQUEST_WRITE_ASK_PERMISSIONS, getResources().getString(com.belvifen.sdk.R.string.app_name) + " " + getResources().getString(R.string.text_write_permission_request1));
        PERMISSION_TIPS.put(REQUEST_READ_ASK_PERMISSIONS, getResources().getString(R.string.text_read_permission_request2));
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keeps the screen awake while a long download or hash check runs.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // IMMERSIVE_STICKY exists from API 19, the first level above JELLY_BEAN_MR2.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // The user can bring the system bars back, which clears these flags, so they
                    // are applied again on every visibility change.
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

                }
            });
        }
        setContentView(R.layout.activity_init);
        mFileName = findViewById(R.id.id_fileName);
        mProgressBar = findViewById(R.id.id_progressBar);
        mProgressBar.setMax(100);
        mFileName.setText(R.string.text_check_data);
        // The receiver is registered before checkConnectState so that broadcasts from a download
        // started later are caught; onDestroy unregisters it.
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction(DownloadService.ACTION_UPDATE);
        myIntentFilter.addAction(DownloadService.ACTION_RETRY);
        myIntentFilter.addAction(DownloadService.ACTION_STATE);

        this.registerReceiver(mReceiver, myIntentFilter);

        checkConnectState();


        flipper = findViewById(R.id.flipper);
        pageControl = findViewById(R.id.pageControl);

        // pageNum is static, so it is reset here; otherwise it would keep the page of an earlier
        // instance.
        pageNum = 0;
        final Activity context = this;
        final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling counts only when it is mostly horizontal and faster than 300 pixels per
                // second; anything else returns false and leaves the page unchanged.
                if (Math.abs(velocityX) > Math.abs(velocityY) && Math.abs(velocityX) > 300) {
                    // The finger moved right, so the previous page slides in from the left.
                    if (e1.getX() < e2.getX()) { // right
                        flipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.left_in));// 这里是跳转动画设置，自行修改
                        flipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.right_out));
                        flipper.showPrevious();
                        pageNum--;
                        // Wraps around five pages: going back from page 0 gives 4.
                        if (pageNum < 0) {
                            pageNum = 4;
                        }
                    } else {           // left
                        flipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.right_in));// 这里是跳转动画设置，自行修改
                        flipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.left_out));
                        flipper.showNext();
                        pageNum++;
                        // Going forward from page 4 gives 0, matching the wrap in the CHANGE_PIC
                        // handler.
                        if (pageNum > 4) {
                            pageNum = 0;
                        }

                    }
                    pageControl.setCurrentPage(pageNum);
                    return true;
                }
                return false;
            }
        });

        flipper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true claims the whole touch sequence for the flipper; if ACTION_DOWN
                // were not consumed, the detector would never see the move and up events that make
                // up a fling.
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
        // The first page change comes after 1000 ms, then one every TIME ms.
        timer.schedule(task, 1000, TIME);

    }

    ViewFlipper flipper;
    PageControl pageControl;
    private static int pageNum;



    /**
     * Runs on the Timer thread, so it only posts CHANGE_PIC; the view changes happen in the
     * handler on the main thread.
     */
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = CHANGE_PIC;
            handler.sendMessage(msg);
        }
    };

    /**
     * Entry point of the startup flow, called from onCreate and again from onResume after the
     * settings page. With no network it shows a dialog that is not cancelable, and its retry
     * button calls this method again.
     */
    private void checkConnectState() {


        boolean isConnected = checkNetWorkStatus(this);
        if (!isConnected) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.text_tip);
            dialog.setMessage(R.string.text_connect_net_fail);
            dialog.setPositiveButton(R.string.text_try,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            checkConnectState();
                        }
                    });
            dialog.setCancelable(false);
            // Avoids showing a window for an activity that is already going away.
            if (!isFinishing()) {
                dialog.show();
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // If the permission is missing, checkPermission shows a dialog and returns false,
                // and the flow continues in onRequestPermissionsResult.
                if (checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_WRITE_ASK_PERMISSIONS)) {
                    // Both helpers are set up before the request, because the handler reads
                    // DBHelper's file info and ObbHelper's path and version when the response
                    // arrives.
                    ObbHelper.getInstance().onCreate(this);
                    DBHelper.getInstance().onCreate(this);
                    sendRequestWithHttpClient();
                }
            } else {
                ObbHelper.getInstance().onCreate(this);
                DBHelper.getInstance().onCreate(this);
                sendRequestWithHttpClient();
            }
        }

    }


    /**
     * Receives DownloadService broadcasts on the main thread: progress updates, a state change,
     * and retry notices.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(DownloadService.ACTION_UPDATE)) {
                float finished = intent.getFloatExtra("finished", 0);
                float current = intent.getFloatExtra("current", 0);
                float total = intent.getFloatExtra("total", 0);

                // Floors the sizes so that the (int) casts below show whole megabytes.
                float mCurrent = (float) Math.floor(current);
                float mTotal = (float) Math.floor(total);
                mProgressBar.setProgress((int) Math.floor(finished));

                // A finished value of 100 or more means the download is done: an analytics event
                // named af_download is sent, then the file is hashed before the game may start.
                if (finished >= 100) {
                    mFileName.setText(R.string.text_load_complete);
                    Map<String, Object> eventValue = new HashMap<String, Object>();
                    Log.i("zh_TWtj+af_open", "af_download");
                    AppsFlyerLib.getInstance().trackEvent(getApplication(), "af_download", eventValue);
                    CheckMd5();
                } else {
                    DecimalFormat df = new DecimalFormat("0.00");

                    // For example, finished 42.5, current 12.7 and total 30.2 give "42.50%  ( 12MB
                    // /30MB )".
                    mFileName.setText(df.format(finished) + "%" + "  ( " + (int) mCurrent + "MB /" + (int) mTotal + "MB )");
                }
            } else if (intent.getAction().equals(DownloadService.ACTION_STATE)) {
                mFileName.setText(R.string.text_downloading);
            } else if (intent.getAction().equals(DownloadService.ACTION_RETRY)) {
                // A positive count restarts the download at once; a count of 0 asks the user first
                // through retryConnect.
                int count = intent.getIntExtra("count", 0);
                if (count > 0) {
                    StartDownload();
                } else {
                    retryConnect();
                }
            }
        }

    };

    /**
     * Shows a dialog that is not cancelable, and its OK button restarts the download with the
     * saved FileInfo.
     */
    private void retryConnect() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.text_tip);
        dialog.setMessage(R.string.text_net_error);
        dialog.setCancelable(false);
        dialog.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        StartDownload();

                    }

                });

        if (!isFinishing()) {
            dialog.show();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops DownloadService so that a download does not keep running after this screen is
        // gone.
        Intent intent = new Intent(this, DownloadService.class);
        stopService(intent);
        unregisterReceiver(mReceiver);
        timer.cancel();
    }

    /**
     * Checks only that a file exists at the obb path; whether it is complete is judged by FileInfo
     * progress, and whether it is correct by CheckMd5.
     */
    boolean expansionFilesDelivered() {
        String path = ObbHelper.getInstance().getObbPath();
        File obbFile = new File(path);
        if (obbFile.exists() == false) {
            return false;
        }
        return true;
    }

    /**
     * The dialog is not cancelable and has only a button that opens the url, so the user cannot
     * get past it inside this screen.
     */
    private void updateApk(final String url) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.text_tip);
        dialog.setMessage(R.string.text_updateapk);
        dialog.setPositiveButton(R.string.text_go,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        openWeb(url);
                    }
                });
        dialog.setCancelable(false);
        dialog.show();
    }

    private void openWeb(String url) {
        // Set before leaving the app so that onResume shows the update dialog again when the user
        // comes back.
        isUpdateApk = true;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Stops the carousel timer and the download service before switching to AppActivity, then
     * finishes so that Back does not return here.
     */
    private void EnterGame() {
        timer.cancel();
        Intent service = new Intent(this, DownloadService.class);
        stopService(service);
        Intent intent = new Intent();
        intent.setClass(InitActivity.this, AppActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Sends the FileInfo stored by DBHelper to DownloadService under the "fileInfo" extra with
     * ACTION_DOWNLOAD; progress then comes back through mReceiver.
     */
    private void StartDownload() {
        FileInfo fileInfo = DBHelper.getInstance().getFileInfo();
        Intent intent = new Intent(this, DownloadService.class);
        intent.setAction(DownloadService.ACTION_DOWNLOAD);
        intent.putExtra("fileInfo", fileInfo);
        this.startService(intent);

    }

    /**
     * Hashes the expansion file on a worker thread, because hashing a large file on the UI thread
     * would freeze the screen, and posts MD5_RESULT to the handler.
     */
    private void CheckMd5() {
        mFileName.setText(R.string.text_check_data);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // If hashing throws, this stays "false", so the handler offers a new download
                // while the files are left where they are.
                String isCorret = "false";
                try {
                    String md5Str = MD5Util.getFileMD5String(new File(ObbHelper.getInstance().getObbPath()));
                    // On a mismatch, both the expansion file and the DBHelper database file are
                    // deleted before the user is asked to download again.
                    if (!md5Str.equals(md5)) {
                        isCorret = "false";
                        File obbFile = new File(ObbHelper.getInstance().getObbPath());
                        if (obbFile.isFile() && obbFile.exists()) {
                            obbFile.delete();
                        }
                        File dbFile = new File(DBHelper.getDbPath());
                        if (dbFile.isFile() && dbFile.exists()) {
                            dbFile.delete();
                        }
                    } else {
                        isCorret = "true";
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                Message msg = new Message();
                msg.what = MD5_RESULT;
                // The result travels as a String and is read back with Boolean.parseBoolean in the
                // handler.
                msg.obj = isCorret;
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Asks the check server on a worker thread which expansion file and apk apply, then hands the
     * parsed JSON to the handler as SHOW_RESPONSE.
     */
    private void sendRequestWithHttpClient() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = null;
                HttpPost httpPost = new HttpPost("http://check.server.example:5050/check");

                HttpResponse httpResponse = null;
                JSONObject jsonObject = new JSONObject();
                try {
                    String version = "1.12.0";
                    String source = "taiwan_vendor-android_gp_20180601";
                    // The request body is a JSON object with version and source fields.
                    jsonObject.put("version", version);
                    jsonObject.put("source", source);
                    httpPost.setHeader("Content-Type", "");
                    StringEntity requestEntity = new StringEntity(jsonObject.toString(), "utf-8");
                    httpPost.setEntity(requestEntity);
                    httpClient = new DefaultHttpClient();
                    // Any exception here leaves httpResponse null, which leads to the network
                    // error text below.
                    httpResponse = httpClient.execute(httpPost);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // A missing response or any status other than 200 only shows the error text;
                    // this method does not retry.
                    if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        HttpEntity entity = httpResponse.getEntity();
                        String response = EntityUtils.toString(entity, "utf-8");
                        // The body is parsed here on the worker thread; if parsing throws, the
                        // catch below only prints the trace and no message is sent.
                        jsonObject = new JSONObject(response);
                        Message msg = new Message();
                        msg.what = SHOW_RESPONSE;
                        msg.obj = jsonObject;
                        handler.sendMessage(msg);
                    } else {
                        // views may only be touched on the UI thread
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mFileName.setText(R.string.text_net_error);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * Created while the activity is constructed on the main thread, so it binds to the main looper
     * and every case below runs on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Advances the carousel the same way a left fling does.
                case CHANGE_PIC:
                    flipper.setInAnimation(AnimationUtils.loadAnimation(InitActivity.this, R.anim.right_in));// 这里是跳转动画设置，自行修改
                    flipper.setOutAnimation(AnimationUtils.loadAnimation(InitActivity.this, R.anim.left_out));
                    flipper.showNext();

                    pageNum++;
                    if (pageNum > 4) {
                        pageNum = 0;

                    }
                    pageControl.setCurrentPage(pageNum);


                    break;
                case SHOW_RESPONSE:
                    JSONObject jsonResult = (JSONObject) msg.obj;
                    md5 = jsonResult.optString("obbMd5", "");
                    String obbPath = jsonResult.optString("obbPath", "");
                    String apkPath = jsonResult.optString("apkPath", "");
                    // The byte count becomes whole megabytes through integer division before floor
                    // runs, for example 524288000 / 1024 / 1024 = 500, and 1500000 gives 1.
                    obbSize = (int) Math.floor(jsonResult.optInt("obbSize", 0) / 1024 / 1024);
                    FileInfo fileInfo = DBHelper.getInstance().getFileInfo();
                    boolean updatable = jsonResult.optBoolean("updatable", false);
                    // Defaults to true and is cleared only when the server sends no MD5.
                    ObbHelper.getInstance().setObbExist(true);
                    if ("".equals(md5) || md5 == null) {//不需要下載extension檔案
                        ObbHelper.getInstance().setObbExist(false);
                        EnterGame();
                        return;
                    }
                    // The apk counts as out of date when the server says it cannot be updated, or
                    // when the stored FileInfo version is set (not 0) and differs from ObbHelper's
                    // version.
                    if (!updatable || (fileInfo.getVersion() != 0 && fileInfo.getVersion() != ObbHelper.getInstance().getVersion())) {//不是最新版本，提示用戶下載最新的apk
                        mFileName.setText(R.string.text_cannot_update);
                        // Without an apkPath, the screen stays on the message with no way forward.
                        if (apkPath != null && !"".equals(apkPath)) {
                            downloadApkUrl = apkPath;
                            updateApk(downloadApkUrl);
                        }
                        return;
                    }
                    // With no download url, only the file already present is checked; on Android M
                    // and above, read permission is confirmed first.
                    if (obbPath == null || "".equals(obbPath)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (checkPermission(InitActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_READ_ASK_PERMISSIONS)) {
                                CheckMd5();
                            }
                        } else {
                            CheckMd5();
                        }
                        return;
                    }

                    // The url is stored in ObbHelper before the existence check below.
                    ObbHelper.getInstance().setURL(obbPath);
                    boolean isExist = expansionFilesDelivered();

                    // Offers a download when the file is missing or partial; for example, progress
                    // 300 of length 500 leads to the prompt rather than the hash check.
                    if (!isExist || (fileInfo.getProgress() < fileInfo.getLength())) {//不存在extension檔案或目前下載的extension檔案不完整，詢問用戶是否開始下載
                        mFileName.setText(R.string.text_miss_obb);
                        AskDownload(getString(R.string.text_ask_download1) + obbSize + getString(R.string.text_ask_download2));
                        return;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkPermission(InitActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_READ_ASK_PERMISSIONS)) {
                            CheckMd5();
                        }
                    } else {
                        CheckMd5();
                    }
                    break;
                case MD5_RESULT:
                    // Parses the "true" or "false" string posted by CheckMd5.
                    boolean isCorret = Boolean.parseBoolean((String) msg.obj);
                    if (isCorret) {//通過md5校驗，檔案正確直接進遊戲
                        mFileName.setText(R.string.text_check_correct);
                        EnterGame();
                    } else {//md5校驗失敗，刪除檔案重新下載
                        mFileName.setText(R.string.text_data_uncorrect);
                        // After a mismatch the files have been deleted, so the prompt leads to a
                        // full download.
                        AskDownload(getString(R.string.text_ask_download1) + obbSize + getString(R.string.text_ask_download2));
                    }
                    break;
            }
        }
    };

    /**
     * Off Wi-Fi, it asks before downloading and shows the size; cancelling exits the process. On
     * Wi-Fi it goes straight to the download dialog.
     */
    private void AskDownload(String msg) {
        if (!isWifiConnected(this)) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.text_tip);
            dialog.setMessage(msg);
            dialog.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showDownloadDialog(obbSize);
                        }
                    });
            dialog.setCancelable(true);
            dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    onDestroy();
                    finish();
                    System.exit(0);
                }
            });
            if (!isFinishing()) {
                dialog.show();
            }
        } else {
            showDownloadDialog(obbSize);
        }

    }

    /**
     * 檢測mainfest.permission 授權結果
     * 如果未授權，彈出對話方塊需用戶授權，如果授權拒絕不再提示，強制退出遊戲
     */
    public boolean checkPermission(Activity cont, String permission, int type) {
        // Below Android M, permissions are granted at install, so there is nothing to check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // In either rationale case, an explanation dialog is shown whose OK button requests the
        // permission with type as the request code; false tells the caller to wait for
        // onRequestPermissionsResult.
        if ((ContextCompat.checkSelfPermission(cont, permission)) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(cont, permission)) {
                showMsg(PERMISSION_TYPE, PERMISSION_TIPS.get(type), permission, type);
            } else {
                showMsg(PERMISSION_TYPE, PERMISSION_TIPS.get(type), permission, type);
            }
            return false;
        }
        return true;
    }

    /**
     * Builds one of three dialogs depending on type; permission and customType are used only by
     * PERMISSION_TYPE to repeat the request.
     */
    protected void showMsg(final int type, String message, final String permission, final int customType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.text_tip);
        builder.setMessage(message);
        builder.setIcon(R.mipmap.icon);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (type == QUIT_TYPE) {
                    // The quit dialog leads to a second dialog that points the user to settings
                    // instead of closing.
                    showMsg(SET_PERMISSION, GO_TO_SETPANEL, null, 0);
                } else if (type == SET_PERMISSION) {
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // From GINGERBREAD onward, the app details page is opened by its settings
                    // action and a package uri.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                    } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                        intent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
                    }
                    // Marks that settings were opened, so that onResume restarts checkConnectState
                    // when the user returns.
                    isOpenAppCenter=true;
                    startActivity(intent);
                } else {
                    ActivityCompat.requestPermissions(InitActivity.this, new String[]{permission}, customType);
                }
            }
        });
        // Only the permission dialog gets a cancel button, and that button ends the process.
        if (type == PERMISSION_TYPE) {
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onDestroy();
                    finish();
                    System.exit(0);
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });
        }

        if (!isFinishing()) {
            builder.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean isAsk = false;
        switch (requestCode) {
            case REQUEST_WRITE_ASK_PERMISSIONS:
                // Read after a denial: false here means the system will no longer show the prompt,
                // so the user is sent toward settings instead of being asked again.
                isAsk = ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // Once write access is granted, the same setup as in checkConnectState runs and
                // the server request starts.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ObbHelper.getInstance().onCreate(this);
                    DBHelper.getInstance().onCreate(this);
                    sendRequestWithHttpClient();
                } else {
                    if (!isAsk) {
                        showMsg(QUIT_TYPE, READ_WRITE_PERMISSION_DENIED, null, 0);
                    } else {
                        showMsg(PERMISSION_TYPE, PERMISSION_TIPS.get(requestCode), Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode);
                    }
                }
                break;
            case REQUEST_READ_ASK_PERMISSIONS:
                isAsk = ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE);
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Read access was asked for only just before hashing, so the hash check runs
                    // once it is granted.
                    CheckMd5();
                } else {
                    if (!isAsk) {
                        showMsg(QUIT_TYPE, READ_WRITE_PERMISSION_DENIED, null, 0);
                    } else {
                        showMsg(PERMISSION_TYPE, PERMISSION_TIPS.get(requestCode), Manifest.permission.READ_EXTERNAL_STORAGE, requestCode);
                    }
                }
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Applies the immersive flags again when focus returns, since dialogs and other windows
        // can bring the system bars back.
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

    }

    /**
     * 判斷Wifi是否連線
     */
    public static boolean isWifiConnected(Context context) {
        // Looks only at the Wi-Fi network's state, regardless of which network is active.
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWiFiNetworkInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWiFiNetworkInfo != null && mWiFiNetworkInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Shows the custom download dialog with the size in megabytes, and its button starts
     * DownloadService. The window is sized after show() so that the attributes apply to the
     * created window.
     */
    private void showDownloadDialog(int obbSize) {
        downloadDialog = new DownloadDialog(this);
        downloadDialog.setMessage(getString(R.string.text_downloadmessage) + obbSize + "M");
        downloadDialog.setDownloadOnclickListener(getString(R.string.text_downloadbutton),
                new DownloadDialog.onDownloadOnclickListener() {
                    @Override
                    public void onDownloadClick() {
                        StartDownload();
                        downloadDialog.dismiss();
                    }
                });
        downloadDialog.show();
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int mScreenHeight = dm.heightPixels;
        int mScreenWidth = dm.widthPixels;
        WindowManager.LayoutParams p = downloadDialog.getWindow()
                .getAttributes();// 獲取對話方塊當前的引數值

        // Scales the dialog by the screen-to-design ratio; the multiplication comes first so
        // integer division keeps precision. A screen exactly DESIGN_WIDTH wide gives a width of
        // 534 pixels.
        p.width = mScreenWidth * 534 / AppActivity.DESIGN_WIDTH;
        p.height = mScreenHeight * 439 / AppActivity.DESIGN_HEIGHT;
        downloadDialog.getWindow().setAttributes(p);
    }

    @Override
    protected void onResume() {

        // Returning from the browser without updating brings the required update dialog back.
        if (isUpdateApk) {
            updateApk(downloadApkUrl);
        }

        // Returning from the settings page reruns the connection and permission checks once.
        if(isOpenAppCenter){
            checkConnectState();
            isOpenAppCenter=false;
        }
        super.onResume();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is intercepted with a confirmation dialog; OK ends the process, and cancel just
        // closes the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.text_tip);
            dialog.setMessage(R.string.text_back);
            dialog.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,int which){
                        onDestroy();
                        System.exit(0);
                    }
                    });
            dialog.setCancelable(true);
            dialog.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog,int which){

                }
            });
            if(!isFinishing()){
                dialog.show();
            }
            // Returning true consumes Back, so the activity is not finished by the default
            // handling.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reports whether the active network is connected; it is used before the server request and
     * logs the result under TAG.
     */
    public static boolean checkNetWorkStatus(Context context) {
        boolean netStatus = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            netStatus = true;
            Log.i(TAG, "The net was connected");
        } else {
            netStatus = false;
            Log.i(TAG, "The net was bad!");
        }
        return netStatus;
    }

}
