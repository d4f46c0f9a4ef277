/*
 * Serializable description of a delayed call: the beans and methods to run with msg, the wait
 * before running and the retry limit. requestId and firmId are captured from the creating thread
 * when the object is constructed.
 */
package com.lx.utils.mq;

import com.lx.utils.OS;
import lombok.Data;

import java.io.Serializable;

/**
 * 延时消息: 到期后依次调用各bean的方法, 参数为msg
 */
@Data
public class MqInfo implements Serializable {

	/** 接收消息的服务名, 即其 [服务名_delay_queue] 队列 */
	private String serviceName;

	/** 用途, 告警邮件标题中使用 */
	private String nameOfFunction;

	/** 调用的bean类名 */
	private String[] className;

	/** 调用的方法名, 与className一一对应 */
	private String[] methodName;

	/** 方法参数, 方法无参数时为null */
	private Serializable msg;

	/** 各方法是否已执行成功 */
	private boolean[] methodSuccessed;

	/** 首次投递的延时(秒) */
	private int delay;

	/** 已重试次数 */
	private int count;

	/** 最多重试次数 */
	private int maxCount = 3;

	private String requestId = OS.getLogTraceId();

	private String firmId = OS.getFirmId();

	public MqInfo(String serviceName, String nameOfFunction, String[] className, String[] methodName, Serializable msg, int delay) {
		this.serviceName = serviceName;
		this.nameOfFunction = nameOfFunction;
		this.className = className;
		this.methodName = methodName;
		this.msg = msg;
		this.delay = delay;
		// One success flag per method, all false at first. className is expected to have the same
		// length as methodName.
		this.methodSuccessed = new boolean[methodName.length];
	}

	/** 本次发送的延时(秒), 每重试一次延长一倍delay */
	public int getActualDelay() {
		// With delay 5, count 0, 1 and 2 give 5, 10 and 15 seconds.
		return delay * (count + 1);
	}

	/** 记一次重试, 还能重试时返回true */
	public boolean addCount() {
		// With maxCount 3, successive calls return true, true, true, then false.
		return ++count <= maxCount;
	}
}
