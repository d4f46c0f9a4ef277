/*
 * Gives static code access to the Spring context and to per-thread request state. Spring hands the
 * context to this component, which keeps it in a static field, and every property and bean lookup
 * goes through that field, so those lookups need the component to be created first. Firm id and
 * user info live in a per-thread map that remove clears, which pooled threads need between
 * requests. The log trace id is kept separately in the SLF4J MDC under requestId.
 */
package com.lx.utils;

import com.lx.entity.UserInfo;
import com.lx.util.LX;
import com.lx.utils.constant.DefaultBaseConstant;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.MDC;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/** 系统工具: 持有Spring上下文, 读取配置, 保存当前线程的企业编号、用户信息及日志追踪号 */
@Component
public class OS implements ApplicationContextAware, BeanFactoryPostProcessor {
	/**
	 * withInitial gives each thread its own map on first access, so get never returns null.
	 */
	private static final ThreadLocal<Map<String, Object>> THREAD_INFO = ThreadLocal.withInitial(HashMap::new);
	private static ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext context) {
		applicationContext = context;
	}

	/** 作为BeanFactoryPostProcessor先于其他组件创建, 其他组件创建时即可使用上下文 */
	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {}

	public static ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	public static String getProperty(String key) {
		return getProperty(key, null);
	}

	/** 读取配置, 当前线程有企业编号时 [企业编号.key] 优先 */
	public static String getProperty(String key, String defaultValue) {
		Environment env = applicationContext.getEnvironment();
		String firmId = getFirmId();
		// With firm id dbfirm and key db.name.example, the key dbfirm.db.name.example is tried
		// first, and the plain key is used only when that one is absent.
		String value = LX.isEmpty(firmId) ? null : env.getProperty(firmId + "." + key);
		return value != null ? value : env.getProperty(key, defaultValue);
	}

	/** 没有或有多个时返回null */
	public static <T> T getBean(Class<T> clazz) {
		return applicationContext.getBeanProvider(clazz).getIfUnique();
	}

	public static Object getBean(String className) {
		try {
			return getBean(Class.forName(className));
		} catch (ClassNotFoundException e) {
			// An unknown class name gives null, the same result as no matching bean.
			return null;
		}
	}

	public static String getApplicationName() {
		return getProperty("spring.application.name");
	}

	public static void put(String key, Object value) {
		THREAD_INFO.get().put(key, value);
	}

	public static void setFirmId(String firmId) {
		put(DefaultBaseConstant.FIRM_ID, firmId);
	}

	public static String getFirmId() {
		return (String) THREAD_INFO.get().get(DefaultBaseConstant.FIRM_ID);
	}

	public static void setUserInfo(UserInfo userInfo) {
		put(DefaultBaseConstant.USER_INFO, userInfo);
	}

	public static void remove() {
		THREAD_INFO.remove();
	}

	public static String getLogTraceId() {
		return MDC.get("requestId");
	}

	public static void setLogTraceId() {
		setLogTraceId(null);
	}

	/** 设置日志追踪号, 为空时生成新的 */
	public static void setLogTraceId(String requestId) {
		// Without a given id, a fresh 32-character hex id becomes the trace id.
		MDC.put("requestId", LX.isEmpty(requestId) ? LX.uuid32(32) : requestId);
	}
}
