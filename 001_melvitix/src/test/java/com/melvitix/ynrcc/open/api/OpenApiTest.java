/*
 * Checks the SDK's crypto contracts. These cover gateway payment signing and reply verification,
 * the SM2 and SM3 helpers, the layout and encryption of the open-service data, and the error codes
 * for a blank init argument and malformed user fields. OpenApiExample supplies the key directory,
 * the gateway signer and the SM2 key pair, so these tests depend on the merchant settings loading.
 */
package com.melvitix.ynrcc.open.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.util.HexUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.SmUtil;
import cn.hutool.crypto.symmetric.SymmetricCrypto;

import com.melvitix.payment.client.util.Util;
import com.melvitix.ynrcc.crypto.SMUtils;
import com.melvitix.ynrcc.example.OpenApiExample;
import com.melvitix.ynrcc.open.api.exception.OpenApiCheckException;
import com.melvitix.ynrcc.open.api.exception.OpenApiException;
import com.melvitix.ynrcc.open.api.pay.YNRCCFastGateWayPayApi;
import com.melvitix.ynrcc.open.api.service.User;
import com.melvitix.ynrcc.open.api.service.YNRCCOpenServiceApi;

import java.security.Signature;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

public class OpenApiTest {

    /**
     * The reply holds an empty value (Remark) and a value containing '=' (Token=YWI=), so parsing
     * must split each pair at its first '=' and keep empty fields.
     */
    private static final String REPLY = "MerId=M0001~~RespCode=0000~~Remark=~~Token=YWI=~~";

    @Test
    public void gatewayPaySignIsTheMerchantsSignatureOfThePlain() throws Exception {
        Map<String, String> request = YNRCCFastGateWayPayApi.sign(Collections.singletonMap("MerId", "M0001"));
        assertEquals("MerId=M0001~~", request.get("Plain"));
        Signature signature = Signature.getInstance("MD5withRSA");
        // Verifying with the certificate under alias merchant proves that sign used the merchant's
        // private key, with MD5withRSA over the GBK plain.
        signature.initVerify(Util.getKeyStore("JKS", OpenApiExample.STUBS + "/merchant.jks", "123456").getCertificate("merchant"));
        signature.update("MerId=M0001~~".getBytes("GBK"));
        assertTrue(signature.verify(Util.hexToByte(request.get("Signature"))));
    }

    @Test
    public void gatewayPayVerifyParsesTheGatewaysReply() throws Exception {
        Map<String, String> expected = new HashMap<>();
        expected.put("MerId", "M0001");
        expected.put("RespCode", "0000");
        expected.put("Remark", "");
        expected.put("Token", "YWI=");
        assertEquals(expected, YNRCCFastGateWayPayApi.verify(OpenApiExample.gatewaySign(REPLY), REPLY));
    }

    @Test
    public void gatewayPayVerifyRefusesOtherSignatures() throws Exception {
        String merchantSigned = YNRCCFastGateWayPayApi.sign(Collections.singletonMap("MerId", "M0001")).get("Signature");
        // Both pairs must fail: a genuine gateway signature over a reply whose code was changed to
        // 9999, and a merchant signature that the gateway key cannot verify.
        for (String[] pair : new String[][] {{OpenApiExample.gatewaySign(REPLY), REPLY.replace("0000", "9999")},
                {merchantSigned, "MerId=M0001~~"}}) {
            try {
                YNRCCFastGateWayPayApi.verify(pair[0], pair[1]);
                fail("verified " + pair[1]);
            } catch (OpenApiCheckException e) {
                // Both failures must surface as VERIFY_FAILED rather than as some other check
                // error.
                assertEquals(OpenApiCheckException.ERR.VERIFY_FAILED.getMessage(), e.getMessage());
            }
        }
    }

    @Test
    public void sm2RoundTripAndSm3Digest() throws Exception {
        Properties keys = OpenApiExample.sm2KeyPair();
        String cipher = SMUtils.sm2Encrypt("明文text", keys.getProperty("publicKey"));
        assertEquals("明文text", SMUtils.sm2Decrypt(cipher, keys.getProperty("privateKey")));
        // sm3Digest(data, token) must equal plain SM3 over data, "&" and token; for example,
        // "a=1&b=2" with "token" hashes "a=1&b=2&token".
        assertEquals(SmUtil.sm3("a=1&b=2&token"), SMUtils.sm3Digest("a=1&b=2", "token"));
        // This ties hutool's SM3 to a fixed expected digest, so the line above cannot pass with
        // two matching wrong outputs.
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0", SmUtil.sm3("abc"));
    }

    private static YNRCCOpenServiceApi api() throws Exception {
        return YNRCCOpenServiceApi.getInstance("M0001", "APP0001", "token0001", OpenApiExample.sm2KeyPair().getProperty("publicKey"));
    }

    private static User.UserBuilder user() {
        return User.builder().name("张三").idNo("11010519491231002X").phone("13800138000").acNo("6222020200112233445");
    }

    @Test
    public void accessDataIsDesEncryptedUnderAnSm2WrappedKeyAndDigested() throws Exception {
        // The access data is Base64 of a UTF-8 string of k=v pairs joined by &; decoding it and
        // splitting it gives the fields back.
        String data = new String(Base64.decode(api().getAccess2ServiceData(user().build())), "UTF-8");
        Map<String, String> fields = new HashMap<>();
        StringBuilder sorted = new StringBuilder();
        for (String kv : data.split("&")) {
            fields.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
            // Every pair except digest is re-joined in the order it arrives, and the digest check
            // below passes only if that is the string the digest was computed over.
            if (!kv.startsWith("digest=")) {
                sorted.append(sorted.length() == 0 ? "" : "&").append(kv);
            }
        }
        // desKey is the DES key in hex, SM2-encrypted under the public key passed to getInstance,
        // so only the matching private key recovers it.
        String desKey = SMUtils.sm2Decrypt(fields.get("desKey"), OpenApiExample.sm2KeyPair().getProperty("privateKey"));
        SymmetricCrypto des = SecureUtil.des(HexUtil.decodeHex(desKey));
        // mch_no, name and acNo are DES-encrypted under that key, while app_id stays in clear
        // text.
        assertEquals("M0001", des.decryptStr(fields.get("mch_no")));
        assertEquals("张三", des.decryptStr(fields.get("name")));
        assertEquals("6222020200112233445", des.decryptStr(fields.get("acNo")));
        assertEquals("APP0001", fields.get("app_id"));
        assertEquals(SMUtils.sm3Digest(sorted.toString(), "token0001"), fields.get("digest"));
        // The SDK config data must hold exactly these six keys, in this sorted order.
        assertTrue(new String(Base64.decode(api().getSDKConfigData()), "UTF-8").matches("app_id=APP0001&desKey=\\w+&digest=\\w+&mch_no=\\w+&nonceStr=\\w+&timestamp=\\w+"));
    }

    @Test
    public void blankInitArgumentAndMalformedUserFieldsAreRefused() throws Exception {
        // An appId of a single space counts as blank and is refused at getInstance, before any key
        // is used.
        assertRefused(OpenApiException.ERR.SDK_INIT_ARGS_EMPTY, () -> YNRCCOpenServiceApi.getInstance("M0001", " ", "t", "04"));
        assertRefused(OpenApiException.ERR.USER_NAME, () -> api().getAccess2ServiceData(user().name(" ").build()));
        // Each case breaks one field of an otherwise valid user: an ID with a wrong check
        // character, a 10-digit phone, a 15-digit card, and a card containing a letter.
        assertRefused(OpenApiException.ERR.USER_IDNO, () -> api().getAccess2ServiceData(user().idNo("110105194912310021").build()));
        assertRefused(OpenApiException.ERR.USER_PHONE, () -> api().getAccess2ServiceData(user().phone("1380013800").build()));
        assertRefused(OpenApiException.ERR.USER_ACNO, () -> api().getAccess2ServiceData(user().acNo("622202020011223").build()));
        assertRefused(OpenApiException.ERR.USER_ACNO, () -> api().getAccess2ServiceData(user().acNo("62220202001122334a").build()));
    }

    /**
     * Lets lambdas that throw checked exceptions be passed to assertRefused.
     */
    private interface Call {
        void run() throws Exception;
    }

    private static void assertRefused(OpenApiException.ERR err, Call call) throws Exception {
        // Only OpenApiException is caught here, so any other exception escapes and fails the test.
        try {
            call.run();
            fail("accepted, expected " + err);
        } catch (OpenApiException e) {
            assertEquals(err.getMessage(), e.getMessage());
        }
    }
}
