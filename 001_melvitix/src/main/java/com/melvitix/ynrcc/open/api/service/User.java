/*
 * Holds the four card-holder fields, set through the Lombok builder, and validates them in a fixed
 * order: name, ID number, phone, then card number. The first field that fails decides which
 * OpenApiException code is thrown.
 */
package com.melvitix.ynrcc.open.api.service;

import cn.hutool.core.lang.Validator;
import cn.hutool.core.util.IdcardUtil;

import com.melvitix.ynrcc.open.api.exception.OpenApiException;

import lombok.Builder;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * 用户要素：姓名、证件号码、银行卡号、手机号
 */
@Getter
@Builder
public class User {

    private String name;    // 姓名
    private String idNo;    // 身份证号码
    private String acNo;    // 银行卡号
    private String phone;   // 手机号

    /**
     * 验证用户要素，不合法时抛出对应的异常
     */
    public void validate() {

        // The name is only checked for being non-blank; no format is enforced.
        if (StringUtils.isBlank(name)) {
            throw new OpenApiException(OpenApiException.ERR.USER_NAME);
        }
        // The blank check runs first, so IdcardUtil never gets null; a wrong final check character
        // fails the hutool check, as OpenApiTest shows.
        if (StringUtils.isBlank(idNo) || !IdcardUtil.isValidCard(idNo)) {
            throw new OpenApiException(OpenApiException.ERR.USER_IDNO);
        }
        if (StringUtils.isBlank(phone) || !Validator.isMobile(phone)) {
            throw new OpenApiException(OpenApiException.ERR.USER_PHONE);
        }
        // The card number must be 16 to 19 digits and nothing else; for example, 15 digits or a
        // trailing letter both fail.
        if (StringUtils.isBlank(acNo) || !acNo.matches("\\d{16,19}")) {
            throw new OpenApiException(OpenApiException.ERR.USER_ACNO);
        }
    }

}
