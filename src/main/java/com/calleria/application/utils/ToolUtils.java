/*
 * Static helpers shared across screens. init keeps the application context, and oneKeyShare later
 * starts the share chooser from it, which is why the chooser needs FLAG_ACTIVITY_NEW_TASK. A
 * single loading dialog lives in a static field, so gifLoading can replace it and loadingDismiss
 * can close it from anywhere. getUrlSign builds the access-token query string from stored data.
 */
package com.calleria.application.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.jiguang.verifysdk.api.JVerificationInterface;

import com.calleria.application.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;

public class ToolUtils {
    /**
     * Null until init runs, so init must come first; App calls it in onCreate.
     */
    private static Context appContext;
    private static Dialog loadingDialog;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    // 系统分享面板
    public static void oneKeyShare(String content) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, content);
        Intent chooser = Intent.createChooser(send, null);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(chooser);
    }

    // 一键登录sdk是否可用
    public static boolean isReadyVerification(Activity activity) {
        return JVerificationInterface.isInitSuccess() && JVerificationInterface.checkVerifyEnable(activity);
    }

    // 加载中弹窗（gif动画）
    public static void gifLoading(Activity activity) {
        // Closes any earlier dialog first, so only one loading dialog is tracked at a time.
        loadingDismiss();
        SimpleDraweeView gif = new SimpleDraweeView(activity);
        // A res: URI whose path is the resource id lets Fresco load the GIF from app resources,
        // and auto-play makes it animate.
        Uri uri = new Uri.Builder().scheme("res").path(String.valueOf(R.mipmap.progress)).build();
        gif.setController(Fresco.newDraweeControllerBuilder().setAutoPlayAnimations(true).setUri(uri).build());
        loadingDialog = new Dialog(activity);
        loadingDialog.setCancelable(false);
        // LayoutParams takes raw pixels, so the animation is 200 by 200 pixels on every screen
        // density.
        loadingDialog.setContentView(gif, new ViewGroup.LayoutParams(200, 200));
        loadingDialog.show();
    }

    public static void loadingDismiss() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so the next gifLoading starts fresh.
        loadingDialog = null;
    }

    // 支付接口地址签名参数
    public static String getUrlSign() {
        // Starts with ?, so callers append it to a path that has no query of its own.
        return "?access-token=" + StoreUtils.getStoreStrData("access_token");
    }
}
