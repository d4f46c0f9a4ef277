/*
 * Fetches the generated Swagger 2 document. It checks that the title is the application name
 * example, that /page is the first path, and that Authorization and firmId are declared as header
 * parameters.
 */
package com.lx;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SwaggerConfigTest {
	@Autowired
	private TestRestTemplate rest;

	@Test
	void apiDocsOfTheApplication() {
		String docs = rest.getForObject("/v2/api-docs", String.class);
		assertTrue(docs.contains("\"title\":\"example\""), docs);
		assertTrue(docs.contains("\"paths\":{\"/page\""), docs);
		assertTrue(docs.contains("{\"name\":\"Authorization\",\"in\":\"header\""), docs);
		assertTrue(docs.contains("{\"name\":\"firmId\",\"in\":\"header\""), docs);
	}
}
