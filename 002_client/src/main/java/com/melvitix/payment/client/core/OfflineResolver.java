package com.melvitix.payment.client.core;

import org.apache.xml.security.utils.resolver.implementations.ResolverLocalFilesystem;

/**
 * XML签名时使用的离线资源解析器：只从本地文件读取引用，不访问网络
 */
public class OfflineResolver extends ResolverLocalFilesystem {
}
