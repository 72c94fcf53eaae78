// Stand-in for JiGuang's one-key login SDK (a sign-in service, not served): only the members the app calls.
// The stand-in's auth page uses the colours, the number size and the custom view; the rest is kept by no one.
package cn.jiguang.verifysdk.api;

import android.view.View;
import android.widget.Toast;

public class JVerifyUIConfig {
    int navColor;
    int numberColor;
    int numberSize;
    View customView;
    boolean customViewFinish;
    JVerifyUIClickCallback customViewCallback;

    public static class Builder {
        private final JVerifyUIConfig config = new JVerifyUIConfig();

        public Builder setNavColor(int color) {
            config.navColor = color;
            return this;
        }

        public Builder setNumberColor(int color) {
            config.numberColor = color;
            return this;
        }

        public Builder setNumberSize(int size) {
            config.numberSize = size;
            return this;
        }

        /**
         * These setters ignore their arguments here, while the real SDK applies them to its auth
         * page.
         */
        public Builder setLogBtnImgPath(String path) {
            return this;
        }

        public Builder setAppPrivacyColor(int baseColor, int protocolColor) {
            return this;
        }

        public Builder enableHintToast(boolean enable, Toast toast) {
            return this;
        }

        public Builder setPrivacyTextSize(int size) {
            return this;
        }

        public Builder setPrivacyCheckboxSize(int size) {
            return this;
        }

        public Builder addCustomView(View view, boolean finishFlag, JVerifyUIClickCallback callback) {
            config.customView = view;
            config.customViewFinish = finishFlag;
            config.customViewCallback = callback;
            return this;
        }

        public JVerifyUIConfig build() {
            return config;
        }
    }
}
