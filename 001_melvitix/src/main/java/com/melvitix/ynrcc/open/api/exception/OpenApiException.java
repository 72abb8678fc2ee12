/*
 * Unchecked exception holding a numeric code with its message, taken from an ERR entry or given
 * directly, so callers need not declare it. Codes 1000-1002 cover DES key and cipher errors,
 * 1101-1105 bad input and SDK setup, and 1106-1107 unexpected signing or verification failures.
 */
package com.melvitix.ynrcc.open.api.exception;

import lombok.NonNull;

/**
 * 接入服务操作异常
 */
public class OpenApiException extends RuntimeException {

    private int code;

    public enum ERR {

        INIT_DES_SECRET_KEY(1000, "初始化密钥错误"),
        DES_ENCRYPT_ERR(1001, "加密数据出错"),
        DES_DECRYPT_ERR(1002, "解密数据出错"),

        USER_NAME(1101, "用户姓名不合法"),
        USER_IDNO(1102, "用户证件号码不合法"),
        USER_PHONE(1103, "用户手机号不合法"),
        USER_ACNO(1104, "用户银行卡号不合法"),

        SDK_INIT_ARGS_EMPTY(1105, "初始化SDK参数为空字符串错误"),

        UNDEFINED_PAY_SIGN(1106, "网关快捷支付签名失败，未知异常，请查询日志，及时反馈SDK提供商"),
        UNDEFINED_PAY_VERIFY(1107, "网关快捷支付签名失败，未知异常，请查询日志，及时反馈SDK提供商");


        private int code;
        private String message;

        ERR(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }

    public OpenApiException(@NonNull ERR err) {
        super(err.message);
        this.code = err.code;
    }

    public OpenApiException(@NonNull int code, @NonNull String message) {
        super(message);
        this.code = code;
    }
}
