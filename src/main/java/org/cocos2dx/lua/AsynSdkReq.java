/*
 * Base class for platform SDK handlers driven from Lua. Subclasses implement init, request
 * dispatch and the help-button hooks, call parseReq to read a command and its arguments, and
 * report back through setRet, which builds the result JSON and calls the Lua global function.
 * parseReq stores the command in mSdkCmd, so the short setRet overload tags a result with the last
 * parsed command; a result for an earlier command needs the overload that takes cmd. The lifecycle
 * hooks do nothing unless overridden.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.belvifen.ptpt.gp.R;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 平台SDK请求的基类：解析Lua端的请求，把结果交回Lua端。
 * 请求：{"cmd": 命令号, "data": {参数}}（无参数时可省略data）；
 * 结果交给Lua全局函数 LUA_RET_FUNCTION：{"cmd", "ret", "state", "code", "data"}。
 */
public abstract class AsynSdkReq {

    public static final String LUA_RET_FUNCTION = "onSdkRet";

    public Activity curActivity;
    protected int mSdkCmd;
    protected boolean isSdkInit = false;
    protected int initSdkRetCode;

    public abstract void init(Activity curActivity);

    public abstract void doSdkReq(JSONObject json);

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    protected void onResume() {
    }

    public abstract void setFAQs();

    public abstract int GetFAQsBtnRes();

    //读取一个请求：命令号存入mSdkCmd，返回参数；格式不对时返回null
    protected JSONObject parseReq(JSONObject json) {
        if (json == null) {
            return null;
        }
        try {
            // A missing or non-integer cmd throws and the method returns null, and so does a data
            // value that is not an object. A request without data yields an empty object, so
            // callers can tell a malformed request (null) from one with no arguments.
            mSdkCmd = json.getInt("cmd");
            return json.has("data") ? json.getJSONObject("data") : new JSONObject();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    protected void setRet(int ret, int state, int code, String data) {
        setRet(ret, state, code, data, mSdkCmd);
    }

    protected void setRet(int ret, int state, int code, String data, int cmd) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("cmd", cmd);
            obj.put("ret", ret);
            obj.put("state", state);
            obj.put("code", code);
            // A null data leaves the key out instead of writing a JSON null.
            if (data != null) {
                obj.put("data", data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(LUA_RET_FUNCTION, obj.toString());
    }

    //退出游戏：确认后结束
    protected void doSdkQuit(JSONObject json) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(curActivity);
        dialog.setTitle(R.string.text_tip);
        dialog.setMessage(R.string.text_back);
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                curActivity.finish();
            }
        });
        dialog.setCancelable(true);
        dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // Skipping the dialog when the activity is finishing avoids attaching a dialog to a window
        // that is going away.
        if (!curActivity.isFinishing()) {
            dialog.show();
        }
    }
}
