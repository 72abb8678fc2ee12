/*
 * Static SM2 encryption and decryption from hex key material, plus an SM3 digest over a KV string
 * joined with a secret; each call builds its own SM2 object, so nothing is shared between calls.
 */
package com.melvitix.ynrcc.crypto;

import cn.hutool.crypto.BCUtil;
import cn.hutool.crypto.SmUtil;
import cn.hutool.crypto.asymmetric.KeyType;
import cn.hutool.crypto.asymmetric.SM2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 国密加解密签名验签算法
 */
public final class SMUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(SMUtils.class);

    /**
     * SM2加密算法
     *
     * @param text 待加密数据
     */
    public static String sm2Encrypt(String text, String pubkey) {

        // Without its "04" prefix a 130-character hex key leaves 128: x is the first 64 characters
        // and y the rest.
        if (pubkey.startsWith("04")) {
            pubkey = pubkey.substring(2, pubkey.length());
        }

        String pub_x = pubkey.substring(0, 64);
        String pub_y = pubkey.substring(64, pubkey.length());

        SM2 sm2 = new SM2(null, BCUtil.toSm2Params(pub_x, pub_y));
        String encryptStr = sm2.encryptBcd(text, KeyType.PublicKey);
        LOGGER.debug("sm2 encrypt: {}", encryptStr);
        return encryptStr;
    }

    /**
     * SM2解密算法
     *
     * @param text 密文数据
     */
    public static String sm2Decrypt(String text, String priKey) {

        SM2 sm2 = new SM2(BCUtil.toSm2Params(priKey), null);
        String decryptStr = sm2.decryptStr(text, KeyType.PrivateKey);
        LOGGER.debug("sm2 decrypt: {}", decryptStr);
        return decryptStr;
    }

    /**
     * 数字签名
     *
     * @param sorKVStr 签名源数据（KV字符组装）
     * @param digestKey 数字签名秘钥
     */
    public static String sm3Digest(String sorKVStr, String digestKey) {

        LOGGER.debug("签名原文 {}", sorKVStr);

        // For example "a=1&b=2" with key "k" hashes "a=1&b=2&k", and SmUtil.sm3 returns the hash
        // as hex.
        sorKVStr = sorKVStr + "&" + digestKey;

        return SmUtil.sm3(sorKVStr);
    }

}
