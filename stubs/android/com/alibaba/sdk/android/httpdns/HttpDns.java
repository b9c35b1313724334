/*
 * Stand-in for Alibaba Cloud's HTTPDNS SDK, which no registry serves: the service it hands out
 * resolves hosts with the JVM's own resolver instead of the cloud one.
 */
package com.alibaba.sdk.android.httpdns;

import android.content.Context;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HttpDns {

    public static HttpDnsService getService(Context context, String accountId) {
        return new HttpDnsService() {
            @Override
            public String getIpByHostAsync(String host) {
                try {
                    return InetAddress.getByName(host).getHostAddress();
                } catch (UnknownHostException e) {
                    return null;
                }
            }
        };
    }
}
