/*
 * Boots the test application. The static block runs before SpringApplication.run, so the AMQP
 * trust property is already set when any bean reads system properties.
 */
package com.lx;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/** 示例应用: 加载本库(com.lx.utils)及替身(com.lx.stubs) */
@SpringBootApplication
public class ExampleApplication {
	static {
		// MqInfo 以Java序列化传递, 由应用决定信任的类
		System.setProperty("spring.amqp.deserialization.trust.all", "true");
	}

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}
}
