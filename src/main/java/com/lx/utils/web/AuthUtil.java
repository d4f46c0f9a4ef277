/*
 * Finds the logged-in user for a request. The Authorization header value is used directly as a
 * Redis key, and the JSON stored under it is parsed into a UserInfo. A missing header or an empty
 * stored value gives null.
 */
package com.lx.utils.web;

import com.lx.entity.UserInfo;
import com.lx.entity.Var;
import com.lx.util.LX;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/** 登录认证: 请求头Authorization为令牌, Redis中以令牌为key保存用户信息JSON */
@Component
public class AuthUtil {
	@Autowired
	private StringRedisTemplate stringRedisTemplate;

	/** 未登录返回null */
	public UserInfo getUserInfo(HttpServletRequest request) {
		String token = request.getHeader("Authorization");
		if (LX.isEmpty(token)) {
			return null;
		}
		String json = stringRedisTemplate.opsForValue().get(token);
		if (LX.isEmpty(json)) {
			return null;
		}
		Var user = LX.toMap(json);
		// Fields missing from the JSON become empty strings through getStr, not null.
		return new UserInfo(user.getStr("userId"), user.getStr("userName"));
	}
}
