/*
 * Callback that receives a URLRequester result code and its matching text.
 */
package com.tencent.up.nb.update.request;

/**
 * 请求结果：0 成功（内容为返回的body），302 重定向（内容为Location），其它为失败（内容为null）
 */
public interface IURLRequestListener {
    void onResult(int iRet, String result);
}
