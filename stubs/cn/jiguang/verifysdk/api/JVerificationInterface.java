// Stand-in for JiGuang's one-key login SDK (a sign-in service, not served): only the members the app calls.
// It is ready when the device has a phone number (TelephonyManager.getLine1Number()). Its auth page is a plain
// dialog: the masked number, a login button and the app's custom view. The login token is the number in Base64,
// which the app's API server (stubs/com/calleria/application/stubserver) turns back into the number.
package cn.jiguang.verifysdk.api;

import android.app.Dialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class JVerificationInterface {
    private static boolean initSuccess;
    private static JVerifyUIConfig uiConfig = new JVerifyUIConfig.Builder().build();
    private static String preLoginNumber;
    private static Dialog authPage;

    public static void init(Context context) {
        initSuccess = true;
    }

    public static boolean isInitSuccess() {
        return initSuccess;
    }

    public static boolean checkVerifyEnable(Context context) {
        return phoneNumber(context) != null;
    }

    public static void setCustomUIWithConfig(JVerifyUIConfig config) {
        uiConfig = config;
    }

    public static void preLogin(Context context, int timeout, PreLoginListener listener) {
        preLoginNumber = phoneNumber(context);
        if (preLoginNumber != null) {
            listener.onResult(7000, "preLogin success");
        } else {
            listener.onResult(7001, "no phone number on this device");
        }
    }

    public static void loginAuth(Context context, final LoginSettings settings, final VerifyListener listener) {
        final String number = preLoginNumber != null ? preLoginNumber : phoneNumber(context);
        if (number == null) {
            listener.onResult(6001, "no phone number on this device", null);
            return;
        }
        final JVerifyUIConfig config = uiConfig;
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        TextView numberView = new TextView(context);
        numberView.setText(number.substring(0, 3) + "****" + number.substring(number.length() - 4));
        numberView.setTextColor(config.numberColor);
        numberView.setTextSize(config.numberSize);
        page.addView(numberView);
        Button login = new Button(context);
        login.setText("本机号码一键登录");
        login.setBackgroundColor(config.navColor);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settings.autoFinish) {
                    dismissLoginAuthActivity();
                }
                listener.onResult(6000, Base64.encodeToString(number.getBytes(), Base64.NO_WRAP), "CM");
            }
        });
        page.addView(login);
        if (config.customView != null) {
            config.customView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (config.customViewFinish) {
                        dismissLoginAuthActivity();
                    }
                    config.customViewCallback.onClicked(v.getContext(), v);
                }
            });
            page.addView(config.customView);
        }
        authPage = new Dialog(context);
        authPage.setContentView(page);
        authPage.show();
        if (settings.authPageEventListener != null) {
            settings.authPageEventListener.onEvent(2, "login activity started");
        }
    }

    public static void clearPreLoginCache() {
        preLoginNumber = null;
    }

    public static void dismissLoginAuthActivity() {
        if (authPage != null && authPage.isShowing()) {
            authPage.dismiss();
        }
        authPage = null;
    }

    private static String phoneNumber(Context context) {
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String number = telephony.getLine1Number();
            return number == null || number.length() < 7 ? null : number;
        } catch (SecurityException e) {
            return null;
        }
    }
}
