/*
 * Holds settings shared by the download threads: the app's version code and the OBB file name and
 * path derived from it, plus the URL, fallback size and existence flag that callers set. onCreate
 * must run before getObbPath, getObbName or getVersion return useful values.
 */
package com.elmerio.apk_download;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;

public class ObbHelper {
    private static ObbHelper instance = null;
    private String obbFileName;
    private String obbFilePath;
    private int version;

    private int obbSize;
    private static final String EXP_PATH = "/Android/obb/";
    private String requireURL;
    private boolean obbExist = true;

    public void setObbExist(boolean obbExist)
    {
        this.obbExist = obbExist;
    }
    public boolean getObbExist()
    {
        return obbExist;
    }
    public void onCreate(Context context)
    {
        String MyPackageName = context.getPackageName();
        try {
            // If the package lookup fails, version stays 0 and the file name below is built with
            // 0.
            version = context.getPackageManager().getPackageInfo(MyPackageName, 0).versionCode;//获取本应用的版本号
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        File sdFile = Environment.getExternalStorageDirectory();	//SD (storage/emulated/0)

        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))//确保有在外储存的空间
        {
            File destDir = new File(sdFile.toString() + EXP_PATH + MyPackageName);//外部储存空间中本应用的obb目录
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
            // Example: version 7 for package a.b gives main.7.a.b.obb; when storage is not
            // mounted, neither name nor path is set and both stay null.
            obbFileName = "main." + version + "." + MyPackageName + ".obb";//obb文件的命名规则： main.版本号.包名.obb
            obbFilePath = destDir + File.separator + obbFileName;
        }
    }

    public static ObbHelper getInstance() {
        if(instance == null) {
            instance = new ObbHelper();
        }
        return instance;
    }

    public String getObbName()
    {
        return obbFileName;
    }

    public String getObbPath()
    {
        return obbFilePath;
    }

    public int getVersion()
    {
        return version;
    }

    public void setURL(String requireURL)
    {
        this.requireURL = requireURL;
    }

    public String getURL()
    {
        return requireURL;
    }

    public int getObbSize(){return obbSize;}

    /**
     * InitThread falls back to this size only when the server reports no positive content length.
     */
    public void setObbSize(int obbSize){this.obbSize = obbSize;}
}
