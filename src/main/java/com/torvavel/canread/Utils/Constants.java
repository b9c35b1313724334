package com.torvavel.canread.Utils;

/**
 * HttpUtil prepends serverUrl to each request path.
 */
public class Constants {

    /**
     * 服务器地址: the system property canread.server, else the server below
     */
    public static final String serverUrl = System.getProperty("canread.server", "https://server.example");

    /**
     * 微信AppID
     */
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
}
