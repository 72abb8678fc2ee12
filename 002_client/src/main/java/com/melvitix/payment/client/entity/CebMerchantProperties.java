/*
 * Loads the merchant settings once, in the static initializer, from a properties file whose path
 * comes from a system property or from the classpath directory, and keeps them in static fields
 * that the static getters read. The initializer first copies the raw values, then uses them to
 * decide whether the file is in the new brace-list format. Only for a new-format file are the
 * lists checked, the container list split into cafiles, and the two lookup maps filled. It then
 * logs a summary with the private-key passwords masked, and any failure while loading aborts class
 * initialization.
 */
package com.melvitix.payment.client.entity;

import com.melvitix.payment.client.util.Log;
import com.melvitix.payment.client.util.Util;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 
 * <li>详细说明：商户配置文件ceb_merchant.properties中的数据，都将由改类进行初始化</li>
 */
public class CebMerchantProperties{

	private static Log log = new Log(CebMerchantProperties.class);
	
	// 商户配置文件信息
	private static String development;				// 开发者模式
	/**
	 * In the new format this is a brace list such as {a~|~b~|~c,d~|~e~|~f}, in which each entry
	 * must have exactly three ~|~ parts; in the old format it is used as given.
	 */
	private static String cafile;               	// 容器路径
	private static String trustKeyStore;        	// 受信任证书库 路径
	private static String storePassword;        	// 商户私钥密钥库密码
	private static String keyAlias;             	// 商户私钥别名
	/**
	 * In the new format this is a brace list of CNName~|~password pairs, such as
	 * {cnA~|~pw1,cnB~|~pw2}, and it is masked whenever it is logged.
	 */
	private static String merchantPrivateKeyCNName; // 商户私钥CNName 与 私钥密码映射
	/**
	 * In the new format this is a brace list of merchantId~|~CNName pairs that is parsed into
	 * merchantIdAndCNNameMap.
	 */
	private static String merchantIdCNName;     	// 商户号 与   CNName映射
	private static String keyPassword;          	// 商户私钥记录密码
	private static String paygateAlias;         	// 银行服务器送来的证书公钥别名
	private static String paygatePublicKeyCNName; 	// 银行服务器送来的证书公钥CNName
	private static String provider;             	// 算法提供者
	private static String log4jFilePath;        	// 日志文件路径
	/**
	 * This value stays when the file gives no SSLVersion, because init only overwrites it with a
	 * non-empty value.
	 */
	private static String SSLVersion = "SSL";	 	// 默认值为SSL
	
	// 临时变量
	private static String[] cafiles;   		 			// 容器路径集合
	/**
	 * Filled only for new-format files; a CNName listed twice keeps the password of its last
	 * entry, because HashMap.put overwrites.
	 */
	private static Map CNNameAndPasswordMap = new HashMap(); // CNName 与   私钥密码  map
	/**
	 * Filled only for new-format files; for a repeated merchant id the last entry wins.
	 */
	private static Map merchantIdAndCNNameMap = new HashMap(); // 商户号 与   CNName  map
	
	static{
		
		// Declared outside the try so that the finally block can close the stream whether loading
		// succeeds or fails.
		FileInputStream fis = null;
		try{
			
			// 1.加载商户配置文件-Properties对象化， 取配置文件路径变量，保证灵活性
			String merchantPropertiesPath = System.getProperty("guangda.merchant.parameter.file.path");
			// An unset or empty property falls back to ceb_merchant.properties in the
			// Util.getClassPath() directory. A value with the classPath: prefix is resolved under
			// that directory, so classPath:conf/m.properties becomes Util.getClassPath() +
			// "/conf/m.properties". Any other value is opened directly as a file path.
			if(Util.isNullOrEmpty(merchantPropertiesPath)){
				merchantPropertiesPath = Util.getClassPath() + "/" + "ceb_merchant.properties";
			} else if(merchantPropertiesPath.startsWith("classPath:")){
				String path = merchantPropertiesPath.substring("classPath:".length());
				merchantPropertiesPath = Util.getClassPath() + "/" + path;
			}
			log.info("商户配置文件路径：" + merchantPropertiesPath);
			fis = new FileInputStream(merchantPropertiesPath);
			Properties properties = new Properties();
			properties.load(fis);
			
			// 2.初始化商户配置信息
			init(properties);
			
			// 3.对配置文件的参数做非空校验
			if(isNewMerchantPropertiesFile()){
				
				// 3.1 key-value为空值校验
				verifyPropertiesColumn(properties);
				
				// 3.2 特殊拼接处理(主要针对新文件)
				cafiles = getBranceContantSplitComma(cafile);
				
				// 3.3 对应map初始化
				innerCNNameAndPasswordMap();
				innerMerchantIdAndCNNameMap();
			}
			// Logged after the maps are built; storePassword and keyPassword are not part of the
			// summary.
			log.info(getMerchantSetInfo());
			// Only a development value of yes, in any letter case, turns on JSSE debug output for
			// the whole JVM through javax.net.debug.
			if(!Util.isNullOrEmpty(development) && development.equalsIgnoreCase("yes")){
				System.setProperty("javax.net.debug", "all");
			}
		} catch(Exception e){
			log.error("加载商户配置文件失败！\r\n", e);
			// Rethrowing from a static initializer makes the first use of this class fail with
			// ExceptionInInitializerError, so callers cannot read settings from a failed load.
			throw new RuntimeException(e);
		} finally{
			Util.closeStream(fis);
		}
	}
	
	/**
	 * 
	 * <li>函数描述：对配置文件的参数做非空校验</li>
	 *       
	 */
	private static void verifyPropertiesColumn(Properties properties){
		
		// Called only for new-format files, after init. The three values that are parsed below are
		// checked for emptiness first, so the brace parsing never receives a null string.
		if(Util.isNullOrEmpty(cafile)){
			throw new RuntimeException("商户配置文件中，容器路径值不能为空！");
		} 
		if(Util.isNullOrEmpty(trustKeyStore)){
			throw new RuntimeException("商户配置文件中，受信任证书容器路径值不能为空！");
		}
		if(Util.isNullOrEmpty(merchantPrivateKeyCNName)){
			throw new RuntimeException("商户配置文件中，商户CNName 与   私钥密码映射值不能为空！");
		}
		if(Util.isNullOrEmpty(merchantIdCNName)){
			throw new RuntimeException("商户配置文件中，商户商户号  与  CNName映射值不能为空！");
		}
		if(Util.isNullOrEmpty(paygatePublicKeyCNName)){
			throw new RuntimeException("商户配置文件中，光大银行网关公钥CNName不能为空！");
		}
		
		// This local array shadows the static cafiles field, which the initializer assigns
		// separately once this check passes.
		String[] cafiles = getBranceContantSplitComma(cafile);
		// Null means the value lacks a { or a }. A value of {} yields one empty entry, which fails
		// in the loop below instead.
		if(cafiles == null || cafiles.length == 0){
			
			throw new RuntimeException("商户配置文件中，容器路径值的格式不正确！传入的值为：" + cafile);
		} 
		// 遍历，看格式是否合法
		for(int i = 0; i < cafiles.length; i++){
			
			String signleCafile = cafiles[i];
			// Each container entry must split into exactly three ~|~ parts. String.split drops
			// trailing empty parts, so a~|~b~|~ counts as two parts and is rejected.
			if(Util.isNullOrEmpty(signleCafile) || signleCafile.split("[~][|][~]").length != 3){
				log.info(new StringBuffer().append("单个容器的路径为：")
						.append(signleCafile));
				throw new RuntimeException("商户配置文件中，容器路径值的格式不正确！传入的值为：" + cafile);
			}
		}
		
		String[] merchantPrivateKeyCNNames = getBranceContantSplitComma(merchantPrivateKeyCNName);
		if(merchantPrivateKeyCNNames == null || merchantPrivateKeyCNNames.length == 0){
			
			throw new RuntimeException("商户配置文件中，CNName 与   私钥密码映射的格式不正确！传入的值为：" + maskPrivateKeyPasswords(merchantPrivateKeyCNName));
		} 
		// 遍历，看格式是否合法
		for(int i = 0; i < merchantPrivateKeyCNNames.length; i++){
			
			String signle = merchantPrivateKeyCNNames[i];
			// Pairs need exactly two parts; both the log line and the error text go through
			// maskPrivateKeyPasswords.
			if(Util.isNullOrEmpty(signle) || signle.split("[~][|][~]").length != 2){
				log.info(new StringBuffer().append("单个CNName 与   私钥密码映射为：")
						.append(maskPrivateKeyPasswords(signle)));
				throw new RuntimeException("商户配置文件中，CNName 与   私钥密码映射的格式不正确！传入的值为：" + maskPrivateKeyPasswords(merchantPrivateKeyCNName));
			}
		}
		
		String[] merchantIdCNNames = getBranceContantSplitComma(merchantIdCNName);
		if(merchantIdCNNames == null || merchantIdCNNames.length == 0){
			
			throw new RuntimeException("商户配置文件中，商户号  与  CNName映射的格式不正确！传入的值为：" + merchantIdCNName);
		} 
		// 遍历，看格式是否合法
		for(int i = 0; i < merchantIdCNNames.length; i++){
			
			String signle = merchantIdCNNames[i];
			// The merchantId~|~CNName pairs follow the same two-part rule, and these values are
			// logged without masking.
			if(Util.isNullOrEmpty(signle) || signle.split("[~][|][~]").length != 2){
				log.info(new StringBuffer().append("单个商户号  与  CNName映射为：")
						.append(signle));
				throw new RuntimeException("商户配置文件中，商户号  与  CNName映射的格式不正确！传入的值为：" + merchantIdCNName);
			}
		}
		
	}
	
	/**
	 * 
	 * <li>函数描述：初始化商户配置信息</li>
	 *       
	 */
	private static void init(Properties properties){

		// A key missing from the file arrives as null from Properties.getProperty before it is
		// passed to Util.covertPropertiesValue.
		development = Util.covertPropertiesValue(properties.getProperty("development"));
		cafile = Util.covertPropertiesValue(properties.getProperty("cafile"));
		trustKeyStore = Util.covertPropertiesValue(properties.getProperty("trustKeyStore"));
		storePassword = Util.covertPropertiesValue(properties.getProperty("store_password"));
		keyAlias = Util.covertPropertiesValue(properties.getProperty("key_alias"));
		merchantPrivateKeyCNName = Util.covertPropertiesValue(properties.getProperty("merchantPrivateKeyCNName"));
		merchantIdCNName = Util.covertPropertiesValue(properties.getProperty("merchantIdCNName"));
		keyPassword = Util.covertPropertiesValue(properties.getProperty("key_password"));
		paygateAlias = Util.covertPropertiesValue(properties.getProperty("alias_paygate"));
		paygatePublicKeyCNName = Util.covertPropertiesValue(properties.getProperty("paygatePublicKeyCNName"));
		provider = Util.covertPropertiesValue(properties.getProperty("provider"));
		log4jFilePath = Util.covertPropertiesValue(properties.getProperty("log4jFilePath"));
		
		// 获取TLS协议版本号
		String tmpSSL = Util.covertPropertiesValue(properties.getProperty("SSLVersion"));
		SSLVersion = Util.isNullOrEmpty(tmpSSL) ? SSLVersion : tmpSSL;
	}
	
	/**
	 * 
	 * <li>函数描述：将当前配置文件加载的商户信息，打印到日志</li>
	 *
	 *       
	 */
	private static String getMerchantSetInfo(){
		
		// Built with format() labels followed by each value, one per line, with the cafile and
		// trustKeyStore values shortened for display.
		return new StringBuffer()
			.append("\r\n")
			.append(format("开发者模式", "【development】"))
			.append(development).append("\r\n")
			.append(format("容器路径", "【cafile】"))
			.append(assembleCafile()).append("\r\n")
			.append(format("受信任证书库", "【trustKeyStore】"))
			.append(assembleTrustKeyStorePath()).append("\r\n")
			.append(format("商户私钥别名", "【keyAlias】"))
			.append(keyAlias).append("\r\n")
			.append(format("网关证书公钥别名", "【paygateAlias】"))
			.append(paygateAlias).append("\r\n")
			.append(format("算法提供者", "【provider】"))
			.append(provider).append("\r\n")
			.append(format("日志配置文件路径", "【log4jFilePath】"))
			.append(log4jFilePath).append("\r\n")
			.append(format("SSL/TLS协议版本", "【SSLVersion】"))
			.append(SSLVersion).append("\r\n")
			.append(format("网关公钥CNName", "【paygatePublicKeyCNName】"))
			.append(paygatePublicKeyCNName).append("\r\n")
			.append(format("商户号与商户私钥CNName映射", "【merchantIdCNName】"))
			.append(merchantIdCNName).append("\r\n")
			.append(format("商户私钥CNName与私钥密码的映射", "【merchantPrivateKeyCNName】"))
			.append(maskPrivateKeyPasswords(merchantPrivateKeyCNName)).append("\r\n")
		.toString();
	}
	
	/**
	 * 
	 * <li>函数描述：隐藏CNName 与   私钥密码映射中的密码，用于打印</li>
	 *
	 * @param value
	 * @return                
	 */
	private static String maskPrivateKeyPasswords(String value){
		
		if(value == null){
			return null;
		}
		// Replaces everything after each ~|~ up to the next comma or closing brace, so
		// {cnA~|~pw1,cnB~|~pw2} becomes {cnA~|~******,cnB~|~******}. A value without ~|~ is
		// returned unchanged.
		return value.replaceAll("([~][|][~])[^,}]*", "$1******");
	}
	
	/**
	 * 
	 * <li>函数描述：输出日志时，用</li>
	 *
	 * @return                
	 */
	private static String assembleCafile(){
		
		// A new-format value keeps only the first part of each entry, so {p1~|~x~|~y,p2~|~x~|~y}
		// is shown as {p1,p2}.
		if(!isNewMerchantPropertiesFile()){
			
			return cafile;
		}else{
			// 新版本参数格式支持
			StringBuffer cafilesTmp = new StringBuffer();
			cafilesTmp.append("{");
			if(!Util.isNullOrEmpty(cafiles)){
				for(int i = 0; i < cafiles.length; i++){
					
					String tmpCafile = cafiles[i];
					cafilesTmp.append(tmpCafile.split("[~][|][~]")[0]);
					if(i != cafiles.length - 1){
						cafilesTmp.append(",");
					}
				}
			} else{
				// When cafiles is empty, the raw cafile text is placed inside the added braces.
				cafilesTmp.append(cafile);
			}
			
			cafilesTmp.append("}");
			return cafilesTmp.toString();
		}
	}
	
	/**
	 * 
	 * <li>函数描述：输出日志时，用</li>
	 *
	 * @return                
	 */
	private static String assembleTrustKeyStorePath(){
		
		if(!isNewMerchantPropertiesFile()){
			
			return trustKeyStore;
		}else{
			// 新版本参数格式支持
			if(Util.isNullOrEmpty(trustKeyStore)){
				return trustKeyStore;
			}
			// Only the text before the first ~|~ is shown, so path~|~rest is shown as path.
			return trustKeyStore.split("[~][|][~]")[0];
		}
	}
	
	/**
	 * 
	 * <li>函数描述：格式化参数，用于打印</li>
	 *
	 * @param chinese
	 * @param english
	 * @return                
	 */
	private static String format(String chinese, String english){
		
		// Any exception from Util.formatCharsequence yields an empty label, so building the log
		// summary still completes.
		try {
			return new StringBuffer()
				.append(Util.formatCharsequence(chinese, "GBK", 30, " "))
				.append(Util.formatCharsequence(english, "GBK", 30, " "))
				.append("----->")
			.toString();
		} catch (Exception e) {
			log.error("", e);
			return "";
		}
	}
	
	/**
	 * 
	 * <li>函数描述：判断加载的是不是新版本的配置文件(老版本参数中任一为空即视为新版本)</li>
	 *
	 * @return                
	 */
	public static boolean isNewMerchantPropertiesFile(){
		
		// The file counts as old format only when all five old-style values are non-empty. These
		// are static fields, so the answer is meaningful only after init has run.
		return (Util.isNullOrEmpty(development))
			|| (Util.isNullOrEmpty(storePassword))
			|| (Util.isNullOrEmpty(keyAlias))
			|| (Util.isNullOrEmpty(keyPassword))
			|| (Util.isNullOrEmpty(paygateAlias));
	}
	
	/**
	 * 
	 * <li>函数描述：将配置文件中的CNName 与   私钥密码映射，加载进一个map中</li>
	 *
	 */
	private static void innerCNNameAndPasswordMap(){
		
		// 将CNName 与   私钥密码 都加入map
		String[] CNNames = getBranceContantSplitComma(merchantPrivateKeyCNName);
		// Relies on verifyPropertiesColumn having run first, which ensures the brace list exists
		// and that every entry has two parts, so indexes 0 and 1 are present.
		for(int i = 0; i < CNNames.length; i++){
			
			String[] CNName = CNNames[i].split("[~][|][~]");
			CNNameAndPasswordMap.put(CNName[0], CNName[1]);
		}
	}
	
	/**
	 * 
	 * <li>函数描述：商户号 与   CNName  map</li>
	 *
	 */
	private static void innerMerchantIdAndCNNameMap(){
		
		// 将商户号 与   CNName 都加入map
		String[] CNNames = getBranceContantSplitComma(merchantIdCNName);
		for(int i = 0; i < CNNames.length; i++){
			
			String[] CNName = CNNames[i].split("[~][|][~]");
			merchantIdAndCNNameMap.put(CNName[0], CNName[1]);
		}
	}
	
	/**
	 * 
	 * <li>函数描述：获得{},内以","分隔的字符串</li>
	 * 
	 * @param contant
	 * @return
	 *       
	 */
	private static String[] getBranceContantSplitComma(String contant) {
		
		// The content runs from the first { to the last } and is split on commas, so {x,y} gives
		// [x, y]. Null is returned when either brace is missing, and entries are not trimmed, so a
		// space after a comma stays part of the entry.
		int leftBrace = contant.indexOf("{");
		int rightBrace = contant.lastIndexOf("}");
		if(leftBrace > -1 && rightBrace > -1){
			return contant.substring(leftBrace + 1, rightBrace).split(",");
		} else{
			return null;
		}
	}
	
	public static String getCafile() {
		return cafile;
	}

	public static String getTrustKeyStore() {
		return trustKeyStore;
	}

	public static String getStorePassword() {
		return storePassword;
	}

	public static String getKeyAlias() {
		return keyAlias;
	}

	public static String getMerchantPrivateKeyCNName() {
		return merchantPrivateKeyCNName;
	}

	public static String getKeyPassword() {
		return keyPassword;
	}

	public static String getPaygateAlias() {
		return paygateAlias;
	}

	public static String getPaygatePublicKeyCNName() {
		return paygatePublicKeyCNName;
	}

	public static String getProvider() {
		return provider;
	}

	public static String getLog4jFilePath() {
		return log4jFilePath;
	}

	public static String getDevelopment() {
		return development;
	}

	public static String[] getCafiles() {
		// Null for old-format files, because it is assigned only in the new-format branch of the
		// initializer.
		return cafiles;
	}

	public static Map getCNNameAndPasswordMap() {
		// Returns the shared map itself, which is empty for old-format files; any change made
		// through it is seen by every caller.
		return CNNameAndPasswordMap;
	}

	public static Map getMerchantIdAndCNNameMap() {
		return merchantIdAndCNNameMap;
	}

	public static String getMerchantIdCNName() {
		return merchantIdCNName;
	}

	public static String getSSLVersion() {
		return SSLVersion;
	}
}
