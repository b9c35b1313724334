/*
 * Stand-in for Alibaba Cloud's HTTPDNS service interface, which no registry serves.
 */
package com.alibaba.sdk.android.httpdns;

public interface HttpDnsService {

    /** The host's address as text, or null when it cannot be resolved. */
    String getIpByHostAsync(String host);
}
