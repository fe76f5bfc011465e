/*
 * Keeps SDK data in three private SharedPreferences files: a free-form temp store, one ghost
 * account id and a fixed set of eight user fields. getInstance must be called first with a
 * Context. It opens all three files once, and later calls ignore their context. User data can be
 * saved from a JSON string, which setJosnUser parses into a KiyuUserDAO for setUser to store.
 * getUser reads the fields back, with "" for missing ones, and resetUser then derives the account
 * name, account type and login flag. Every write uses commit, so it finishes on disk before
 * returning.
 */
package com.belvifen.sdk.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.belvifen.sdk.entity.KiyuUserDAO;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedPreferencesManager {

    private static String GHOST_FILE="com.belvifen.private.ghost";
    private static String USER_FILE="com.belvifen.private.user";
    private static String TEMP_FILE="com.belvifen.private.temp";

    private static SharedPreferences sharedPreferencesUser;
    private static SharedPreferences sharedPreferencesGhost;
    private static SharedPreferences sharedPreferencesTemp;

    private static SharedPreferencesManager sharedPreferencesManager;
    /**
     * Only the first call opens the files; a context passed later is not used.
     */
    public static SharedPreferencesManager getInstance(Context context){
        if(sharedPreferencesManager==null){
            sharedPreferencesManager=new SharedPreferencesManager();
            sharedPreferencesUser=context.getSharedPreferences(USER_FILE,Context.MODE_PRIVATE);
            sharedPreferencesGhost=context.getSharedPreferences(GHOST_FILE,Context.MODE_PRIVATE);
            sharedPreferencesTemp=context.getSharedPreferences(TEMP_FILE,Context.MODE_PRIVATE);
        }

        return sharedPreferencesManager;
    }

    //<=========================< 暫存區 >============================>

    /** 設定暫存 */
    public void setTemp(String key,String value){
        // commit writes synchronously; its boolean result is ignored.
        sharedPreferencesTemp.edit().putString(key,value).commit();
    }

    /** 取得暫存 */
    public String getTemp(String key){
        // A key that was never set returns "".
        return sharedPreferencesTemp.getString(key,"");
    }
    //<=========================< 暫存區 >============================>

    //<======================< 幽靈帳號區 >===========================>

    /** 設定幽靈帳號 */
    public void setGhostUser(String ghostId){
        sharedPreferencesGhost.edit().putString("ghostId",ghostId).commit();
    }

    /** 取得幽靈帳號 */
    public String getGhostUser(){
        return sharedPreferencesGhost.getString("ghostId","");
    }

    /** 清空幽靈帳號 */
    public void clearGhostUser(){
        // Writes "" instead of removing the key, so getGhostUser returns "" whether the id was
        // cleared or never set.
        sharedPreferencesGhost.edit().putString("ghostId","").commit();
    }

    //<======================< 幽靈帳號區 >===========================>

    //<=====================< 使用者資料區 >==========================>
    /** 設定使用者資料 JSON */
    public boolean setUser(String jsonUser){
        // If the JSON is invalid, setJosnUser returns null, nothing is saved and the result is
        // false. Keys missing from the JSON keep the values a new KiyuUserDAO starts with.
        KiyuUserDAO curUser=setJosnUser(new KiyuUserDAO(),jsonUser);
        return curUser==null?false:setUser(curUser);
    }

    /** 設定使用者 */
    public boolean setUser(KiyuUserDAO curUser){
        // Stores all eight fields and returns true whatever commit reports.
        sharedPreferencesUser.edit().putString("token",curUser.token)
                .putString("userId",curUser.userId)
                .putString("gameUserId",curUser.gameUserId)
                .putString("userPhone",curUser.userPhone)
                .putString("userEmail",curUser.userEmail)
                .putString("userName",curUser.userName)
                .putString("ghostId",curUser.ghostId)
                .putString("userPower",curUser.userPower)
                .commit();
        return true;
    }

    /** 清空使用者 */
    public boolean clearUser(){
        // Blanks every field with "" rather than removing keys, which getUser reads the same as
        // absent ones.
        sharedPreferencesUser.edit().putString("token","")
                .putString("userId","")
                .putString("gameUserId","")
                .putString("userPhone","")
                .putString("userEmail","")
                .putString("userName","")
                .putString("ghostId","")
                .putString("userPower","")
                .commit();
        return true;
    }
    /** 取得使用者 */
    public KiyuUserDAO getUser(){
        KiyuUserDAO curUser=new KiyuUserDAO();
        curUser.token=sharedPreferencesUser.getString("token","");
        curUser.userId=sharedPreferencesUser.getString("userId","");
        curUser.gameUserId=sharedPreferencesUser.getString("gameUserId","");
        curUser.userPhone=sharedPreferencesUser.getString("userPhone","");
        curUser.userEmail=sharedPreferencesUser.getString("userEmail","");
        curUser.userName=sharedPreferencesUser.getString("userName","");
        curUser.ghostId=sharedPreferencesUser.getString("ghostId","");
        curUser.userPower=sharedPreferencesUser.getString("userPower","");

        // Unless userPower is "1", ghostId comes from the separate ghost file, not the user file.
        // For example, with no saved user, userPower is "" and getGhostUser supplies the id.
        if(!curUser.userPower.equals("1")){
            curUser.ghostId=getGhostUser();
        }
        curUser=resetUser(curUser);
        return curUser;
    }
    /** 整理使用者資料 */
    public KiyuUserDAO resetUser(KiyuUserDAO curUser){
        // The checks run in order and later ones overwrite earlier ones, so email wins over phone,
        // and phone over userId. For example, userId "u1", phone "0912" and email "" give
        // userAccountName "0912" and isType "Phone". If all three are empty, neither field is
        // changed. isLogin is only ever set to true here, never reset to false.
        if(!TextUtils.isEmpty(curUser.userId)){
            curUser.userAccountName=curUser.userName;
            curUser.isType="Other";
        }
        if(!TextUtils.isEmpty(curUser.userPhone)){
            curUser.userAccountName=curUser.userPhone;
            curUser.isType="Phone";
        }
        if(!TextUtils.isEmpty(curUser.userEmail)){
            curUser.userAccountName=curUser.userEmail;
            curUser.isType="Email";
        }
        if(!TextUtils.isEmpty(curUser.token)){
            curUser.isLogin=true;
        }
        return curUser;
    }

    /** 設定使用者資料 JSON 格式 */
    public KiyuUserDAO setJosnUser(KiyuUserDAO curUser,String jsonString){
        try {
            JSONObject jsonObject=new JSONObject(jsonString);
            if(!jsonObject.isNull("token")) curUser.token=jsonObject.getString("token");
            if(!jsonObject.isNull("userId")) curUser.userId=jsonObject.getString("userId");
            if(!jsonObject.isNull("gameUserId")) curUser.gameUserId=jsonObject.getString("gameUserId");
            if(!jsonObject.isNull("userPhone")) curUser.userPhone=jsonObject.getString("userPhone");
            if(!jsonObject.isNull("userEmail")) curUser.userEmail=jsonObject.getString("userEmail");
            if(!jsonObject.isNull("userName")) curUser.userName=jsonObject.getString("userName");
            if(!jsonObject.isNull("ghostId")) curUser.ghostId=jsonObject.getString("ghostId");
            if(!jsonObject.isNull("userPower")) curUser.userPower=jsonObject.getString("userPower");
            return curUser;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    //<=====================< 使用者資料區 >==========================>
}
