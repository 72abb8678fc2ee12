/*
 * Signs XML documents for the merchant and verifies signed XML from the gateway. Signing sets the
 * Apache-based XML signature type, UTF-8 and RSAwithSHA1 along with the caller's transaction code.
 * Verification passes the whole signed document with the ds:Signature label. Both delegate to
 * MerchantSignTool and swallow exceptions into the log, returning null or false.
 */
package com.melvitix.payment.client.core;

import com.melvitix.payment.client.constant.AlgorithmConstants;
import com.melvitix.payment.client.constant.Constants;
import com.melvitix.payment.client.entity.SignParameterObject;
import com.melvitix.payment.client.entity.VerifyParameterObject;
import com.melvitix.payment.client.util.Log;

/**
 * 进行XML文档签名验签时使用的工具类
 *       
 */
public class MerchantXmlSignVerify
{
	private static Log log = new Log(MerchantXmlSignVerify.class);

	/**
	 * 商户向网关发送XML时签名
	 * 
	 * @param xmlStr
	 * @param transId
	 * @return 签名后的xml字符串
	 */
	public static String merchantSignXmlData_ABA(String xmlStr, String transId)
	{
		String retVal = null;
		log.info(new StringBuffer("\r\n").append("商户上送交易码：").append(transId).append("\r\n").append("商户上送待签名明文：")
				.append(xmlStr).append("\r\n"));
		SignParameterObject signParmObj = new SignParameterObject();
		signParmObj.setPlain(xmlStr);
		// Unlike the plain-string signer, which sets an empty transaction code, the XML signer
		// passes the caller's code through.
		signParmObj.setTransId(transId);
		signParmObj.setCharset(Constants.CHARSET_UTF8);
		signParmObj.setType(Constants.SIGNTYPE_XML_USEAPACHE);
		signParmObj.setAlgorithm(AlgorithmConstants.RSAwithSHA1);
		
		try
		{
			// On any exception retVal stays null, so the caller gets no signed document instead of
			// an error.
			retVal = MerchantSignTool.sign(signParmObj);
		}
		catch (Exception e)
		{
			log.error("XML报文签名失败！\r\n", e);
		}
		return retVal;
	}

	/**
	 * 商户向网关发送XML时签名
	 * 
	 * @param xmlStr
	 * @param transId
	 * @param MerchantId
	 * @return 签名后的xml字符串
	 */
	public static String merchantSignXmlData_ABA(String xmlStr, String transId, String MerchantId)
	{
		String retVal = null;
		log.info(new StringBuffer("\r\n").append("商户上送商户号：").append(MerchantId).append("\r\n").append("商户上送交易码：")
				.append(transId).append("\r\n").append("商户上送待签名明文：").append(xmlStr)
				.append("\r\n"));
		SignParameterObject signParmObj = new SignParameterObject();
		// Differs from the two-argument overload only by logging and setting the merchant id.
		signParmObj.setMerchantId(MerchantId);
		signParmObj.setPlain(xmlStr);
		signParmObj.setTransId(transId);
		signParmObj.setCharset(Constants.CHARSET_UTF8);
		signParmObj.setType(Constants.SIGNTYPE_XML_USEAPACHE);
		signParmObj.setAlgorithm(AlgorithmConstants.RSAwithSHA1);
		
		try
		{
			retVal = MerchantSignTool.sign(signParmObj);
		}
		catch (Exception e)
		{
			log.error("XML报文签名失败！\r\n", e);
		}
		return retVal;
	}
	/**
	 * 商户对网关返回数据进行验签
	 * 
	 * @param signedXmlStr
	 * @return
	 */
	public static boolean merchantVerifyXmlData_ABA(String signedXmlStr)
	{
		boolean status = false;
		log.info(new StringBuffer("\r\n").append("商户上送签名串：").append(signedXmlStr).append("\r\n"));
		// Only the signed document, type and label are set; unlike plain-string verification, no
		// separate plaintext, charset or algorithm is given.
		VerifyParameterObject verifyParmObj = new VerifyParameterObject();
		verifyParmObj.setSign(signedXmlStr);
		verifyParmObj.setType(Constants.SIGNTYPE_XML_USEAPACHE);
		// Same text as Constants.SIGNATURELABLE, the ds-prefixed name of the XML Signature
		// element.
		verifyParmObj.setSignatureLable("ds:Signature");

		try
		{
			// A false result covers both a rejected signature and an exception, which only the log
			// distinguishes.
			status = MerchantSignTool.verify(verifyParmObj);
		}
		catch (Exception e)
		{
			log.error("XML报文验签失败！\r\n", e);
		}
		return status;
	}

}
