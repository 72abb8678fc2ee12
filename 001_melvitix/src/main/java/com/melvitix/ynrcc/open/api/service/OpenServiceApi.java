/*
 * Declares the two payload builders of the open service and the map keys they fill, from merchant
 * number, app id, timestamp, nonce and DES key to the user fields and the digest.
 */
package com.melvitix.ynrcc.open.api.service;

import lombok.NonNull;

/**
 * 封装接入服务接口
 */
public interface OpenServiceApi {

    String MCH_NO = "mch_no";
    String APP_ID = "app_id";
    String TIMESTAMP = "timestamp";
    String NONCESTR = "nonceStr";
    String DESKEY = "desKey";
    String NAME = "name";
    String IDNO = "idNo";
    String PHONE = "phone";
    String ACNO = "acNo";
    String DIGEST = "digest";

    /**
     * 初始化SDK需要校验的配置参数，用于SDK业务请求
     */
    String getSDKConfigData();

    /**
     * 验证银行卡要素，用于各接入服务操作
     *
     * @param user 待验证用户要素数据
     */
    String getAccess2ServiceData(@NonNull User user);

}
