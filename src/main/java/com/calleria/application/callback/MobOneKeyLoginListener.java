/*
 * Receives the user info string when a one-key login finishes; MainActivity implements it.
 */
package com.calleria.application.callback;

// 一键登录结果回调
public interface MobOneKeyLoginListener {
    void loginResult(String userInfo);
}
