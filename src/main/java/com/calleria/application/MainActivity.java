/*
 * Launch screen built on ContentActivity. On creation it publishes itself and a MobLoginUtils in
 * static fields, then asks the server for the latest version. A newer version code starts
 * DownLoadService and opens a non-cancelable progress dialog driven by progress broadcasts. At 100
 * the APK is handed to the installer through a FileProvider URI; below zero the dialog closes with
 * a failure toast. A finished one-key login resets a stored flag and reloads the WebView.
 */
package com.calleria.application;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import com.calleria.application.callback.MobOneKeyLoginListener;
import com.calleria.application.netrequest.NetWorkManager;
import com.calleria.application.service.DownLoadService;
import com.calleria.application.utils.MobLoginUtils;
import com.calleria.application.utils.StoreUtils;
import com.calleria.application.utils.ToolUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import okhttp3.ResponseBody;

import org.json.JSONObject;

// 启动页：打开默认页面，提供一键登录，并检查新版本
public class MainActivity extends ContentActivity implements MobOneKeyLoginListener {
    /**
     * Public and static, so they outlive this instance; each onCreate replaces them with the
     * newest screen and helper.
     */
    public static MainActivity mainPage;
    public static MobLoginUtils mobLoginUtils;
    protected ProgressDialog mProgressDialog;
    protected BroadcastReceiver mProgressReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainPage = this;
        mobLoginUtils = new MobLoginUtils(this, this);
        checkVersion();
    }

    // 登录成功后，下次页面加载时把登录信息写入页面
    @Override
    public void loginResult(String userInfo) {
        StoreUtils.storeBooleanData("is_add_uinfo", false);
        webView.reload();
    }

    // 服务器版本比当前版本新时下载新版本
    private void checkVersion() {
        NetWorkManager.getRequest().getVersionInfo("api/v1/site/version")
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseBody>() {
                    @Override
                    public void accept(ResponseBody responseBody) throws Exception {
                        JSONObject jsonObject = new JSONObject(responseBody.string());
                        // optJSONObject returns null when data is absent; because && checks code
                        // first, a non-200 answer never touches data, while a 200 answer without
                        // data throws into the error consumer, which only logs.
                        JSONObject data = jsonObject.optJSONObject("data");
                        // Compared as integers with the installed build's code: a server
                        // version_code of 12 against an installed 11 starts the download, while 11
                        // or lower does nothing.
                        int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                        if (jsonObject.getInt("code") == 200 && data.getInt("version_code") > versionCode) {
                            downLoad(data.getString("path"));
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        e.printStackTrace();
                    }
                });
    }

    // 启动下载服务，显示下载进度，完成后提示安装
    private void downLoad(String path) {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle("正在下载新版本");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMax(100);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        mProgressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Defaults to 0 when the extra is missing. A negative value means failure and
                // exactly 100 means completion; any other value only moves the bar.
                int progress = intent.getIntExtra("progress", 0);
                mProgressDialog.setProgress(progress);
                if (progress < 0) {
                    mProgressDialog.dismiss();
                    ToolUtils.showToast(MainActivity.this, "下载失败");
                }
                if (progress == 100) {
                    mProgressDialog.dismiss();
                    // Reads the APK from the app's internal files directory. getUriForFile needs a
                    // FileProvider with the authority package name plus .fileprovider that covers
                    // this path, or it throws IllegalArgumentException.
                    File apk = new File(getFilesDir() + File.separator + "51hd.apk");
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".fileprovider", apk),
                            "application/vnd.android.package-archive");
                    // Grants the installer read access to the content URI; otherwise it could not
                    // open a file in private storage.
                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(install);
                }
            }
        };
        // The third argument is the permission a sender must hold to reach this receiver.
        // Registering before the service starts means the first progress broadcast cannot be
        // missed.
        registerReceiver(mProgressReceiver, new IntentFilter("application.version.sync.progress"), RECEIVER_PERMISSION, null);
        startService(new Intent(this, DownLoadService.class).putExtra("path", path));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver exists only if a download was started, so there is nothing to unregister
        // otherwise.
        if (mProgressReceiver != null) {
            unregisterReceiver(mProgressReceiver);
        }
    }
}
