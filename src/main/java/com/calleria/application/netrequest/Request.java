/*
 * Declares the Retrofit HTTP calls the app makes. Each returns an RxJava Observable that emits the
 * raw ResponseBody, so callers read and parse the JSON themselves, as the payment and download
 * services do. Most methods take the full endpoint as an @Url argument, which Retrofit resolves
 * against the base URL of the instance that builds this interface. Only the last two methods carry
 * a fixed path. Form-encoded methods send their @Field parameters as an
 * application/x-www-form-urlencoded POST body.
 */
package com.calleria.application.netrequest;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface Request {

    /**
     * Fields of an interface are implicitly public static final, so this is a shared constant
     * desktop-browser user-agent string. Nothing in this interface attaches it to a request.
     */
    static String userAgent = "Mozilla/5.0 (Windows NT 6.2; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/54.0.2840.87 Safari/537.36";

    /**
     * Sends the same five form fields as getExchangeWechatPrepay below. The two differ only by
     * name and by the url the caller passes.
     */
    @FormUrlEncoded
    @POST
    Observable<ResponseBody> getExchangeAlipayData(@Url String url, @Field("member_id") String memberId, @Field("pricing_id") String pricingId, @Field("order_type") String orderType, @Field("coupon_id") String couponId, @Field("city_code") String cityCode);

    @FormUrlEncoded
    @POST
    Observable<ResponseBody> getExchangeWechatPrepay(@Url String url, @Field("member_id") String memberId, @Field("pricing_id") String pricingId, @Field("order_type") String orderType, @Field("coupon_id") String couponId, @Field("city_code") String cityCode);

    @POST
    Observable<ResponseBody> getVersionInfo(@Url String url);

    @GET
    @Streaming
    Observable<ResponseBody> syncVersion(@Url String url);

    @POST
    Observable<ResponseBody> getMsgStatus(@Url String url, @Header("x-api-key") String apiKey);

    @FormUrlEncoded
    @POST
    Observable<ResponseBody> userIdentify(@Url String url, @Field("cert_name") String certName, @Field("cert_no") String certNo, @Field("member_id") String member_id, @Field("biz_code") String biz_code);

    @FormUrlEncoded
    @POST
    Observable<ResponseBody> identifyResult(@Url String url, @Field("certify_id") String certifyId, @Field("member_id") String member_id);

    @FormUrlEncoded
    @POST
    Observable<ResponseBody> getCabList(@Url String url, @Field("lat") Double lat, @Field("lng") Double lng);

    @FormUrlEncoded
    @POST
    Observable<ResponseBody> getCabInfo(@Url String url, @Field("cab_serial") String cab_serial);

    @FormUrlEncoded
    @POST
    Observable<ResponseBody> getOrderInfo(@Url String url, @Field("member_id") String memberId, @Field("sign") String sign);

    @FormUrlEncoded
    @POST
    Observable<ResponseBody> getMealData(@Url String url, @Field("member_id") String memberId, @Field("city_code") String cityCode);

    @FormUrlEncoded
    @POST
    Observable<ResponseBody> getCabinetData(@Url String url, @Field("cab_serial") String cab_serial, @Field("city_code") String cityCode);

    @FormUrlEncoded
    @POST
    Observable<ResponseBody> getWechatPayData(@Url String url, @Field("product_name") String product, @Field("total_fee") String total_fee, @Field("type") String requestType, @Field("out_trade_no") String outTradeNo);

    @FormUrlEncoded
    @POST
    Observable<ResponseBody> getAliPayData(@Url String url, @Field("subject") String subject, @Field("outTradeNo") String outTradeNo, @Field("totalAmount") String totalAmount, @Field("type") String type);

    @FormUrlEncoded
    @POST
    Observable<ResponseBody> getMealImg(@Url String url, @Field("member_id") String memberId);

    @FormUrlEncoded
    @POST
    Observable<ResponseBody> createVROrder(@Url String url, @Field("cabinet_serial") String cabinetSerial, @Field("new_battery_serial") String newBatterySerial, @Field("member_id") String memberId, @Field("txt_no") String txtNo, @Field("sign") String sign);

    @FormUrlEncoded
    @POST
    Observable<ResponseBody> getACData(@Url String url, @Field("city_id") String cityId);

    @FormUrlEncoded
    @POST
    Observable<ResponseBody> getBatterySoc(@Url String url, @Field("member_id") String memberId);

    /**
     * A path with a leading slash is resolved from the host root and replaces any path in the base
     * URL. The relative path on getPhoneNum is instead appended under the base URL's path.
     */
    @FormUrlEncoded
    @POST("/api/v2/site/urora-decrypt-phone")
    Observable<ResponseBody> mobLogin(@Field("mobile") String mobile, @Field("group") String group, @Field("city_id") String city_id, @Field("device_id") String device_id);

    @FormUrlEncoded
    @POST("api/v2/site/analysis-phone")
    Observable<ResponseBody> getPhoneNum(@Field("loginToken") String loginToken);
}
