/*
 * Downloads the rest of the OBB file on a worker thread with an HTTP range request, writing each
 * chunk at its offset in the preallocated local file. mFinished counts bytes from the saved
 * offset. Progress is broadcast as UPDATE intents and written through DBHelper roughly every half
 * second, on pause and at end of stream. The service controls the task only through the volatile
 * isPause and isFinished flags. Any failure posts MSG_RETRY to the service handler, so the context
 * passed in must be the DownloadService.
 */
package com.elmerio.apk_download;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载
 */
public class DownloadTask {

    /**
     * Volatile because the service sets isPause from its own thread while DownloadThread reads it
     * in the copy loop.
     */
    public volatile boolean isPause;
    public volatile boolean isFinished;
    private Context mContext;
    private FileInfo mFileInfo;

    private int mFinished;

    private DBHelper mHelper;


    public DownloadTask(Context context, FileInfo fileInfo) {
        mContext = context;
        mFileInfo = fileInfo;
        mHelper = DBHelper.getInstance();
        isPause = false;
        isFinished = false;
    }

    public void download() {
        Log.d("测试","download");
        new DownloadThread(mFileInfo).start();
    }

    /**
     * 下载线程
     */
    class DownloadThread extends Thread {

        private FileInfo data;

        public DownloadThread(FileInfo fileInfo) {
            data = fileInfo;
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            RandomAccessFile raf = null;
            InputStream input = null;
            try {
                //建立与服务器的连接
                URL url = new URL(ObbHelper.getInstance().getURL());
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Accept-Encoding", "identity");
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                conn.setRequestMethod("GET");
                int start = data.getProgress();//读取已经下载到的位置
                int end = data.getLength();
                // Example: saved progress 1000 and length 5000 give the header bytes=1000-5000,
                // and the file pointer below moves to offset 1000 to match.
                conn.setRequestProperty("Range", "bytes=" + start + "-" + end);//断点续传！
                //填写响应范围头，只下载剩下的部分
                File file = new File(ObbHelper.getInstance().getObbPath());
                raf = new RandomAccessFile(file, "rwd");
                raf.seek(start);//跳转到指定的字节
                Intent updateIntent = new Intent(DownloadService.ACTION_UPDATE);
                mFinished = start;//同读取到的进度（在因为忽然间断开之前）

                // Only a 206 partial response is accepted; a server that ignores Range and answers
                // 200 with the whole file is handled like a failure and retried.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {//响应成功
                    input = conn.getInputStream();
                    byte[] buffer = new byte[1024 * 1024 * 4];//读写单位：4MB
                    long time = System.currentTimeMillis();//获取当前时间
                    while (true) {

                        //读取数据到本地储存
                        int len = input.read(buffer);
                        if (len == -1) {
                            // Example: 2,097,152 of 8,388,608 bytes gives finished 25.0, current
                            // 2.0 and total 8.0, the last two in megabytes.
                            updateIntent.putExtra("finished", 100.f * mFinished / mFileInfo.getLength());
                            updateIntent.putExtra("current", (float)mFinished / 1024 / 1024);
                            updateIntent.putExtra("total", (float)mFileInfo.getLength() / 1024 / 1024);
                            // Persists the final count so a later start reads full progress, and
                            // isFinished then lets the service start a new task.
                            mHelper.upgrade(ObbHelper.getInstance().getVersion(), mFinished, mFileInfo.getLength());
                            mContext.sendBroadcast(updateIntent);
                            isFinished = true;
                            break;
                        }
                        raf.write(buffer, 0, len);
                        mFinished += len;
                        //每隔0.5秒发送一次广播
                        if ((System.currentTimeMillis() - time) > 500) {
                            time = System.currentTimeMillis();
                            updateIntent.putExtra("finished", 100.f * mFinished / mFileInfo.getLength());
                            updateIntent.putExtra("current", (float)mFinished / 1024 / 1024);
                            updateIntent.putExtra("total", (float)mFileInfo.getLength() / 1024 / 1024);
                            mContext.sendBroadcast(updateIntent);
                            Log.d("测试",mFinished*100/mFileInfo.getLength()+"");
                            // Periodic saves limit how much is lost on failure: after an exception
                            // the next attempt resumes from the last saved offset and rewrites the
                            // bytes after it.
                            mHelper.upgrade(ObbHelper.getInstance().getVersion(), mFinished, mFileInfo.getLength());
                        }

                        //在下载暂停时，保存下载进度到数据库
                        if (isPause) {
                            mHelper.upgrade(ObbHelper.getInstance().getVersion(), mFinished, mFileInfo.getLength());
                            updateIntent.putExtra("finished", 100.f * mFinished / mFileInfo.getLength());
                            updateIntent.putExtra("current", (float)mFinished / 1024 / 1024);
                            updateIntent.putExtra("total", (float)mFileInfo.getLength() / 1024 / 1024);
                            mContext.sendBroadcast(updateIntent);
                            // Leaving without setting isFinished keeps the task marked paused,
                            // which lets onStartCommand start a new one from the saved progress.
                            break;
                        }
                    }
                } else {
                    ((DownloadService) mContext).mHandler.obtainMessage(DownloadService.MSG_RETRY, null).sendToTarget();
                }
            } catch (Exception e) {
                ((DownloadService) mContext).mHandler.obtainMessage(DownloadService.MSG_RETRY, null).sendToTarget();
            } finally {
                try {
                    //关闭资源
                    if (raf != null) {
                        raf.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                }
            }
        }
    }
}
