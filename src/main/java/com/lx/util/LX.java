/*
 * Static helpers shared by the library. They cover emptiness checks used as guards in OS, AuthUtil
 * and ElasticLowerClient, JSON conversion through one Jackson mapper, MD5, random ids, date
 * formatting, DES hex encryption and URL decoding. Checked exceptions from Jackson and the cipher
 * are rethrown inside RuntimeException, so callers need no try blocks. The local IP is resolved
 * once, when the class loads.
 */
package com.lx.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lx.entity.Var;

import java.lang.reflect.Array;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.util.DigestUtils;

/** 常用工具 */
public class LX {
	/** 本机IP */
	public static final String LOCALHOST_IP = getLocalhostIp();
	/**
	 * Configured once here and only read afterwards. NON_NULL drops null fields, so Result.err(1,
	 * "x") serializes with code and msg but no data key.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);

	/**
	 * Any lookup failure gives the loopback address, so loading this class never fails on name
	 * resolution.
	 */
	private static String getLocalhostIp() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			return "127.0.0.1";
		}
	}

	/** null、空白字符串、空集合、空Map、空数组都为空 */
	public static boolean isEmpty(Object o) {
		if (o == null) return true;
		// Whitespace-only text counts as empty: " " is empty but " a" is not.
		if (o instanceof CharSequence) return o.toString().trim().isEmpty();
		if (o instanceof Collection) return ((Collection<?>) o).isEmpty();
		if (o instanceof Map) return ((Map<?, ?>) o).isEmpty();
		return o.getClass().isArray() && Array.getLength(o) == 0;
	}

	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}

	/** 对象为空时抛出异常 */
	public static void exObj(Object o, String msg) {
		exMsg(isEmpty(o), msg);
	}

	/** 条件成立时抛出异常 */
	public static void exMsg(boolean b, String msg) {
		if (b) throw new RuntimeException(msg);
	}

	public static String toJSONString(Object o) {
		try {
			return MAPPER.writeValueAsString(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static Var toMap(String json) {
		try {
			return MAPPER.readValue(json, Var.class);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static <T> List<T> toList(Class<T> clazz, String json) {
		try {
			return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, clazz));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** 32位小写md5 */
	public static String md5(String s) {
		return DigestUtils.md5DigestAsHex(s.getBytes(StandardCharsets.UTF_8));
	}

	/** n位随机编号(最多32位) */
	public static String uuid32(int n) {
		// With hyphens removed a UUID leaves 32 hex characters, so n of 8 gives the first eight
		// and n above 32 throws StringIndexOutOfBoundsException.
		return UUID.randomUUID().toString().replace("-", "").substring(0, n);
	}

	/** 按格式返回当前时间 */
	public static String getDate(String pattern) {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
	}

	/** DES加密, 返回大写16进制 */
	public static String desEncrypt(String data, String key) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			// Arrays.copyOf cuts or zero-pads the UTF-8 key to the 8 bytes DES takes, so a 10-byte
			// key uses only its first 8.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 8), "DES"));
			// PKCS5 padding rounds up to whole 8-byte blocks, so a 5-byte input gives 8 bytes,
			// which is 16 hex characters.
			return HexFormat.of().withUpperCase().formatHex(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** URL解码 */
	public static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}
}
