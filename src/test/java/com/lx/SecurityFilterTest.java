/*
 * Drives the security filter over HTTP through /page. It covers the login gate using a token
 * stored in Redis, CORS answers, signed bodies with nonce and time-window checks, sortType
 * validation, and the signature rule itself. login stores test-token before each test so that the
 * token resolves to a user.
 */
package com.lx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lx.entity.Var;
import com.lx.util.LX;
import com.lx.utils.web.SecurityFilter;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SecurityFilterTest {
	/**
	 * Plain body that /page echoes unchanged whenever the filter lets it through.
	 */
	private static final String PAGE = "{\"currentPage\":1,\"pageSize\":10,\"sortField\":\"name\",\"sortType\":\"ASC\"}";
	@Autowired
	private TestRestTemplate rest;
	@Autowired
	private StringRedisTemplate stringRedisTemplate;

	@BeforeEach
	void login() {
		stringRedisTemplate.opsForValue().set("test-token", "{\"userId\":\"1\",\"userName\":\"test\"}");
	}

	/** headers: 名, 值, 名, 值 ... */
	private ResponseEntity<String> post(String body, String... headers) {
		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setContentType(MediaType.APPLICATION_JSON);
		for (int i = 0; i < headers.length; i += 2) {
			httpHeaders.add(headers[i], headers[i + 1]);
		}
		return rest.postForEntity("/page", new HttpEntity<>(body, httpHeaders), String.class);
	}

	/**
	 * Builds a signed envelope. The token is included in the signature but removed before sending,
	 * and the same value goes in the Authorization header. data carries the URL-encoded page JSON,
	 * and the random nonce makes each call distinct.
	 */
	private String signed(long timestamp) throws Exception {
		Var body = new Var();
		body.put("uuid", "10c0471e");
		body.put("timestamp", timestamp);
		body.put("nonce", LX.uuid32(8));
		body.put("data", URLEncoder.encode(PAGE, StandardCharsets.UTF_8));
		body.put("token", "test-token");
		body.put("sign", SecurityFilter.generateSignature(body));
		body.remove("token");
		return LX.toJSONString(body);
	}

	@Test
	void loginGate() {
		assertEquals("{\"code\":20006,\"msg\":\"请重新登录!\"}", post(PAGE).getBody());
		ResponseEntity<String> answer = post(PAGE, "Authorization", "test-token");
		assertEquals(PAGE, answer.getBody());
		assertEquals("true", answer.getHeaders().getFirst("Access-Control-Allow-Credentials"));
		// Firm openfirm passes without a token, while the same body without a firm header was
		// refused above.
		assertEquals(PAGE, post(PAGE, "firmId", "openfirm").getBody());
		// A preflight without Origin gets 204; with an Origin, only the localhost one is echoed
		// back.
		assertEquals(204, rest.exchange("/any", HttpMethod.OPTIONS, null, String.class).getStatusCodeValue());
		for (String origin : new String[] {"http://localhost:3000", "http://other.example"}) {
			HttpHeaders headers = new HttpHeaders();
			headers.setOrigin(origin);
			ResponseEntity<String> preflight = rest.exchange("/any", HttpMethod.OPTIONS, new HttpEntity<>(headers), String.class);
			assertEquals(origin.contains("localhost") ? origin : null, preflight.getHeaders().getAccessControlAllowOrigin());
		}
	}

	@Test
	void signedBody() throws Exception {
		long now = System.currentTimeMillis();
		String body = signed(now);
		assertEquals(PAGE, post(body, "Authorization", "test-token", "firmId", "signfirm").getBody());
		// Sending the same body again reuses its nonce, which is refused.
		assertEquals("{\"code\":20001,\"msg\":\"nonce已使用,不能重复调用接口\"}",
				post(body, "Authorization", "test-token", "firmId", "signfirm").getBody());
		// %3A is the encoded colon, so turning %3A10 into %3A20 changes pageSize from 10 to 20
		// inside the encoded data after signing, and the signature no longer matches.
		assertEquals("{\"code\":20001,\"msg\":\"方法签名认证失败!\"}",
				post(signed(now).replace("%3A10", "%3A20"), "Authorization", "test-token", "firmId", "signfirm").getBody());
		// Timestamps 20 minutes in the past and 20 minutes in the future both fall outside the
		// 15-minute window.
		for (long early : new long[] {20 * 60 * 1000, -20 * 60 * 1000}) {
			assertEquals("{\"code\":20001,\"msg\":\"时间大于15分钟,不能调用接口\"}",
					post(signed(now - early), "Authorization", "test-token", "firmId", "signfirm").getBody());
		}
	}

	@Test
	void sortTypeIsValidated() {
		assertEquals(400, post(PAGE.replace("ASC", "UP"), "Authorization", "test-token").getStatusCodeValue());
	}

	@Test
	void signatureSkipsEmptyValuesAndSign() throws Exception {
		Var data = new Var();
		data.put("nonce", "b");
		data.put("data", "a");
		data.put("uuid", " ");
		data.put("sign", "x");
		// Blank uuid and the sign field are skipped and the keys are sorted, so only
		// data=a&nonce=b is hashed.
		assertEquals(LX.md5("data=a&nonce=b"), SecurityFilter.generateSignature(data));
	}
}
