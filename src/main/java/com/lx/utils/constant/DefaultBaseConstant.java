/*
 * Shared string constants: request attribute and header names for auth and user data, and
 * configuration keys for auth, encryption, login and server-log settings, with defaults for two of
 * them.
 */
package com.lx.utils.constant;

/**
 * 默认系统常量
 */
public class DefaultBaseConstant {
	//签名信息
	public final static String REQAUTHSTRING = "REQAUTHSTRING";
	public final static String USER_INFO ="USER_INFO";
	public final static String USER_ID ="USER_ID";
	public final static String AUTH_INFO ="AuthInfo";
	public final static String FIRM_ID ="firmId";
	public final static String VERSION ="version";
	public final static String CLIENT_TYPE ="clientType";
	public final static String SERVER_ENCRYPTION_AUTHENTICATION ="server.encryptionAuthentication";
	public final static String SERVER_NOTAUTH="server.notAuth.url.pattern";
	public final static String SERVER_NOTAUTHANDENCRYPTION="server.notAuthAndEncryption.url.pattern";
	/**
	 * Default URL regex exempt from both auth and encryption, covering Swagger resources, webjars,
	 * /v2/ docs, doc.html, favicon.ico and the /serverlog/ endpoints.
	 */
	public final static String DEFAULT_SERVER_NOTAUTHANDENCRYPTION_URL="^((.*/swagger-resources.*)|(.*/webjars/.*)|(.*/v2/.*)|(.*/doc.html.*)|(.*/favicon.ico)|(.*/serverlog/.*))$";
	public final static String SERVER_AT_SAME_TIME_LOGIN="server.atSameTimeLogin";
	public final static String SERVER_LOG_USER_KEY="server.log.user.key";
	public final static String DEFAULT_SERVER_LOG_USER_KEY="CHANGE_ME";

	public static interface Enabled{
		public static final String YES="1";
		public static final String NO="0";
	}

	/**
	 * Inside this class an unqualified Boolean names this interface, not java.lang.Boolean.
	 */
	public static interface Boolean{
		public static final String YES="true";
		public static final String NO="false";
	}

}
