/*
 * Checked exception that carries a numeric code next to its message, built from a fixed ERR entry
 * or from any code and message pair; payment verification raises it with VERIFY_FAILED (2000).
 */
package com.melvitix.ynrcc.open.api.exception;

import lombok.NonNull;

/**
 * 签名验签异常
 */
public class OpenApiCheckException extends Exception {

    private int code;

    public enum ERR {

        USER_ACNO(1104, "用户银行卡号不合法"),
        VERIFY_FAILED(2000, "验签失败");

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

    public OpenApiCheckException(@NonNull ERR err) {
        super(err.message);
        this.code = err.code;
    }

    public OpenApiCheckException(@NonNull int code, @NonNull String message) {
        super(message);
        this.code = code;
    }
}
