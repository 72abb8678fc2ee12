/*
 * Signs plain strings for the merchant and verifies gateway signatures. Each method logs its
 * input, fills a SignParameterObject or VerifyParameterObject with the common signature type, GBK
 * text and MD5withRSA, then delegates to MerchantSignTool. Any exception is logged and swallowed,
 * so signing yields null and verification yields false instead of throwing.
 */
package com.melvitix.payment.client.core;

import com.melvitix.payment.client.constant.AlgorithmConstants;
import com.melvitix.payment.client.constant.Constants;
import com.melvitix.payment.client.entity.SignParameterObject;
import com.melvitix.payment.client.entity.VerifyParameterObject;
import com.melvitix.payment.client.util.Log;

/**
 * 进行普通字符串签名验签时使用
 */
public class CebMerchantSignVerify
{
	private static Log log = new Log(CebMerchantSignVerify.class);

	/**
	 * 商户向网关发送请求时签名
	 * 
	 * @param dataStr
	 * @return 签名后的字符串
	 */
	public static String merchantSignData_ABA(String dataStr)
	{
		String retVal = null;
		log.info(new StringBuffer("\r\n").append("商户上送待签名明文：").append(dataStr).append("\r\n"));
		SignParameterObject signParmObj = new SignParameterObject();
		signParmObj.setPlain(dataStr);
		signParmObj.setCharset("GBK");
		signParmObj.setType(Constants.SIGNTYPE_COMMON);
		// 不是XML的时候，交易码为空
		signParmObj.setTransId("");
		//算法
		signParmObj.setAlgorithm(AlgorithmConstants.MD5withRSA);
		
		try
		{
			// If sign throws, retVal stays null, so callers must check for null before sending the
			// result.
			retVal = MerchantSignTool.sign(signParmObj);
		}
		catch (Exception e)
		{
			log.error("签名失败！\r\n", e);
		}
		return retVal;
	}

	/**
	 * 商户向网关发送请求时签名
	 * 
	 * @param dataStr
	 * @return 签名后的字符串
	 */
	public static String merchantSignData_ABA(String dataStr, String MerchantId)
	{
		String retVal = null;
		log.info(new StringBuffer("\r\n").append("商户上送商户号：").append(MerchantId).append("\r\n").append("商户上送待签名明文：")
				.append(dataStr).append("\r\n"));
		SignParameterObject signParmObj = new SignParameterObject();
		// Same as the one-argument overload, except that the merchant id is also logged and set on
		// the parameter object before signing.
		signParmObj.setMerchantId(MerchantId);
		signParmObj.setPlain(dataStr);
		signParmObj.setCharset("GBK");
		signParmObj.setType(Constants.SIGNTYPE_COMMON);
		// 不是XML的时候，交易码为空
		signParmObj.setTransId("");
		//算法
		signParmObj.setAlgorithm(AlgorithmConstants.MD5withRSA);
		
		try
		{
			retVal = MerchantSignTool.sign(signParmObj);
		}
		catch (Exception e)
		{
			log.error("签名失败！\r\n", e);
		}
		return retVal;
	}

	/**
	 * 商户对网关返回数据进行验签
	 * 
	 * @param signedStr
	 * @param plainStr
	 * @return
	 */
	public static boolean merchantVerifyPayGate_ABA(String signedStr, String plainStr)
	{
		// Starts false so a thrown exception reports failure; a false result therefore covers both
		// a signature mismatch and an error such as an unreadable key, and only the log tells them
		// apart.
		boolean status = false;
		log.info(new StringBuffer("\r\n").append("商户上送明文：").append(plainStr).append("\r\n").append("商户上送签名串：").append(signedStr)
				.append("\r\n"));
		VerifyParameterObject verifyParmObj = new VerifyParameterObject();
		verifyParmObj.setPlain(plainStr);
		verifyParmObj.setPlainCharset("GBK");
		verifyParmObj.setSign(signedStr);
		verifyParmObj.setSignCharset("");
		// The algorithm set below is the same MD5withRSA used by the sign methods in this class.
		verifyParmObj.setType(Constants.SIGNTYPE_COMMON);
		//算法
		verifyParmObj.setAlgorithm(AlgorithmConstants.MD5withRSA);
		try
		{
			status = MerchantSignTool.verify(verifyParmObj);
		}
		catch (Exception e)
		{
			log.error("验签失败！\r\n", e);
		}
		return status;
	}

}
