/*
 * Each getRequest call builds a new Retrofit Request client, but all of them share one
 * OkHttpClient, so connections and threads are reused; calls come back as RxJava 2 observables.
 */
package com.calleria.application.netrequest;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class NetWorkManager {
    private static final OkHttpClient client = new OkHttpClient();

    // 接口地址可由系统属性 api.base.url 设置
    public static Request getRequest() {
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("api.base.url", "https://app.rental.example/"))
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(Request.class);
    }
}
