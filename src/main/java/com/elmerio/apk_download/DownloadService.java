/*
 * Runs the OBB download in two stages driven by intents. A DOWNLOAD intent starts an InitThread
 * that issues a GET to learn the file size, preallocates the local file and posts MSG_INIT with
 * the updated FileInfo. The handler then broadcasts STATE and starts a DownloadTask, held in the
 * static mTask so that a running task is not duplicated. A STOP intent sets that task's pause
 * flag, and any failed connection posts MSG_RETRY, which clears mTask and broadcasts the remaining
 * retry count.
 */
package com.elmerio.apk_download;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载服务
 */

public class DownloadService extends Service {

    public static final String ACTION_DOWNLOAD = "DOWNLOAD"; //下载
    public static final String ACTION_UPDATE = "UPDATE"; //下载进度更新
    public static final String ACTION_RETRY = "RETRY"; //重试
    public static final String ACTION_STOP = "STOP"; //停止下载
    public static final String ACTION_STATE = "STATE"; //改变下载状态
    /**
     * Computed once when the class loads, so DBHelper.onCreate must have run before then;
     * otherwise the path ends with the text null.
     */
    public static final String DOWNLOAD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/obb/" +
            DBHelper.getPackageName(); //下载目录

    public static final int MSG_INIT = 0;
    public static final int MSG_RETRY = 1;

    private static DownloadTask mTask;//采用static来唯一化一个Task，避免重复开启下载线程

    /**
     * Decremented by each MSG_RETRY and reset to 2 after a successful connection in InitThread;
     * its value is only reported in the RETRY broadcast.
     */
    private static int retryCnt = 2;//尝试重试倒计时，默认2次

    /**
     * Built with the default Handler constructor on the thread that creates the service, so
     * handleMessage runs on that thread's looper, not on the worker threads that post to it.
     */
    public MyHandler mHandler = new MyHandler(this);

    static class MyHandler extends Handler {//采用静态内部类，避免发生内存泄漏

        WeakReference<DownloadService> mService;//借助弱引用持有service，防止内存泄漏

        MyHandler(DownloadService service)
        {
            mService = new WeakReference<DownloadService>(service);
        }

        @Override
        public void handleMessage(Message msg)
        {
            DownloadService service = mService.get();
            switch (msg.what)
            {
                case MSG_INIT:
                {
                    FileInfo fileInfo = (FileInfo) msg.obj;
                    Intent stateIntent = new Intent(DownloadService.ACTION_STATE);
                    service.sendBroadcast(stateIntent);
                    // mTask is only replaced here, after InitThread succeeds, so until this
                    // message is handled onStartCommand still sees the old task.
                    mTask = new DownloadTask(service,fileInfo);
                    mTask.download();//用给予的Service当作context来开启线程
                    break;
                }
                case MSG_RETRY://线程下载失败，进行重试
                {
                    retryCnt --;
                    mTask = null;//释放掉上个mTask，不然onStartCommand的时候会继续使用无效的上次mTask

                    Intent retryIntent = new Intent(DownloadService.ACTION_RETRY);
                    retryIntent.putExtra("count",retryCnt);
                    service.sendBroadcast(retryIntent);//广播通知重试
                    break;
                }

            }
        }
    }

    /*
    *初始化下载线程
    */

    private class InitThread extends Thread //在连接的时候使用该辅助线程
    {
        private FileInfo mFileInfo;

        public InitThread(FileInfo fileInfo)
        {
            mFileInfo = fileInfo;
        }

        @Override
        public void run()
        {
            HttpURLConnection conn = null;
            RandomAccessFile raf = null;
            try
            {
                //连接资源
                URL url = new URL(ObbHelper.getInstance().getURL());
                conn = (HttpURLConnection) url.openConnection();
                // Identity encoding keeps getContentLength equal to the byte count written to disk
                // rather than a compressed size.
                conn.setRequestProperty("Accept-Encoding", "identity");
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                conn.setRequestMethod("GET");
                int code = conn.getResponseCode();
                int length = -1;
                if(code == HttpURLConnection.HTTP_OK)//成功响应
                {
                    length = conn.getContentLength();//服务器响应请求的资源大小
                    // getContentLength returns -1 when the server sends no size; in that case, and
                    // for 0, the size stored through setObbSize is used instead.
                    if(length <= 0)
                        length = ObbHelper.getInstance().getObbSize();//使用预先设置的OBB文件尺寸
                }
                else
                {
                    mHandler.obtainMessage(MSG_RETRY, null).sendToTarget();
                    return;
                }
                retryCnt = 2;//连接成功，恢复可以重试的次数

                //服务器上存在文件，随即在本地创建文件夹和创建空文件
                File dir = new File(DOWNLOAD_PATH);
                if (!dir.exists()) {
                    dir.mkdir();
                }
                File file = new File(ObbHelper.getInstance().getObbPath());
                if (!file.exists()) {
                    file.createNewFile();
                }

                //随机写入文件
                raf = new RandomAccessFile(file, "rwd");
                // Sizes the local file to the full length up front so DownloadTask can seek to any
                // saved offset and write there; a longer existing file is cut to this length.
                raf.setLength(length);//设置文件长度
                mFileInfo.setLength(length);//给FileInfo设置OBB文件的尺寸
                // The FileInfo keeps its saved progress, so the task resumes from that offset with
                // the new length.
                mHandler.obtainMessage(MSG_INIT,mFileInfo).sendToTarget();//发布消息给主线程
            }catch (Exception e) {
                e.printStackTrace();
                mHandler.obtainMessage(MSG_RETRY, null).sendToTarget();
            } finally {
                try {
                    //关闭资源
                    if (raf != null) {
                        raf.close();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            if (ACTION_DOWNLOAD.equals(intent.getAction())) {
                // A new InitThread starts only when no task exists or the last one paused or
                // finished, so a running download ignores repeated DOWNLOAD intents.
                if (mTask == null || mTask.isPause || mTask.isFinished) {
                    FileInfo fileInfo = (FileInfo) intent.getSerializableExtra("fileInfo");
                    new InitThread(fileInfo).start();//辅助线程用于连接资源
                }
            } else if (ACTION_STOP.equals(intent.getAction())) {
                FileInfo fileInfo = (FileInfo) intent.getSerializableExtra("fileInfo");
                if (mTask != null && !mTask.isPause && !mTask.isFinished) {
                    Log.d("测试","ACTION_STOP:"+fileInfo.toString());
                    if (mTask != null) {
                        // The download loop checks this flag after each chunk and saves progress
                        // before it stops.
                        mTask.isPause = true;
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }



    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
