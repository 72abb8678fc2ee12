/*
 * Loads the merchant key stores once, in the static initializer, into four static maps and the key
 * and trust manager arrays used for HTTPS. Private-key entries and trusted certificates each get
 * two maps, one keyed by certificate CN and one by alias. The new properties format reads several
 * key stores plus a separate trust store, while the old format reads one JKS that supplies both
 * keys and trust. Public methods then look up private keys by merchant id or alias and the gateway
 * public key by CN or alias, and build SSL socket factories and hostname verifiers. Any loading
 * failure is rethrown as a RuntimeException, so the class fails to initialize.
 */
package com.melvitix.payment.client.key;

import com.melvitix.payment.client.constant.Constants;
import com.melvitix.payment.client.entity.CebMerchantProperties;
import com.melvitix.payment.client.entity.CertificateInfo;
import com.melvitix.payment.client.entity.MerchantKeyInfo;
import com.melvitix.payment.client.util.Log;
import com.melvitix.payment.client.util.Util;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 密钥管理器,负责密钥的加载管理
 */
public class KeyManager {
    
	private static Log log = new Log(KeyManager.class);
	
	// 商户证书映射(所有).其中key为证书的CN
	private static Map merchentKeyInfoMapKeyIsCN = new HashMap();
	// 公钥映射.其中key为公钥的CN
	private static Map certificateInfoMapKeyIsCN = new HashMap();
	/**
	 * Alias-keyed maps are filled alongside the CN-keyed maps, so each loaded entry normally sits
	 * in both, though duplicate handling can make them differ.
	 */
	private static Map merchantKeyInfoMapKeyIsAlias = new HashMap();
	private static Map certificateInfoMapKeyIsAlias = new HashMap();
	/**
	 * Starts empty and is replaced, never mutated, by a longer array each time setKeyManager adds
	 * the managers for one private key.
	 */
	private static javax.net.ssl.KeyManager[] keyManagers = new javax.net.ssl.KeyManager[0];
	/**
	 * Replaced wholesale by setTrustManager, so only the last store passed to it provides trust.
	 */
	private static TrustManager[] trustManagers = new TrustManager[0];
	// 不验证服务器端证书时所使用的信任管理器
	private static TrustManager[] trustManagersWithoutVerify = new TrustManager[] { new MyX509TrustManagerWithoutVerify() };

	// 初始化密钥管理器
	static {
		try {
			// The new format loads the cafiles list and then a trust store, and the old format
			// loads the single cafile.
			if(CebMerchantProperties.isNewMerchantPropertiesFile()){
				initJKSInfoUseNewMerchantProperties();
			}else{
				initJKSInfoUseOldMerchantProperties();//兼容旧版本商户配置
			}
			
			// The provider is registered only when the configured name is exactly "BC", and the
			// static block runs once per class loader.
			if ("BC".equals(CebMerchantProperties.getProvider())) {
				Security.addProvider(new BouncyCastleProvider());
			}
		} catch (Exception e) {
			log.error("加载容器失败！\r\n", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Merchant stores load before the trust store, so a trust-store entry with an existing CN or
	 * alias goes through the duplicate rules in the put methods.
	 */
	private static void initJKSInfoUseNewMerchantProperties() throws Exception {
		initMerchantJKS();
		initTrustKeyStoreJKS();
	}

	private static void initTrustKeyStoreJKS() throws Exception {
		KeyStore keyStore = getKeyStore(CebMerchantProperties.getTrustKeyStore());
		initMerchantKeyORCertificateInfoMap(keyStore);
		// In the new format only this store feeds trustManagers, and the merchant stores never do.
		setTrustManager(keyStore);
	}

	private static void initMerchantJKS() throws Exception {
		// Each string goes through getKeyStore and must therefore carry a path, password and type.
		String[] cafiles = CebMerchantProperties.getCafiles();
		for (int i = 0; i < cafiles.length; i++) {
			KeyStore keyStore = getKeyStore(cafiles[i]);
			initMerchantKeyORCertificateInfoMap(keyStore);
		}
	}

	private static KeyStore getKeyStore(String storePath) throws Exception {
		// The bracketed regex matches the literal separator "~|~": "classPath:k/m.jks~|~pw~|~JKS"
		// splits into path, password and type. With fewer than three parts, indexing throws and
		// the static initializer fails.
		String[] keystoreParam = storePath.trim().split("[~][|][~]");
		String containPath = keystoreParam[0];
		String containPassword = keystoreParam[1];
		String containType = keystoreParam[2];
		
		//如果是以classPath:开头的则到classPath里去找商户证书库
		if(containPath.startsWith("classPath:")){
			// "classPath:k/m.jks" becomes the class path followed by "/k/m.jks". The prefix match
			// is case-sensitive.
			String path = containPath.substring("classPath:".length());
			containPath = Util.getClassPath()+"/"+path;
		}
		return Util.getKeyStore(containType, containPath, containPassword);
	}

	private static void initJKSInfoUseOldMerchantProperties() throws Exception {
		// The old format fixes the type to JKS and takes one store password from the properties.
		KeyStore keyStore = Util.getKeyStore("JKS", CebMerchantProperties.getCafile().trim(), CebMerchantProperties.getStorePassword());
		initMerchantKeyORCertificateInfoMap(keyStore);
		// The same store provides both the merchant keys and the trusted certificates.
		setTrustManager(keyStore);
	}

	/**
	 * 初始化商户密钥与证书信息的映射
	 * @param keyStore 商户密钥库
	 * @throws Exception 抛出异常
	 */
	private static void initMerchantKeyORCertificateInfoMap(KeyStore keyStore) throws Exception {
		// The CN-to-password map is only consulted for key entries under the new format.
		Map CNNamePasswordMap = CebMerchantProperties.getCNNameAndPasswordMap();
		for (Enumeration aliases = keyStore.aliases(); aliases.hasMoreElements();) {
			String alias = (String) aliases.nextElement();
			// Entries that are neither key nor certificate entries are skipped.
			if (keyStore.isKeyEntry(alias)) {
				// 处理商户自身的密钥
				MerchantKeyInfo merchantKeyInfo = (MerchantKeyInfo) getCertificateInfo(keyStore, alias);
				merchantKeyInfo.setCertificateChain(keyStore.getCertificateChain(alias));
				merchantKeyInfo.setKeyType(Constants.KEYTYPE_PRIVATEKEY);
				//如果是使用的新版本的商户配置
				if(CebMerchantProperties.isNewMerchantPropertiesFile()){
					//在商户配置文件里找出与上面CN名所对应的私钥处理密码
					String CNNamePassword = (String) CNNamePasswordMap.get(merchantKeyInfo.getCNName());
					
					// With no configured password, the entry is still stored but keeps a null
					// private key, so key lookups for it later throw, and it contributes no key
					// manager.
					if(Util.isNullOrEmpty(CNNamePassword)){
						log.warn(new StringBuffer("CN为：【").append(merchantKeyInfo.getCNName()).append("】的密钥没有在商户配置文件中维护").toString());
						// 不跳过，仍要维护alias与商户密钥的映射
					}else{
						// 从密钥库中获取私钥密钥
						PrivateKey privateKey = innerGetPrivateKey(keyStore, alias, CNNamePassword);
						// A wrong password makes innerGetPrivateKey log and return null, but
						// setKeyManager reads the key again and its exception propagates out of
						// the loader.
						merchantKeyInfo.setPrivateKey(privateKey);
						// 密钥加入KeyManager管理
						setKeyManager(keyStore, alias, CNNamePassword);
					}
				}else{
					// 从密钥库中获取私钥密钥
					PrivateKey privateKey = innerGetPrivateKey(keyStore, alias, CebMerchantProperties.getKeyPassword());
					// Under the old format a single configured key password is used for every
					// private-key entry in the store.
					merchantKeyInfo.setPrivateKey(privateKey);
					// 密钥加入KeyManager管理
					setKeyManager(keyStore, alias, CebMerchantProperties.getKeyPassword());
				}
				
				// 将从密钥库中获取的商户私钥及证书相关的信息放入相应的映射中
				putMerchantKeyInfoToMap(merchantKeyInfo);
			} else if (keyStore.isCertificateEntry(alias)) {
				// 将信任证书列表中的证书加入到证书映射中
				CertificateInfo certificateInfo = getCertificateInfo(keyStore, alias);
				// Trusted certificates are also built as MerchantKeyInfo but are marked as
				// public-key type and go only to the certificate maps.
				certificateInfo.setKeyType(Constants.KEYTYPE_PUBLICKEY);
				// 将从密钥库中获取的信任证书相关的信息放入相应的映射中
				putCertificateInfoToMap(certificateInfo);
			}
		}
	}

	/**
	 * 将商户的私钥信息放入密钥映射中
	 * @param merchantKeyInfo 商户的密钥信息
	 */
	private static void putMerchantKeyInfoToMap(MerchantKeyInfo merchantKeyInfo) {
		// The first entry for a CN or alias wins. A later duplicate replaces it only if its own
		// certificate is currently valid, and the CN and alias checks run independently. For
		// example, if a second store repeats alias "mer" with an expired certificate, the alias
		// map keeps the first entry.
		String CNName = merchantKeyInfo.getCNName();
		String alias = merchantKeyInfo.getAlias();
		//首先检查CN是否重复
		if (merchentKeyInfoMapKeyIsCN.get(CNName) == null) {
			merchentKeyInfoMapKeyIsCN.put(CNName, merchantKeyInfo);
		} else {
			// checkValidity throws for an expired or not-yet-valid certificate, which sends
			// control to the catch branch and keeps the earlier entry.
			X509Certificate cert = (X509Certificate) merchantKeyInfo.getCertificate();
			try {
				cert.checkValidity();
				log.warn(new StringBuffer().append("容器中存在同CN的私钥，CN为：【").append(CNName).append("】，进行覆盖操作！"));
				merchentKeyInfoMapKeyIsCN.put(CNName, merchantKeyInfo);
			} catch (Exception e) {
				log.error(new StringBuffer().append("容器中存在同CN的私钥，CN为：【").append(CNName).append("】，待覆盖私钥不是有效的，不进行覆盖操作！"));
			}
		}
		
		if (merchantKeyInfoMapKeyIsAlias.get(alias) == null) {
			merchantKeyInfoMapKeyIsAlias.put(alias, merchantKeyInfo);
			
		} else {
			X509Certificate cert = (X509Certificate) merchantKeyInfo.getCertificate();
			try {
				cert.checkValidity();
				
				log.warn(new StringBuffer().append("容器中存在同别名的私钥，别名为：【").append(alias).append("】，进行覆盖操作！"));
				merchantKeyInfoMapKeyIsAlias.put(alias, merchantKeyInfo);
				
			} catch (Exception e) {
				log.error(new StringBuffer().append("容器中存在同别名的私钥，别名为：【").append(alias).append("】，待覆盖私钥不是有效的，不进行覆盖操作！"));
			}
		}
	}
	
	/**
	 * 将证书信息放入证书映射中
	 * @param certificateInfo 证书信息
	 */
	private static void putCertificateInfoToMap(CertificateInfo certificateInfo) {
		// Applies the same first-wins, replace-only-if-valid rule as putMerchantKeyInfoToMap, but
		// to the trusted-certificate maps.
		String CNName = certificateInfo.getCNName();
		String alias = certificateInfo.getAlias();
		//首先检查CN是否重复
		if (certificateInfoMapKeyIsCN.get(CNName) == null) {
			certificateInfoMapKeyIsCN.put(CNName, certificateInfo);
			
		} else {
			X509Certificate cert = (X509Certificate) certificateInfo.getCertificate();
			try {
				cert.checkValidity();
				log.warn(new StringBuffer().append("容器中存在同CN的公钥，CN为：【").append(CNName).append("】，进行覆盖操作！"));
				certificateInfoMapKeyIsCN.put(CNName, certificateInfo);
			} catch (Exception e) {
				log.error(new StringBuffer().append("容器中存在同CN的公钥，CN为：【").append(CNName).append("】，待覆盖公钥不是有效的，不进行覆盖操作！"));
			}
		}
		
		if (certificateInfoMapKeyIsAlias.get(alias) == null) {
			certificateInfoMapKeyIsAlias.put(alias, certificateInfo);
			
		} else {
			X509Certificate cert = (X509Certificate) certificateInfo.getCertificate();
			try {
				cert.checkValidity();
				
				log.warn(new StringBuffer().append("容器中存在同别名的公钥，别名为：【").append(alias).append("】，进行覆盖操作！"));
				certificateInfoMapKeyIsAlias.put(alias, certificateInfo);
				
			} catch (Exception e) {
				log.error(new StringBuffer().append("容器中存在同别名的公钥，别名为：【").append(alias).append("】，待覆盖公钥不是有效的，不进行覆盖操作！"));
			}
		}
	}
	/**
	 * 根据别名从KeyStore中获取私钥
	 * @param keyStore KeyStore
	 * @param alias 别名
	 * @param password 私钥密码
	 * @return 私钥，获取失败时返回null
	 */
	private static PrivateKey innerGetPrivateKey(KeyStore keyStore,String alias, String password) {
		try {
			// A wrong password, a missing alias, or a null password (the NullPointerException from
			// toCharArray) is caught, so the caller gets null instead of an exception.
			return (PrivateKey) keyStore.getKey(alias, password.toCharArray());
		} catch (Exception e) {
			log.error("", e);
		}
		return null;
	}
	
	/**
	 * 设置KeyManager，主要用于https访问时如果服务器端需要客户端校验，则客户端会拿此KeyManager管理的证书发送到服务器端.
	 * @param keyStore 密钥容器
	 * @param alias 私钥别名
	 * @param password 私钥密码
	 * @throws Exception 抛出异常
	 */
	private static void setKeyManager(KeyStore keyStore,String alias,String password) throws Exception {
		// 只取该别名的私钥，容器中其他私钥的密码可以不同
		KeyStore aliasKeyStore = KeyStore.getInstance("JKS");
		// load(null, null) initializes an empty in-memory store, and a KeyStore must be loaded
		// before setKeyEntry is allowed.
		aliasKeyStore.load(null, null);
		aliasKeyStore.setKeyEntry(alias, keyStore.getKey(alias, password.toCharArray()), password.toCharArray(), keyStore.getCertificateChain(alias));
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// The factory is initialized with the same password the single entry was stored under, so
		// it can recover that key.
		kmf.init(aliasKeyStore, password.toCharArray());
		javax.net.ssl.KeyManager[] kms = kmf.getKeyManagers();
		// 形成新的数组
		javax.net.ssl.KeyManager[] keyManagersNew = new javax.net.ssl.KeyManager[kms.length+ keyManagers.length];
		// 先拷贝原来的数组到新数组的前面
		System.arraycopy(keyManagers, 0, keyManagersNew, 0, keyManagers.length);
		// 拷贝最新的数组到新数组的后面
		System.arraycopy(kms, 0, keyManagersNew, keyManagers.length,kms.length);
		// New managers are appended after earlier ones. SSLContext.init uses only the first
		// manager of each type, so the earliest loaded key is the one offered to the server.
		keyManagers = keyManagersNew;
	}

	/**
	 * 设置证书信任管理器
	 * @param keyStore 密钥容器
	 * @throws Exception 抛出异常
	 */
	private static void setTrustManager(KeyStore keyStore) throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		// Overwrites rather than merges any trust managers set earlier.
		trustManagers = tmf.getTrustManagers();
	}
	
	/**
	 * 获取证书的相关信息并进行相关处理
	 * @param keyStore KeyStore
	 * @param alias 别名
	 * @return 证书信息
	 * @throws Exception 抛出异常
	 */
	private static CertificateInfo getCertificateInfo(KeyStore keyStore,String alias) throws Exception {
		X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
		MerchantKeyInfo merchantKeyInfo = new MerchantKeyInfo();
		merchantKeyInfo.setAlias(alias);
		merchantKeyInfo.setCertificate(certificate);
		merchantKeyInfo.setPublicKey(certificate.getPublicKey());
		merchantKeyInfo.setSubject(certificate.getSubjectX500Principal().toString());
		// The CN comes from Util.getCNFromCertificate, and it is the key used by the CN maps and
		// by the lookup methods.
		merchantKeyInfo.setCNName(Util.getCNFromCertificate(certificate));
		log.debug(new StringBuffer().append("别名为：【").append(alias).append("】，CN为：【").append(merchantKeyInfo.getCNName()).append("】"));
		return merchantKeyInfo;
	}
	
	/**
	 * 获取SSLSocketFactory, 此方法主要用于https连接.
	 * 此方法针对双向认证.
	 * @param verifyFlag -验证标识 true-验证 false-不验证
	 * @param sslProtocal SSL协议
	 * @return SSLSocketFactory
	 * @throws Exception 抛出异常
	 */
	public static SSLSocketFactory getSSLSocketFactory(boolean verifyFlag,String sslProtocal) throws Exception {
		// An unsupported protocol name throws here, before any manager is touched.
		SSLContext sslContext = SSLContext.getInstance(sslProtocal);
		//如果是验证证书（服务器返回的证书、商户本身持有的证书），每次都检查是否过期
		if(verifyFlag){
			// Invalid certificates are only logged, and the context is still built with them. The
			// check repeats on every call.
			checkCertValidation(merchantKeyInfoMapKeyIsAlias);
			checkCertValidation(certificateInfoMapKeyIsAlias);			
			sslContext.init(keyManagers, trustManagers, null);
		}else{
			sslContext.init(null, trustManagersWithoutVerify, null);
		}
		return sslContext.getSocketFactory();
	}
	
	private static void checkCertValidation(Map certInfoMapKeyIsAlias) {
		// A null or empty map returns at once.
		if(Util.isNullOrEmpty(certInfoMapKeyIsAlias))return;
		
		Iterator<String> it = certInfoMapKeyIsAlias.keySet().iterator();
		while (it.hasNext()) {
			String alias = it.next();

			// The instanceof test also accepts MerchantKeyInfo values, so the private-key map is
			// checked the same way.
			if (certInfoMapKeyIsAlias.get(alias) instanceof CertificateInfo) {
				CertificateInfo certificateInfo = (CertificateInfo) certInfoMapKeyIsAlias.get(alias);

				X509Certificate cert = (X509Certificate) certificateInfo.getCertificate();
				try {
					cert.checkValidity();
				} catch (Exception e) {
					log.warn(new StringBuffer()
							.append("Cert_Error_Info 【").append(e.getMessage()).append("】")
							.append(",证书无效(过期或未生效)，证书别名为：【").append(alias).append("】")
							.append(",证书CN为【").append(certificateInfo.getCNName()).append("】")
							.append(",证书开始日期【").append(Util.formatDate(cert.getNotBefore(),"yyyy-MM-dd HH:mm:ss")).append("】")
							.append(",证书结束日期【").append(Util.formatDate(cert.getNotAfter(),"yyyy-MM-dd HH:mm:ss")).append("】")
							.append("\r\n"));
				}
			}

		}

	}
	/**
	 * 获取HostnameVerifier,此方法用于HTTPS连接
	 * @param verifyFlag 验证标识 true-验证 false-不验证
	 * @param url 请求地址
	 * @param domain url中的主机
	 * @return HostnameVerifier
	 */
	public static HostnameVerifier getHostnameVerifier(boolean verifyFlag,String url,String domain) {
		// A new verifier is created for each call, carrying the flag, url and domain for that
		// connection.
		return new MyHostnameVerifier(verifyFlag,url,domain);
	}
	
	/**
	 * 获取商户私钥
	 * @param args 无参数或商户号
	 * @return 商户私钥
	 */
	public static PrivateKey getPrivateKey(String... args) throws Exception{
		
		// Dispatches on the number of variable arguments.
		switch (args.length) {
			case 0:
				// With no argument, the configured key alias is used in either properties format.
				return getPrivateKeyByAlias(CebMerchantProperties.getKeyAlias());//老版本的商户配置
			case 1:
				// Under the old format a passed merchant id is ignored and the configured alias is
				// used instead.
				if(!CebMerchantProperties.isNewMerchantPropertiesFile()){ //如果不是新版本商户配置
					return getPrivateKeyByAlias(CebMerchantProperties.getKeyAlias());//老版本的商户配置					
				}
				String merchantId = args[0];
				return getPrivateKeyByMerchantId(merchantId);
			default:
				// Two or more arguments are rejected after logging them.
				log.error(new StringBuilder("该方法只能接受一个参数，你传入的参数为：").append(Arrays.toString(args)).toString());
				throw new Exception("该方法只能接受一个参数");
		}
	}
	
	/**
	 * 获取支付网关公钥
	 * @return 支付网关公钥
	 */
	public static PublicKey getPublicKey() {
		// The gateway key is found by configured CN in the new format and by configured alias in
		// the old.
		if(CebMerchantProperties.isNewMerchantPropertiesFile()){
			return getPublicKeyByCNName(CebMerchantProperties.getPaygatePublicKeyCNName());
		}else{
			return getPublicKeyByAlias(CebMerchantProperties.getPaygateAlias());
		}
	}

	private static PrivateKey getPrivateKeyByMerchantId(String merchantId) throws Exception{
		// Resolves in two steps: merchant id to CN through the properties, then CN to key through
		// the loaded map.
		String CNName = (String) CebMerchantProperties.getMerchantIdAndCNNameMap().get(merchantId);
		if(Util.isNullOrEmpty(CNName)){
			throw new Exception(new StringBuffer("商户【").append(merchantId).append("】对应的私钥的CN没有配置，请检查商户配置文件(检查项为：merchantIdCNName)！").toString());
		}
		
		log.info(new StringBuffer().append("根据商户号获取商户私钥,商户号【").append(merchantId).append("】")
				.append(",").append("对应配置中的CNName【").append(CNName).append("】\r\n"));
		
		return getPrivateKeyByCNName(CNName);
	}
	
	
	private static PrivateKey getPrivateKeyByCNName(String CNName) throws Exception{
		MerchantKeyInfo merchantKeyInfo = (MerchantKeyInfo) merchentKeyInfoMapKeyIsCN.get(CNName);
		// The key is null when no entry has this CN or when the entry was loaded without a usable
		// password; both cases throw.
		PrivateKey privateKey = merchantKeyInfo == null ? null : merchantKeyInfo.getPrivateKey();
		if (privateKey == null) { 
			throw new Exception(new StringBuffer("商户私钥CN为【").append(CNName).append("】对应的私钥与密码的映射没有配置或者密码错误等，请检查商户配置文件(检查项为：merchantPrivateKeyCNName)！").toString());
		}
		return privateKey;
	}
	
	private static PrivateKey getPrivateKeyByAlias(String alias) throws Exception{
		MerchantKeyInfo merchantKeyInfo = (MerchantKeyInfo) merchantKeyInfoMapKeyIsAlias.get(alias);
		// The same null handling applies as for CN lookup. The CN in the message is empty when no
		// entry exists for the alias.
		PrivateKey privateKey = merchantKeyInfo == null ? null : merchantKeyInfo.getPrivateKey();
		if(privateKey == null){
			throw new Exception(new StringBuffer().append("商户私钥别名为【").append(alias).append("】,")
					.append("CNName为【").append(merchantKeyInfo == null ? "" : merchantKeyInfo.getCNName()).append("】")
					.append("对应的私钥与密码的映射没有配置或者密码错误等，请检查商户配置文件(检查项为：merchantPrivateKeyCNName)！").toString());
		}
		return privateKey;
	}
	
	
	/**
	 * 根据CN获取公钥
	 * @param CNName 证书CN
	 * @return 公钥
	 */
	private static PublicKey getPublicKeyByCNName(String CNName) {
		return ((CertificateInfo) certificateInfoMapKeyIsCN.get(CNName)).getPublicKey();
	}
	
	private static PublicKey getPublicKeyByAlias(String alias) {
		return ((CertificateInfo) certificateInfoMapKeyIsAlias.get(alias)).getPublicKey();
	}
}
