package com.melvitix.ynrcc.open.api.pay;

import com.melvitix.ynrcc.open.api.exception.OpenApiCheckException;

import java.util.Map;

import lombok.NonNull;

/**
 * 支付相关接口
 */
public interface FastGateWayPayApi {

    /**
     * 请求参数原文
     */
    String PLAIN_DATA = "Plain";

    /**
     * 请求参数签名
     */
    String SIGN_DATA = "Signature";

    /**
     * KEY-VALUE 分隔符
     */
    String KEY_VALUE_SEPARATOR = "=";

    /**
     * 双波浪线
     * */
    String SPLIT_DOUBLE_WAVY = "~~";

    /**
     * 网关快捷支付 - 调用签名方法获取请求签名
     *
     * @param originData 请求参数原文
     */
    Map<String, String> sign(@NonNull Map<String, String> originData);

    /**
     * 网关快捷支付 - 调用验签方法对下行参数进行验签
     *
     * @param signatureData 下行响应签名数据
     * @param originalData  下行响应数据原文
     * @return 返回请求原文的MAP对象
     * @throws OpenApiCheckException 验签失败异常
     */
    Map<String, String> verify(@NonNull String signatureData, @NonNull String originalData) throws OpenApiCheckException;
}
