/*
 * Creates random DES keys and encrypts text to hex through hutool. Any failure is logged with its
 * cause and rethrown as an OpenApiException that carries its own error code, so callers never see
 * the underlying crypto exception.
 */
package com.melvitix.ynrcc.crypto;

import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.symmetric.SymmetricAlgorithm;

import com.melvitix.ynrcc.open.api.exception.OpenApiException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DES加密算法
 */
public final class DESUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(DESUtils.class);

    /**
     * 生成随机DES密钥
     */
    public static byte[] initKey() {

        try {
            // getEncoded returns the raw key bytes (8 for DES), which is the form encrypt takes as
            // its key argument.
            return SecureUtil.generateKey(SymmetricAlgorithm.DES.getValue()).getEncoded();
        } catch (Exception e) {
            LOGGER.error("初始化DES密钥失败", e);
            throw new OpenApiException(OpenApiException.ERR.INIT_DES_SECRET_KEY);
        }
    }

    /**
     * DES加密
     *
     * @param text 待加密数据
     * @param key  DES密钥
     * @return 十六进制密文
     */
    public static String encrypt(String text, byte[] key) {

        try {
            return SecureUtil.des(key).encryptHex(text);
        } catch (Exception e) {
            LOGGER.error("DES加密失败", e);
            // The new exception is built without the caught cause, so the cause survives only in
            // the log line above.
            throw new OpenApiException(OpenApiException.ERR.DES_ENCRYPT_ERR);
        }
    }

}
