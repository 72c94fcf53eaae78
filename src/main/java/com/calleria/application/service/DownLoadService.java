package com.calleria.application.service;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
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

    protected Intent broadCast = new Intent();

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
                        long contentLenth = responseBody.contentLength();
                        String path = Environment.getExternalStorageDirectory() + File.separator + "51hd.apk";
                        File file = new File(path);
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
                            long writeLenth = 0;
                            while ((len = is.read(buffer)) != -1) {
                                output.write(buffer, 0, len);
                                writeLenth +=  len;
                                int progress = (int) (100 * writeLenth / contentLenth);
                                broadCast.setAction("application.version.sync.progress");
                                broadCast.putExtra("progress", progress);
                                sendBroadcast(broadCast);
                            }
                            is.close();
                            output.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
