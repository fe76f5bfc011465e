/*
 * Persists download progress as a fixed 12-byte file of three big-endian ints: version, progress
 * and length, in that order. The file sits under the app package's folder in the external storage
 * obb directory. onCreate must run first, because it records the package name and the file path
 * that every other method reads, and it seeds the file with zeros when it is missing. upgrade
 * overwrites all three values at once, getFileInfo reads them back, and CheckInfo decides whether
 * a saved record may be resumed.
 */
package com.elmerio.apk_download;

import android.content.Context;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 下载数据管理
 */
public class DBHelper {

    private static DBHelper instance = null;
    private static String packageName;
    private static String dbFileStr;
    private static final String DB_PATH = "/Android/obb/";
    private static final String DB_NAME = "/download.db";

    public static String getDbPath() {
        return dbFileStr;
    }

    public static String getPackageName() {
        return packageName;
    }

    public static DBHelper getInstance() {
        if(instance == null) {
            instance = new DBHelper();
        }
        return instance;
    }

    public void onCreate(Context context)
    {
        packageName = context.getPackageName();
        File sdFile = Environment.getExternalStorageDirectory();
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File destDir = new File(sdFile.toString() + DB_PATH + packageName);
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
        }
        // The path is set whether or not storage is mounted, and DownloadService also reads
        // getPackageName when its class is first loaded.
        dbFileStr = sdFile.toString() + DB_PATH + packageName + DB_NAME;
        File dbFile = new File(dbFileStr);

        if(!dbFile.exists())
        {
            try {
                dbFile.createNewFile();
                try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(dbFile.getAbsolutePath()))) {
                    dos.writeInt(0);
                    dos.writeInt(0);
                    dos.writeInt(0);
                }
            }catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
    //比较DB文件中的现有信息和当前版本：进度为0或版本一致时返回true
    public static boolean CheckInfo(FileInfo oldInfo,int curVersion,String curOBBName)//todo:OBB名字也应该作为区分标准，目前没有
    {
        // Example: a saved record of version 3 with progress 500, checked against current version
        // 4, gives false; the same record with progress 0 gives true.
        return oldInfo.getProgress() == 0 || oldInfo.getVersion() == curVersion;
    }

    //升级DB(写入最新下载的信息)
    public void upgrade(int version,int progress,int length)
    {
        File dbFile = new File(dbFileStr);
        try
        {
            if(!dbFile.exists())
                dbFile.createNewFile();
            // FileOutputStream truncates the file, so each call replaces the whole 12-byte record
            // rather than appending to it.
            try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(dbFile.getAbsolutePath()))) {
                dos.writeInt(version);
                dos.writeInt(progress);
                dos.writeInt(length);
            }
        }catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    //读取DB文件
    public FileInfo getFileInfo()
    {
        // Requires onCreate to have set dbFileStr; with a null path the File constructor throws
        // NullPointerException.
        File dbFile = new File(dbFileStr);
        FileInfo fileInfo = null;
        try{
            if(!dbFile.exists()) {
                upgrade(0,0,0);
                return new FileInfo(0,0,0);
            }
            try (DataInputStream dis = new DataInputStream(new FileInputStream(dbFile.getAbsolutePath()))) {
                int version = dis.readInt();
                int progress = dis.readInt();
                int length = dis.readInt();
                fileInfo = new FileInfo(version,progress,length);
            }
        }catch (IOException e)
        {
            e.printStackTrace();
        }
        // Null when reading fails, for example on an EOFException from a file shorter than 12
        // bytes, so callers must handle a null result.
        return fileInfo;
    }
}
