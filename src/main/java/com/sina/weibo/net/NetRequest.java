package com.sina.weibo.net;

/**
 * Handle for network requests made by the filter screen; it sends nothing yet.
 */
public class NetRequest {
}
