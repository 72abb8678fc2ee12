/*
 * Runs the merchant side of the SDK from start to end. It signs an order for the fast gateway
 * payment and verifies a reply that it signs here with the gateway key. It then builds the SDK
 * config data and the card-element access data for one user. All key files are read from the
 * directory that holds the merchant keystore named in the merchant settings, so those settings
 * must load before anything here runs.
 */
package com.melvitix.ynrcc.example;

import com.melvitix.payment.client.entity.CebMerchantProperties;
import com.melvitix.payment.client.util.Util;
import com.melvitix.ynrcc.open.api.pay.FastGateWayPayApi;
import com.melvitix.ynrcc.open.api.pay.YNRCCFastGateWayPayApi;
import com.melvitix.ynrcc.open.api.service.User;
import com.melvitix.ynrcc.open.api.service.YNRCCOpenServiceApi;

import java.io.File;
import java.io.FileInputStream;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A merchant's use of the SDK: signs a gateway payment, verifies the gateway's reply and builds
 * the open-service data. The bank's keys are the stand-ins in stubs/, found beside the merchant
 * keystore that ceb_merchant.properties names.
 */
public class OpenApiExample {

    /**
     * This is set when the class loads, which makes CebMerchantProperties read its settings before
     * any method here is called.
     */
    public static final File STUBS = new File(CebMerchantProperties.getCafile()).getParentFile();

    /**
     * What the gateway does: signs its reply with its key (the stand-in in stubs/paygate.jks).
     */
    public static String gatewaySign(String plain) throws Exception {
        // Signs the way the gateway does: MD5withRSA over the GBK bytes of the plain, hex-encoded
        // by Util.byteToHex, which is the form YNRCCFastGateWayPayApi.verify takes as its first
        // argument.
        PrivateKey key = (PrivateKey) Util.getKeyStore("JKS", new File(STUBS, "paygate.jks").getPath(), "123456")
                .getKey("paygate", "123456".toCharArray());
        Signature signature = Signature.getInstance("MD5withRSA");
        signature.initSign(key);
        signature.update(plain.getBytes("GBK"));
        return Util.byteToHex(signature.sign());
    }

    public static Properties sm2KeyPair() throws Exception {
        // The file supplies the publicKey and privateKey properties that the SM2 calls here and in
        // OpenApiTest use.
        Properties keys = new Properties();
        FileInputStream in = new FileInputStream(new File(STUBS, "sm2-keypair.properties"));
        keys.load(in);
        in.close();
        return keys;
    }

    public static void main(String[] args) throws Exception {
        // a. 网关快捷支付：签名上送，验签网关的返回
        Map<String, String> order = new LinkedHashMap<>();
        order.put("MerId", "M0001");
        order.put("OrderId", "20261217000001");
        order.put("Amount", "1.00");
        // The result holds the assembled plain under PLAIN_DATA and the merchant's signature over
        // it under SIGN_DATA; OpenApiTest shows that each field becomes key=value followed by ~~.
        Map<String, String> request = YNRCCFastGateWayPayApi.sign(order);
        System.out.println("Plain:     " + request.get(FastGateWayPayApi.PLAIN_DATA));
        System.out.println("Signature: " + request.get(FastGateWayPayApi.SIGN_DATA));

        // The reply uses the same key=value~~ layout that the gateway signs.
        String reply = "MerId=M0001~~OrderId=20261217000001~~RespCode=0000~~";
        // verify returns the parsed reply fields when the signature matches, and throws
        // OpenApiCheckException otherwise.
        System.out.println("Gateway reply verified: " + YNRCCFastGateWayPayApi.verify(gatewaySign(reply), reply));

        // b. 接入服务：SDK配置数据与银行卡要素数据
        YNRCCOpenServiceApi api = YNRCCOpenServiceApi.getInstance("M0001", "APP0001", "token0001",
                sm2KeyPair().getProperty("publicKey"));
        // The result is Base64 of sorted pairs for app_id, desKey, digest, mch_no, nonceStr and
        // timestamp, as OpenApiTest checks.
        System.out.println("SDK config data: " + api.getSDKConfigData());
        User user = User.builder().name("张三").idNo("11010519491231002X").phone("13800138000")
                .acNo("6222020200112233445").build();
        System.out.println("Access data:     " + api.getAccess2ServiceData(user));
    }
}
