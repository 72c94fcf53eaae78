/*
 * Decodes a Base64 string to bytes using Android's default flags.
 */
package com.calleria.application.alipayauth;

// 支付宝订单信息的Base64解码
public class Base64 {
    public static byte[] decode(String data) {
        return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
    }
}
