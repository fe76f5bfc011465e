/*
 * Runs the game screen as a full-screen activity that keeps the display on. Its content is a
 * WebviewLayout that holds a floating help button, and it passes Lua requests on to the platform
 * handler. onCreate must run first, because it sets the static currentActivity and builds the
 * static sdkHandler that doSdkReq, the lifecycle callbacks and the help button all use. Requests
 * are moved onto the UI thread before the handler sees them, and activity results and resumes are
 * forwarded to the same handler.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.json.JSONException;
import org.json.JSONObject;

import weiget.WebviewLayout;

/**
 * 游戏主界面：内容是一个放客服按钮的WebviewLayout。
 * Lua端以静态方法 doSdkReq(String) 发送请求，交给 PfHandlerImp 处理。
 */
public class AppActivity extends Activity {

    //Lua端设计分辨率（与InitActivity的下载对话框同一基准）
    public static final int DESIGN_WIDTH = 1212;
    /**
     * Screen pixels divided by these give the scale for frames sent from Lua; for example, a
     * 1920-pixel-wide display scales x by about 1.58.
     */
    public static final int DESIGN_HEIGHT = 682;

    /**
     * This is static so the Lua bridge can reach the activity without an instance; it stays null
     * until onCreate runs.
     */
    public static Activity currentActivity;
    private static AsynSdkReq sdkHandler;

    private WebviewLayout faqsLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        currentActivity = this;

        FrameLayout frameLayout = new FrameLayout(this);
        faqsLayout = new WebviewLayout(this);
        frameLayout.addView(faqsLayout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(frameLayout);

        sdkHandler = new PfHandlerImp();
        sdkHandler.init(this);
    }

    //Lua端调用：一个请求（JSON）
    public static void doSdkReq(final String json) {
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the JSON does not parse, obj stays null and is still passed on; parseReq in
                // AsynSdkReq returns null for a null request.
                JSONObject obj = null;
                try {
                    obj = new JSONObject(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sdkHandler.doSdkReq(obj);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        sdkHandler.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        sdkHandler.onActivityResult(requestCode, resultCode, data);
    }

    //frame：{"x", "y", "width", "height"}，设计分辨率下的坐标（左上角为原点）
    public void showFAQsButton(JSONObject frame) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int x = frame.optInt("x");
        int y = frame.optInt("y");
        // Clearing first means a repeated call replaces the button instead of adding a second one.
        faqsLayout.removeAllViews();
        // The frame goes in as left, top, right, bottom in design units, together with the
        // horizontal and vertical screen-to-design ratios. For example, x=100 and width=200 give
        // left 100 and right 300, and a 2424-pixel-wide screen gives a horizontal ratio of 2.0.
        faqsLayout.setLocation(new int[]{x, y, x + frame.optInt("width"), y + frame.optInt("height")},
                (float) dm.widthPixels / DESIGN_WIDTH, (float) dm.heightPixels / DESIGN_HEIGHT, 0, 0);
        ImageView button = new ImageView(this);
        button.setTag("faqsButton");
        button.setImageResource(sdkHandler.GetFAQsBtnRes());
        button.setScaleType(ImageView.ScaleType.FIT_XY);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sdkHandler.setFAQs();
            }
        });
        faqsLayout.addView(button);
    }

    public void hideFAQsButton() {
        faqsLayout.removeAllViews();
    }
}
