/*
 * Resolves host names for OkHttp by first asking the HTTPDNS service for an IP and otherwise
 * falling back to the system resolver; one shared instance is built on the first request.
 */
package com.torvavel.canread.Utils;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.httpdns.HttpDns;
import com.alibaba.sdk.android.httpdns.HttpDnsService;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import okhttp3.Dns;

public class OkHttpDns implements Dns {

    private static OkHttpDns instance = null;
    private static final Dns SYSTEM = Dns.SYSTEM;
    HttpDnsService httpdns;

    private OkHttpDns(Context cxt) {

        //初始化阿里云HTTPDNS服务
        httpdns = HttpDns.getService(cxt, "YOUR_HTTPDNS_ACCOUNT_ID");
    }

    public static OkHttpDns getInstance(Context cxt) {
        // The context passed on the first call creates the service; later contexts are ignored.
        if (instance == null) {
            instance = new OkHttpDns(cxt);
        }
        return instance;
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        //优先使用HTTPDNS解析的IP，否则回退到系统DNS
        String ip = httpdns.getIpByHostAsync(hostname);
        // The async lookup returns null when it has no address ready, which sends this call to the
        // system resolver.
        if (ip != null) {
            // An IP literal is parsed by getAllByName without a further lookup.
            List<InetAddress> inetAddresses = Arrays.asList(InetAddress.getAllByName(ip));
            Log.e("OkHttpDns", "inetAddresses:" + inetAddresses);
            return inetAddresses;
        }
        return OkHttpDns.SYSTEM.lookup(hostname);
    }
}
