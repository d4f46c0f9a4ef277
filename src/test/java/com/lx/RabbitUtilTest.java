/*
 * Exercises RabbitUtil's delayed calls end to end against the in-JVM broker and mail server. A
 * Target singleton, registered under the name target, records every call in a queue and is
 * addressed by its class name. One test checks delay timing and argument passing; the other checks
 * that a failing method is retried and then reported by mail.
 */
package com.lx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.lx.utils.mq.MqInfo;
import com.lx.utils.mq.RabbitUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;

@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class RabbitUtilTest {
	/**
	 * Target is a nested class, so getName gives the binary name com.lx.RabbitUtilTest$Target, the
	 * form Class.forName accepts.
	 */
	private static final String TARGET = Target.class.getName();

	/** 消息调用的bean */
	public static class Target {
		final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

		public void call(String msg) {
			calls.add(msg);
		}

		public void ping() {
			calls.add("ping");
		}

		public void fail(String msg) {
			calls.add("fail");
			throw new IllegalStateException(msg);
		}
	}

	@Autowired
	private RabbitUtil rabbitUtil;
	@Autowired
	private GreenMail greenMail;
	@Autowired
	private ConfigurableApplicationContext context;
	private Target target;

	@BeforeEach
	void register() {
		// The context is shared between tests, and registering the same name twice would throw.
		if (!context.containsBean("target")) {
			context.getBeanFactory().registerSingleton("target", new Target());
		}
		target = context.getBean(Target.class);
	}

	@Test
	void delayedCall() throws Exception {
		rabbitUtil.sendDelayMessage(new MqInfo("example", "延时调用", new String[] {TARGET}, new String[] {"call"}, "hello", 1));
		// With a 1-second delay nothing may arrive within 600 ms, and the call must then come
		// within 5 seconds.
		assertNull(target.calls.poll(600, TimeUnit.MILLISECONDS));
		assertEquals("hello", target.calls.poll(5, TimeUnit.SECONDS));
		// A null msg leads to the no-argument ping method.
		rabbitUtil.sendDelayMessage(new MqInfo("example", "无参调用", new String[] {TARGET}, new String[] {"ping"}, null, 0));
		assertEquals("ping", target.calls.poll(5, TimeUnit.SECONDS));
	}

	@Test
	void failedCallIsRetriedThenMailed() throws Exception {
		rabbitUtil.sendDelayMessage(new MqInfo("example", "失败告警", new String[] {TARGET, TARGET}, new String[] {"call", "fail"}, "again", 0));
		assertTrue(greenMail.waitForIncomingEmail(10000, 1));
		MimeMessage[] mails = greenMail.getReceivedMessages();
		assertEquals(2, mails.length);
		for (MimeMessage mail : mails) {
			assertTrue(mail.getSubject().endsWith("MQ消息推送失败!失败告警"));
		}
		List<String> calls = new ArrayList<>();
		target.calls.drainTo(calls);
		// call runs once and succeeds, while fail runs four times: one first attempt plus maxCount
		// 3 retries.
		assertEquals(List.of("again", "fail", "fail", "fail", "fail"), calls);
	}
}
