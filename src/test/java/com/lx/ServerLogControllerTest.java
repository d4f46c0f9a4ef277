/*
 * Checks that logs offered to ESUtil reach Elasticsearch and can be read back through
 * /serverlog/query, and that the com.lx logger is configured at DEBUG. The query key is the DES
 * hex of the default user key plus the current month, encrypted with the key this test uses. A
 * wrong key yields {}.
 */
package com.lx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lx.util.LX;
import com.lx.utils.OS;
import com.lx.utils.constant.DefaultBaseConstant;
import com.lx.utils.es.ESUtil;
import com.lx.utils.es.entity.EsInfo;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.logging.LogLevel;
import org.springframework.boot.logging.LoggingSystem;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ServerLogControllerTest {
	private static final String QUERY = "/serverlog/query?index=examplelog*&queryStr={q}&key={k}";
	@Autowired
	private TestRestTemplate rest;
	@Autowired
	private LoggingSystem loggingSystem;

	@Test
	void offeredLogsAreFound() throws Exception {
		for (String text : new String[] {"first", "second"}) {
			EsInfo info = new EsInfo();
			// Both documents go to the hosts in es.esHosts under the prefix examplelog, and the
			// query's examplelog* matches the dated index name.
			info.setEsHosts(OS.getProperty("es.esHosts"));
			info.setIndex("examplelog");
			info.setMsg("{\"text\":\"shipped " + text + "\"}");
			ESUtil.getInstance().offer(info);
		}
		String query = "{\"query\":{\"match\":{\"text\":\"shipped\"}}}";
		String key = LX.desEncrypt(DefaultBaseConstant.DEFAULT_SERVER_LOG_USER_KEY + LX.getDate("MM"), "CHANGEME");
		String answer = "";
		// Indexing is asynchronous, so the query is repeated every 500 ms for up to 30 seconds
		// until the hit total reads 2.
		for (int i = 0; i < 60 && !answer.contains("\"value\":2"); i++) {
			Thread.sleep(500);
			answer = String.valueOf(rest.getForObject(QUERY, String.class, query, key));
		}
		assertTrue(answer.contains("shipped first") && answer.contains("shipped second"), answer);
		assertEquals("{}", rest.getForObject(QUERY, String.class, query, "wrong"));
	}

	@Test
	void examplePackageLogsAtDebug() {
		assertEquals(LogLevel.DEBUG, loggingSystem.getLoggerConfiguration("com.lx").getConfiguredLevel());
	}
}
