/*
 * Builds RedisLock objects that all share the injected StringRedisTemplate. The one-argument form
 * leaves the expiry to RedisLock itself, and the other passes an expiry in seconds.
 */
package com.lx.utils.lock;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/** 获取分布式锁 */
@Component
public class LockUtil {
	@Autowired
	private StringRedisTemplate stringRedisTemplate;

	public RedisLock getLock(String lockKey) {
		return new RedisLock(stringRedisTemplate, lockKey);
	}

	/** expireTime: 锁有效期(秒) */
	public RedisLock getLock(String lockKey, int expireTime) {
		return new RedisLock(stringRedisTemplate, lockKey, expireTime);
	}
}
