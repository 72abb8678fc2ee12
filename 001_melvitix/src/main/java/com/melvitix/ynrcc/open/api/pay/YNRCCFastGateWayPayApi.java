/*
 * Signs outgoing gateway payment parameters and verifies incoming responses, using the keys,
 * separators and error codes of FastGateWayPayApi and the exception classes. sign flattens a map
 * into "key=value~~" text and returns it with its signature; verify checks the signature over the
 * raw text first and only then parses that text back into a map.
 */
package com.melvitix.ynrcc.open.api.pay;

import com.melvitix.payment.client.core.CebMerchantSignVerify;
import com.melvitix.ynrcc.open.api.exception.OpenApiCheckException;
import com.melvitix.ynrcc.open.api.exception.OpenApiException;
import com.melvitix.ynrcc.open.api.service.YNRCCOpenServiceApi;

import java.util.HashMap;
import java.util.Map;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 支付相关操作
 */
public final class YNRCCFastGateWayPayApi {

    private static final Logger LOGGER = LoggerFactory.getLogger(YNRCCOpenServiceApi.class);

    /**
     * 网关快捷支付 - 调用签名方法获取请求签名
     *
     * @param originData 请求参数原文
     */
    public static Map<String, String> sign(@NonNull Map<String, String> originData) {

        // On return the map holds two entries: the plain text under Plain and its signature under
        // Signature.
        Map<String, String> signInfoMap = new HashMap<>(2);
        String origData = originalData(originData);

        signInfoMap.put(FastGateWayPayApi.PLAIN_DATA, origData);

        try {
            String signData = CebMerchantSignVerify.merchantSignData_ABA(origData);

            signInfoMap.put(FastGateWayPayApi.SIGN_DATA, signData);

            return signInfoMap;
        } catch (Exception e) {
            LOGGER.error("签名失败，未知异常", e);
            throw new OpenApiException(OpenApiException.ERR.UNDEFINED_PAY_SIGN);
        }
    }

    /**
     * 网关快捷支付 - 调用验签方法对下行参数进行验签
     *
     * @param signatureData 下行响应签名数据
     * @param originalData  下行响应数据原文
     * @return 返回请求原文的MAP对象
     * @throws OpenApiCheckException 验签失败异常
     */
    public static Map<String, String> verify(@NonNull String signatureData, @NonNull String originalData) throws OpenApiCheckException {

        boolean res;
        try {
            res = CebMerchantSignVerify.merchantVerifyPayGate_ABA(signatureData, originalData);
        } catch (Exception e) {
            LOGGER.error("验签失败，未知异常", e);
            throw new OpenApiException(OpenApiException.ERR.UNDEFINED_PAY_VERIFY);
        }
        // An exception during verification becomes unchecked code 1107, while a plain false result
        // becomes the checked VERIFY_FAILED (2000), so the two outcomes stay apart.
        if (!res) {
            throw new OpenApiCheckException(OpenApiCheckException.ERR.VERIFY_FAILED);
        }

        return parseOriginalData(originalData);
    }

    /**
     * 方法用途: 原文组装请求（具体接口原文组装参照各自预付尚和收单网关或聚合支付接口）<br>
     * 组合key1=value1~~key2=value2~~
     *
     * @return 原文
     */
    private static String originalData(Map<String, String> paraMap) {

        StringBuilder originalData = new StringBuilder();

        // Pair order follows the given map's iteration, and every pair, the last included, ends
        // with "~~", e.g. {amt=100} gives "amt=100~~".
        for (Map.Entry<String, String> entry : paraMap.entrySet()) {
            originalData.append(entry.getKey()).append(FastGateWayPayApi.KEY_VALUE_SEPARATOR)
                    .append(entry.getValue()).append(FastGateWayPayApi.SPLIT_DOUBLE_WAVY);
        }

        return originalData.toString();
    }

    /**
     * 方法用途: 原文解析解析为Map
     *
     * @param originalData  待解析数据
     * @return 返回请求原文的MAP对象
     */
    private static Map<String, String> parseOriginalData(@NonNull String originalData) {

        Map<String, String> originalParams = new HashMap<>();
        // Text without any "~~", such as "a=1", yields null rather than an empty map.
        if (originalData.indexOf(FastGateWayPayApi.SPLIT_DOUBLE_WAVY) == -1) {
            return null;
        }

        // split drops the trailing empty piece, so "a=1~~b=x=y~~" gives "a=1" and "b=x=y"; the
        // limit of 2 keeps later '=' in the value, giving {a=1, b=x=y}, and a repeated key keeps
        // its last value.
        String[] originalKV = originalData.split(FastGateWayPayApi.SPLIT_DOUBLE_WAVY);
        for (String kv : originalKV) {
            originalParams.put(kv.split(FastGateWayPayApi.KEY_VALUE_SEPARATOR, 2)[0],
                    kv.split(FastGateWayPayApi.KEY_VALUE_SEPARATOR, 2)[1]);
        }

        return originalParams;
    }
}
