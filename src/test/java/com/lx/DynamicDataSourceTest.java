/*
 * Checks that a firm id on the current thread switches both the database that JDBC queries reach
 * and the DataSource that DynamicDataSource returns. example_firm is created first so the firm's
 * connection has a database to open. OS.remove after each test stops the firm id from leaking into
 * later tests on the same thread.
 */
package com.lx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.lx.utils.OS;
import com.lx.utils.db.DynamicDataSource;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DynamicDataSourceTest {
	@Autowired
	private JdbcTemplate jdbcTemplate;
	@Autowired
	private DynamicDataSource dynamicDataSource;

	@AfterEach
	void clear() {
		OS.remove();
	}

	@Test
	void firmGetsItsOwnDatabase() {
		jdbcTemplate.execute("create database if not exists example_firm");
		assertEquals("test", jdbcTemplate.queryForObject("select database()", String.class));
		DataSource plain = dynamicDataSource.getDataSource();
		assertSame(plain, dynamicDataSource.getDataSource());
		// From here, lookups use dbfirm.db.name.example, which OSTest shows to be example_firm.
		OS.setFirmId("dbfirm");
		assertEquals("example_firm", jdbcTemplate.queryForObject("select database()", String.class));
		assertNotSame(plain, dynamicDataSource.getDataSource());
	}
}
