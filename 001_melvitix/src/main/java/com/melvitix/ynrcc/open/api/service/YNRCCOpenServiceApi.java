/*
 * Builds Base64 request payloads for the open service from one process-wide instance holding
 * merchant number, app id, token and SM2 public key, reached only through getInstance. Each call
 * makes a fresh DES key, sends it SM2-encrypted, DES-encrypts the identifying and optional user
 * fields, signs the KV text with an SM3 digest keyed by the token, then adds the digest and
 * Base64-encodes the KV text again.
 */
package com.melvitix.ynrcc.open.api.service;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.HexUtil;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.crypto.BCUtil;
import cn.hutool.crypto.asymmetric.KeyType;
import cn.hutool.crypto.asymmetric.SM2;

import com.melvitix.ynrcc.crypto.DESUtils;
import com.melvitix.ynrcc.crypto.SMUtils;
import com.melvitix.ynrcc.open.api.exception.OpenApiException;
import com.melvitix.ynrcc.tools.AssembleDataUtil;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class YNRCCOpenServiceApi implements OpenServiceApi {

    private static final Logger LOGGER = LoggerFactory.getLogger(YNRCCOpenServiceApi.class);

    private final SM2 sm2;

    @NonNull
    private String mchId;   // 机构号
    @NonNull
    private String appId;   // 机构app
    @NonNull
    private String token;   // 数字签名key
    @NonNull
    private String pubKey;  // sm2公钥

    /**
     * volatile lets threads that read instance outside the lock see it only once fully built.
     */
    private static volatile YNRCCOpenServiceApi instance = null;

    /**
     * 单例形式获取对象的可变参数
     *
     * @param mchId  机构ID
     * @param appId  机构APPID
     * @param token  机构应用对应的token
     * @param pubKey 机构应用SM2公钥
     */
    public static YNRCCOpenServiceApi getInstance(@NonNull String mchId,
                                                  @NonNull String appId,
                                                  @NonNull String token,
                                                  @NonNull String pubKey) {

        //1、初始化前验证参数
        if (StringUtils.isAnyBlank(mchId, appId, token, pubKey)) {
            throw new OpenApiException(OpenApiException.ERR.SDK_INIT_ARGS_EMPTY);
        }

        //2、同步创建对象
        if (instance == null) {
            synchronized (YNRCCOpenServiceApi.class) {
                if (instance == null) {
                    instance = new YNRCCOpenServiceApi(mchId, appId, token, pubKey);
                }
            }
        }

        return instance;
    }

    /**
     * 初始化SM2实例，配置参数
     *
     * @param mchId  机构ID
     * @param appId  机构APPID
     * @param token  机构应用对应的token
     * @param pubKey 机构应用SM2公钥
     */
    private YNRCCOpenServiceApi(@NonNull String mchId,
                                @NonNull String appId,
                                @NonNull String token,
                                @NonNull String pubKey) {

        this.mchId = mchId;
        this.appId = appId;
        this.token = token;
        // The pubKey field keeps the text as given, prefix included; only the local copy is cut.
        this.pubKey = pubKey;

        // SM2去头公钥数据
        if (pubKey.startsWith("04")) {
            pubKey = pubKey.substring(2);
        }

        // x is the first 64 hex characters and y the rest, so a key shorter than 64 characters
        // after the prefix makes substring throw.
        String pub_x = pubKey.substring(0, 64);
        String pub_y = pubKey.substring(64);

        sm2 = new SM2(null, BCUtil.toSm2Params(pub_x, pub_y));
    }

    /**
     * 初始化SDK需要校验的配置参数，用于SDK业务请求
     */
    @Override
    public String getSDKConfigData() {

        // With no user, only desKey, mch_no, app_id, timestamp and nonceStr go into the payload.
        return encryptData(null);
    }

    /**
     * 验证银行卡要素
     *
     * @param user 待验证用户要素数据
     */
    @Override
    public String getAccess2ServiceData(@NonNull User user) {

        // 验证用户要素
        user.validate();
        return encryptData(user);
    }

    /**
     * 国密加解密模块
     *
     * @param user 待验证用户要素数据
     */
    private String encryptData(@Nullable User user) {

        // 1、生成临时DES密钥
        byte[] desKey = DESUtils.initKey();

        // 2、封装商户编号、应用编号、时间戳和随机数
        Map<String, String> map = MapUtil.<String, String>builder(new HashMap<>())
                .put(DESKEY, sm2.encryptBcd(HexUtil.encodeHexStr(desKey), KeyType.PublicKey))
                .put(MCH_NO, DESUtils.encrypt(mchId, desKey))
                .put(APP_ID, appId)
                .put(TIMESTAMP, DESUtils.encrypt(String.valueOf(System.currentTimeMillis()), desKey))
                .put(NONCESTR, DESUtils.encrypt(appId + RandomUtil.randomString(5), desKey))
                .build();

        // 3、封装用户要素
        if (user != null) {
            map.put(NAME, DESUtils.encrypt(user.getName(), desKey));
            map.put(IDNO, DESUtils.encrypt(user.getIdNo(), desKey));
            map.put(ACNO, DESUtils.encrypt(user.getAcNo(), desKey));
            map.put(PHONE, DESUtils.encrypt(user.getPhone(), desKey));
        }

        LOGGER.debug("待签名数据：{}", map);

        // 4、KV组装
        String sortKVStr = AssembleDataUtil.assembleDataWithKV(map);

        // 5、数字签名
        String digest = SMUtils.sm3Digest(sortKVStr, token);

        map.put(DIGEST, digest);

        // 6、本次所有密文
        String base64tStr = Base64.encode(AssembleDataUtil.assembleDataWithKV(map).getBytes());

        LOGGER.debug("加密数据: {}", base64tStr);
        LOGGER.debug("签名数据: {}", digest);
        return base64tStr;
    }

}
