/*
 * Wraps a log4j Logger created from a class name or a Class. The static initializer runs once,
 * when the class loads, before any instance exists. It reads the merchant properties file and
 * configures log4j from its log4jFilePath entry, or from a default file on the class path. The
 * properties path comes from a system property, with a "classPath:" prefix resolved against the
 * class path, or else a default file name. A load failure throws a RuntimeException during class
 * initialization, so the class cannot be used.
 */
package com.melvitix.payment.client.util;

import java.io.FileInputStream;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * 此类封装重新定义log。
 */
public class Log {

	private Logger log;

	/**
	 * Declared above the static block, so it is already set when init falls back to it.
	 */
	private static String defaultLog4jFilePath = Util.getClassPath() + "/" + "log4jMerchant.properties";

	static {
		Properties properties = getMerchantProperties();
		init(properties);
	}

	/**
	 * 构造方法
	 * 
	 * @param className
	 */
	public Log(String className) {
		this.log = Logger.getLogger(className);
	}

	/**
	 * 构造方法
	 * 
	 * @param clazz
	 */
	@SuppressWarnings("rawtypes")
	public Log(Class clazz) {
		this.log = Logger.getLogger(clazz);
	}

	/**
	 * 获取properties配置
	 * 
	 * @return
	 */
	private static Properties getMerchantProperties() {
		FileInputStream fis = null;
		try {
			// Example: "classPath:conf/a.properties" becomes the class path plus
			// "/conf/a.properties"; an absolute value is used unchanged.
			String merchantPropertiesPath = System.getProperty("guangda.merchant.parameter.file.path");
			if (Util.isNullOrEmpty(merchantPropertiesPath)) {
				merchantPropertiesPath = Util.getClassPath() + "/" + "ceb_merchant.properties";
			} else if (merchantPropertiesPath.startsWith("classPath:")) {
				String path = merchantPropertiesPath.substring("classPath:".length());
				merchantPropertiesPath = Util.getClassPath() + "/" + path;
			}
			fis = new FileInputStream(merchantPropertiesPath);
			Properties properties = new Properties();
			properties.load(fis);
			return properties;
		} catch (Exception e) {
			throw new RuntimeException("加载商户配置文件失败！", e);
		} finally {
			// Runs on both success and failure, so the stream is closed even when loading fails.
			Util.closeStream(fis);
		}
	}

	/**
	 * 初始化日志
	 * 
	 * @param properties
	 */
	private static void init(Properties properties) {
		String log4jFilePath = properties.getProperty("log4jFilePath");
		if (!Util.isNullOrEmpty(log4jFilePath)) {
			if (log4jFilePath.startsWith("classPath:")) {
				String log4jName = log4jFilePath.substring("classPath:".length());
				try {
					// No "/" is inserted here, so "classPath:log.properties" becomes the class
					// path directly followed by "log.properties"; if that call throws, the raw
					// value, prefix included, is tried instead.
					PropertyConfigurator.configure(Util.getClassPath() + log4jName);
				} catch (Exception e) {
					PropertyConfigurator.configure(log4jFilePath);
				}
			} else {
				PropertyConfigurator.configure(log4jFilePath);
			}
		} else {
			PropertyConfigurator.configure(defaultLog4jFilePath);
		}
	}

	/**
	 * 设置日志级别
	 * 
	 * @param level
	 */
	public void setLevel(String level) {
		// Upper-casing makes the match case-insensitive, so "debug" sets DEBUG; an empty value or
		// an unknown name turns logging off.
		level = Util.toUpperCase(level);
		if (Util.isNullOrEmpty(level) || "OFF".equals(level)) {
			this.log.setLevel(Level.OFF);
		} else if ("FATAL".equals(level)) {
			this.log.setLevel(Level.FATAL);
		} else if ("ERROR".equals(level)) {
			this.log.setLevel(Level.ERROR);
		} else if ("WARN".equals(level)) {
			this.log.setLevel(Level.WARN);
		} else if ("INFO".equals(level)) {
			this.log.setLevel(Level.INFO);
		} else if ("DEBUG".equals(level)) {
			this.log.setLevel(Level.DEBUG);
		} else if ("ALL".equals(level)) {
			this.log.setLevel(Level.ALL);
		} else {
			this.log.setLevel(Level.OFF);
		}
	}

	/**
	 * debug 输出方法
	 * 
	 * @param message
	 */
	public void debug(Object message) {
		// The debug and info methods check the enabled level first, while warn, error and fatal
		// call the logger directly and leave the level check to log4j.
		if (this.log.isDebugEnabled()) {
			this.log.debug(message);
		}
	}

	/**
	 * debug 输出方法
	 * 
	 * @param message
	 * @param t
	 */
	public void debug(Object message, Throwable t) {
		if (this.log.isDebugEnabled()) {
			this.log.debug(message, t);
		}
	}

	/**
	 * info 输出方法
	 * 
	 * @param message
	 */
	public void info(Object message) {
		if (this.log.isInfoEnabled()) {
			this.log.info(message);
		}
	}

	/**
	 * info 输出方法
	 * 
	 * @param message
	 * @param t
	 */
	public void info(Object message, Throwable t) {
		if (this.log.isInfoEnabled()) {
			this.log.info(message, t);
		}
	}

	/**
	 * warn 输出方法
	 * 
	 * @param message
	 */
	public void warn(Object message) {
		this.log.warn(message);
	}

	/**
	 * warn 输出方法
	 * 
	 * @param message
	 * @param t
	 */
	public void warn(Object message, Throwable t) {
		this.log.warn(message, t);
	}

	/**
	 * error 输出方法
	 * 
	 * @param message
	 */
	public void error(Object message) {
		this.log.error(message);
	}

	/**
	 * error 输出方法
	 * 
	 * @param message
	 * @param t
	 */
	public void error(Object message, Throwable t) {
		this.log.error(message, t);
	}

	/**
	 * fatal 输出方法
	 * 
	 * @param message
	 */
	public void fatal(Object message) {
		this.log.fatal(message);
	}

	/**
	 * fatal 输出方法
	 * 
	 * @param message
	 * @param t
	 */
	public void fatal(Object message, Throwable t) {
		this.log.fatal(message, t);
	}
}
