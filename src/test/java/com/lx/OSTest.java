/*
 * Checks property lookup order: once a firm id is set, a firm-prefixed key wins, keys without a
 * firm entry fall back to the plain value, and absent keys give the supplied default.
 */
package com.lx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lx.utils.OS;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class OSTest {

	@AfterEach
	void clear() {
		OS.remove();
	}

	@Test
	void firmSettingWinsForItsFirm() {
		assertEquals("test", OS.getProperty("db.name.example"));
		OS.setFirmId("dbfirm");
		assertEquals("example_firm", OS.getProperty("db.name.example"));
		assertEquals("example", OS.getProperty("spring.application.name"));
		assertEquals("default", OS.getProperty("no.such.key", "default"));
	}
}
