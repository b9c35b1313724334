package com.torvavel.canread.Utils;

/**
 * HttpUtil prepends serverUrl to each request path.
 */
public class Constants {

    /**
     * 服务器地址
     */
    public static final String serverUrl = "https://server.example";

    /**
     * 微信AppID
     */
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
}
