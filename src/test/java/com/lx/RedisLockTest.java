/*
 * Checks that RedisLock ownership follows the log trace id. The same trace can lock again and must
 * unlock as often, another trace is refused until then, and a lock with a 1-second expiry frees
 * itself. The MDC requestId is removed after each test.
 */
package com.lx;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lx.utils.OS;
import com.lx.utils.lock.LockUtil;
import com.lx.utils.lock.RedisLock;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class RedisLockTest {
	@Autowired
	private LockUtil lockUtil;

	@AfterEach
	void clear() {
		MDC.remove("requestId");
	}

	@Test
	void reentrantForItsTraceOnly() {
		OS.setLogTraceId("trace-a");
		RedisLock a = lockUtil.getLock("test");
		assertTrue(a.lock());
		assertTrue(a.lock());
		OS.setLogTraceId("trace-b");
		RedisLock b = lockUtil.getLock("test");
		assertFalse(b.lock());
		assertFalse(b.tryLock(300));
		// trace-a locked twice, so it needs two unlocks; after the first, b is still refused.
		assertTrue(a.unlock());
		assertFalse(b.lock());
		assertTrue(a.unlock());
		assertTrue(b.lock());
		assertFalse(a.unlock());
		assertTrue(b.unlock());
	}

	@Test
	void expiredLockIsFree() {
		OS.setLogTraceId("trace-a");
		assertTrue(lockUtil.getLock("expiring", 1).lock());
		OS.setLogTraceId("trace-b");
		RedisLock b = lockUtil.getLock("expiring", 1);
		assertFalse(b.lock());
		// tryLock waits up to 3000 ms, long enough for the 1-second expiry to pass.
		assertTrue(b.tryLock(3000));
		assertTrue(b.unlock());
	}
}
