/*
 * Downloads a file from the URL in the "path" extra through the streaming syncVersion call and
 * writes it to 51hd.apk in the app's private files directory, reporting progress by broadcast. No
 * observeOn is used, so onNext reads the network stream and writes the file on an RxJava io thread
 * rather than the main thread. Each broadcast carries an int "progress" extra: a percentage while
 * writing, 100 at the end when the length is unknown, and -1 on failure.
 */
package com.calleria.application.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.calleria.application.netrequest.NetWorkManager;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

public class DownLoadService extends Service {

    /**
     * One Intent is reused for all progress broadcasts; only its "progress" extra changes.
     */
    protected Intent broadCast = new Intent("application.version.sync.progress");

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String path = intent.getExtras().getString("path");
        NetWorkManager.getRequest().syncVersion(path)
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<ResponseBody>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        InputStream is = responseBody.byteStream();
                        // contentLength() is -1 when the server gives no length, which the
                        // progress formula below checks for.
                        long contentLength = responseBody.contentLength();
                        // 存在应用私有目录，其它应用不能在安装前替换
                        String path = getFilesDir() + File.separator + "51hd.apk";
                        File file = new File(path);
                        // A failed createNewFile is only logged. FileOutputStream below creates
                        // the file itself when it is missing and truncates any old content.
                        if (!file.exists()) {
                            try {
                                file.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        FileOutputStream output = null;
                        try {
                            output = new FileOutputStream(file);
                            byte[] buffer = new byte[1024];
                            int len = 0;
                            long writeLength = 0;
                            while ((len = is.read(buffer)) != -1) {
                                output.write(buffer, 0, len);
                                writeLength +=  len;
                                // Multiplies before dividing, in long arithmetic, so small
                                // fractions don't round to zero. For example, 1,000,000 of
                                // 5,000,000 bytes gives 100,000,000 / 5,000,000 = 20. One
                                // broadcast is sent per buffer read, and each read is at most 1024
                                // bytes.
                                int progress = contentLength > 0 ? (int) (100 * writeLength / contentLength) : 0;
                                broadCast.putExtra("progress", progress);
                                sendBroadcast(broadCast);
                            }
                            // 不知道总长度时，下载完再报100
                            if (contentLength <= 0) {
                                broadCast.putExtra("progress", 100);
                                sendBroadcast(broadCast);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Calling this observer's onError directly sends the -1 progress
                            // broadcast. The finally block still closes both streams.
                            onError(e);
                        } finally {
                            try {
                                is.close();
                                if (output != null) {
                                    output.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // 下载失败，进度报-1
                        broadCast.putExtra("progress", -1);
                        sendBroadcast(broadCast);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
        // 被系统杀掉后不带intent重启会没有下载地址，所以不重启
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
