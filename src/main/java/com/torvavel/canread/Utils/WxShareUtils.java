/*
 * Shares an image or a web page through the WeChat SDK. Each share method creates an API object
 * for the given app id and stops with a centered toast when the client is not installed. Otherwise
 * it wraps the content in a WXMediaMessage and sends a request whose scene picks the target: a
 * chat for shareFriend and shareWeb, the timeline for sharePyq. The image methods build their
 * thumbnail bytes with bmpToByteArray, while shareWeb lets the SDK convert the bitmap.
 */
package com.torvavel.canread.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

/**
 *   微信分享工具
 */
public class WxShareUtils {

    private static final int THUMB_SIZE = 150;
    /**
     * 微信分享到好友
     *
     * @param context 传值上下文对象
     * @param appId 传值分配的appID
     * @param bitmap 传值分享的图片
     */
    public static void shareFriend(Context context, String appId, Bitmap bitmap) {
        IWXAPI wxapi = WXAPIFactory.createWXAPI(context, appId);
        //判断是否安装微信客户端
        if (!wxapi.isWXAppInstalled()) {
            Toast toast = Toast.makeText(context, "您还没有安装微信", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        //初始化一个WXImageObject对象
        WXImageObject wxImageObject = new WXImageObject(bitmap);
        //用WXImageObject对象初始化一个WXMediaMessage对象
        WXMediaMessage wxMediaMessage = new WXMediaMessage();
        wxMediaMessage.mediaObject = wxImageObject;
        //设置缩略图
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 30, 60, true);
        wxMediaMessage.thumbData = bmpToByteArray(thumbBmp);
        //构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // All three share methods send this same transaction value.
        req.transaction = "wxShare";
        req.message = wxMediaMessage;
        // WXSceneSession sends the image to a chat.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        //调用api接口，发送数据到微信
        wxapi.sendReq(req);
    }



    /**
     * 微信分享到朋友圈
     *
     * @param context  传值上下文对象
     * @param appId 传值分配的appID
     * @param bitmap 传值分享的图片
     */
    public static void sharePyq(Context context, String appId, Bitmap bitmap) {
        IWXAPI wxapi = WXAPIFactory.createWXAPI(context, appId);
        //判断是否安装微信客户端
        if (!wxapi.isWXAppInstalled()) {
            Toast toast = Toast.makeText(context, "您还没有安装微信", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        //初始化一个WXImageObject对象
        WXImageObject wxImageObject = new WXImageObject(bitmap);
        //用WXImageObject对象初始化一个WXMediaMessage对象
        WXMediaMessage wxMediaMessage = new WXMediaMessage();
        wxMediaMessage.mediaObject = wxImageObject;
        //设置缩略图
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 30, 60, true);
        wxMediaMessage.thumbData = bmpToByteArray(thumbBmp);
        //构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "wxShare";
        req.message = wxMediaMessage;
        // WXSceneTimeline posts to the timeline instead of a chat; otherwise this method matches
        // shareFriend.
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        //调用api接口，发送数据到微信
        wxapi.sendReq(req);
    }

    /**
     * 微信分享URL
     *
     * @param context  传值上下文对象
     * @param appId 传值分配appID
     * @param url 传值分享的URL地址
     * @param title 传值分享的标题
     * @param description 传值分享的描述
     * @param bitmap 传值分享的图片
     */
    public static void shareWeb(Context context, String appId, String url, String title, String description, Bitmap bitmap) {
        IWXAPI wxapi = WXAPIFactory.createWXAPI(context, appId);
        //判断是否安装微信客户端
        if (!wxapi.isWXAppInstalled()) {
            Toast toast = Toast.makeText(context, "您还没有安装微信", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        //初始化一个WXWebpageObject，填写url
        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = url;
        //用 WXWebpageObject 对象初始化一个 WXMediaMessage 对象
        WXMediaMessage wxMediaMessage = new WXMediaMessage(webpageObject);
        wxMediaMessage.title = title;
        wxMediaMessage.description = description;
        // setThumbImage converts the bitmap itself, so this path does not use bmpToByteArray.
        wxMediaMessage.setThumbImage(bitmap);
        //构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "wxShare";
        req.message = wxMediaMessage;
        // The session scene sends the link to a chat, not to the timeline.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        //调用api接口，发送数据到微信
        wxapi.sendReq(req);
    }


    /**
     * bitmap转换为byte[]
     * @param bitmap 传值原始图片
     * @return byte[] 图片对应的 byte[]
     */
    public static byte[] bmpToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect; the bytes hold the whole bitmap
        // encoded.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        return output.toByteArray();
    }

    private String buildTransaction(final String type) {
        // Appends the current time in milliseconds to the type, or returns the time alone when
        // type is null, e.g. "img" gives "img" followed by the millisecond count.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

}
