/*
 * Implements a reentrant lock held in a Redis hash. The key is the given name plus "_lock", the
 * field is this instance's lockValue, and the field's value counts nested acquisitions. lock() and
 * unlock() each run one Lua script, so each check-and-update happens atomically on the server.
 * Every successful acquire or partial release resets the key's expiry to expireTime seconds.
 * tryLock and lockBlock retry lock() with short sleeps until it succeeds or their time runs out.
 */
package com.lx.utils.lock;

import com.lx.util.LX;
import com.lx.utils.OS;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;

/** 分布式锁,该锁并未做心跳检测等高级功能,如有需要,推荐使用redisson 
 * 	锁默认有效期是60秒, 到期后会自动解锁, 因此加锁后请检查是否解锁成功
 * */
public class RedisLock {
	private static final Logger log = LoggerFactory.getLogger(RedisLock.class);
	private StringRedisTemplate stringRedisTemplate;
	/** 加锁lua脚本
	 * <br/>不存在锁，锁重入次数+1，设置锁有效期，返回1
     * <br/>存在锁并且是自己的，锁重入次数+1，设置锁有效期，返回1
     * <br/>存在锁但不是自己的，返回0
     */
    public static final String LOCK_LUA;
    /** 解锁lua脚本
     * <br/>锁不是自己的，返回0
     * <br/>锁重入次数-1，仍大于0则刷新有效期，否则删除锁，返回1
     */
    public static final String UNLOCK_LUA;
    static {
    	// In both scripts KEYS[1] is lockKey, ARGV[1] is the owner field and ARGV[2] is the expiry
    	// in seconds as text.
    	StringBuilder sb = new StringBuilder();
    	sb.append("if redis.call('exists',KEYS[1]) == 0 "); 
    	sb.append("then ");
    	sb.append("    redis.call('hincrby' ,KEYS[1] ,ARGV[1] ,1) ");
    	sb.append("    redis.call('expire' ,KEYS[1] ,ARGV[2]) ");
    	sb.append("    return 1 ");
    	sb.append("end ");
    	sb.append("if redis.call('hexists',KEYS[1], ARGV[1]) == 1 ");
    	sb.append("then ");
    	sb.append("    redis.call('hincrby' ,KEYS[1] ,ARGV[1] ,1) ");
    	sb.append("    redis.call('expire' ,KEYS[1] ,ARGV[2]) ");
    	sb.append("    return 1 ");
    	sb.append("end ");
    	sb.append("return 0 ");
    	LOCK_LUA = sb.toString();
    	
    	sb = new StringBuilder();
    	sb.append("if redis.call('hexists',KEYS[1], ARGV[1]) == 0 then ");
    	sb.append("return 0 ");
    	sb.append("end ");
    	// Example: two lock() calls leave the count at 2. The first unlock drops it to 1 and
    	// refreshes the TTL; the second reaches 0 and deletes the whole key.
    	sb.append("if redis.call('hincrby' ,KEYS[1] ,ARGV[1] ,-1) > 0 then ");
    	sb.append("    redis.call('expire' ,KEYS[1] ,ARGV[2]) ");
		sb.append("else ");
		sb.append("    redis.call('del' ,KEYS[1])");
		sb.append("end ");
		sb.append("return 1 ");
		
		UNLOCK_LUA = sb.toString();
    }
    
    private String lockKey;
    private String lockValue;
    //默认60秒后锁自己释放
    private int expireTime = 60;
    final Random random = new Random();
    
    public int getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(int expireTime) {
		this.expireTime = expireTime;
	}

	RedisLock(StringRedisTemplate stringRedisTemplate,String lockKey) {
    	this.stringRedisTemplate = stringRedisTemplate;
    	this.lockKey = lockKey+"_lock";
    	// 锁的value , 可以保持锁重入 的值
    	lockValue = OS.getLogTraceId();
    	if(lockValue==null) {
    		lockValue = LX.uuid32(10);
    	}
	}
    RedisLock(StringRedisTemplate stringRedisTemplate,String lockKey,int expireTime) {
    	this(stringRedisTemplate, lockKey);
    	this.expireTime = expireTime;
	}
    
    /** 尝试加锁,直到超时(毫秒), 时间到后不再堵塞 */
    public boolean tryLock(long timeout) {
    	// Elapsed time is checked before each attempt, so a timeout of 0 or less returns false
    	// without touching Redis. Each failed attempt waits about 100 ms, so a 350 ms timeout
    	// gives roughly four attempts.
    	long nowTime = System.currentTimeMillis();
		while (System.currentTimeMillis() - nowTime < timeout) {
			if (lock()) {
				return true;
			} else {
				sleep(100, 50000);
			}
		}
		return false;
	}
    
    public boolean lock() {
    	List<String> keys = new ArrayList<>();
    	keys.add(lockKey);
    	DefaultRedisScript<Long> redisScript = new DefaultRedisScript<>();
    	redisScript.setScriptText(LOCK_LUA);
    	redisScript.setResultType(Long.class);
		// The expiry is passed as a string because StringRedisTemplate serializes script arguments
		// as strings; Redis reads it as seconds.
		Long result = stringRedisTemplate.execute(redisScript, keys, lockValue, expireTime+"");
		if (result == 1) {
			// Logs this owner's current reentry count, read back from the hash after the script
			// ran.
			log.info("分布式锁-加锁:" + lockKey +" "+ stringRedisTemplate.opsForHash().get(lockKey, lockValue));
		}
		return result == 1;
	}
    
    /** 直到获得锁为止 */
    public boolean lockBlock() {
    	// Has no time limit: while another owner holds the key, this keeps retrying until that key
    	// is released or its TTL expires.
    	while (!lock()) {
			sleep(100, 50000);
		}
    	return true;
	}
    
	/** 解锁,该步骤在finally中运行 */
    public boolean unlock() {
    	List<String> keys = new ArrayList<>();
    	keys.add(lockKey);
    	DefaultRedisScript<Long> redisScript = new DefaultRedisScript<>();
    	redisScript.setScriptText(UNLOCK_LUA);
    	redisScript.setResultType(Long.class);
    	// Returns false when this owner holds no field, for example after the key has already
    	// expired. After the final release the key is gone, so the log line prints null for the
    	// count.
    	Long result = stringRedisTemplate.execute(redisScript, keys, lockValue, expireTime+"");
    	if (result == 1) {
    		log.info("分布式锁-解锁:" + lockKey + " " + stringRedisTemplate.opsForHash().get(lockKey, lockValue));
    	}
		return result == 1;
	}
    
    /** 线程休眠 */
    private void sleep(long millis, int nanos){
        try {
            // The random 0 to 49,999 extra nanoseconds spread out retries from competing callers.
            // On interrupt the flag is restored instead of the exception being propagated.
            Thread.sleep(millis, random.nextInt(nanos));
        } catch (InterruptedException e) {
        	log.info("获取分布式锁休眠被中断：", e);
            Thread.currentThread().interrupt();
        }
    }  
}
