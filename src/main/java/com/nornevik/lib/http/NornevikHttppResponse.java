package com.nornevik.lib.http;

/**
 * 发送请求并取得应答的 HTTP 层
 */
public interface NornevikHttppResponse {
}
