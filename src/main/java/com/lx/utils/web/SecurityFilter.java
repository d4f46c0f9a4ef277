/*
 * Servlet filter on every path that handles CORS, login checks, optional request signing and
 * request/response logging. For each request it sets the trace id, firm id and user in
 * thread-local context, and gives JSON POSTs and GETs a re-readable body. It buffers the response
 * so it can be logged, then copies the buffered bytes to the real response. With server encryption
 * enabled, a JSON POST body must be a signed envelope: checkSign checks the timestamp, a one-time
 * nonce in Redis and an MD5 signature, then passes the decoded data field downstream as the body.
 */
package com.lx.utils.web;

import com.lx.entity.Result;
import com.lx.entity.UserInfo;
import com.lx.entity.Var;
import com.lx.util.LX;
import com.lx.utils.OS;
import com.lx.utils.constant.DefaultBaseConstant;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.util.StreamUtils;

/** 系统拦截器,用于记录用户的基本信息到mdc并做编码的转换
 * 数据传输解决方案采用以下几种方式进行:
 * 1).http
 * 2).https
 * 3).https+全局填充数据关键字段进行加密, 请求参数如下
 * {"uuid":"请求唯一标识","timestamp":"请求时间戳","nonce":"随机数","sign":"签名","data":"json字符串"}
 * 签名规则: 全部参数签名, 按字典排序, 空参数不参与签名;
 * 例: uuid=10c0471e-dc5d-4327-a413-75237b0f3a9d&
 * 	data=%7B%0A%09%22currentPage%22%3A1%2C%0A%09%22pageSize%22%3A500%0A%7D&
 * 	nonce=YQ7cYGHX&
 * 	timestamp=1720057313652&
 * 	token=<TOKEN>
 * 拼装后做一次md5签名
 * data=前台传递的数据必须经过转义  String uriEncode = URLEncoder.encode(data,"utf-8"); 
 * */ 
@Configuration
@ConditionalOnProperty(name="securityFilter.enable",havingValue="true",matchIfMissing=true)
@WebFilter(urlPatterns={"/*"},filterName="SecurityFilter")
public class SecurityFilter implements Filter{
	private Logger log = LoggerFactory.getLogger(SecurityFilter.class);
	public static final String POST = "POST";
	public static final String GET = "GET";
	public static final String APPLICATION_JSON = "application/json";
	public static final String CONTENT_TYPE = "Content-Type";
	@Autowired
	private AuthUtil authUtil;
	@Autowired
	private StringRedisTemplate stringRedisTemplate;
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		String url = request.getServletPath();
		// Both patterns are full-string regex matches against the servlet path. A match skips
		// CORS, authentication, wrapping and the finally cleanup below.
		String notAuthAndEncryption = OS.getProperty(DefaultBaseConstant.SERVER_NOTAUTHANDENCRYPTION);
		// 免认证免加密的地址及文档资源直接放行
		if((LX.isNotEmpty(notAuthAndEncryption) && url.matches(notAuthAndEncryption))
			|| url.matches(DefaultBaseConstant.DEFAULT_SERVER_NOTAUTHANDENCRYPTION_URL)){
			try {
				filterChain.doFilter(request, response);
			} catch (Exception e) {
				log.error("过滤器错误:", e);
			}
			return;
		}
		try {
			// Allow-Origin echoes the caller's origin only when it fully matches
			// server.cors.origin.pattern. The other CORS headers are set on every request that
			// gets past the bypass.
			String origin = request.getHeader("origin");
			String allowOrigin = OS.getProperty("server.cors.origin.pattern");
			if(LX.isNotEmpty(origin) && LX.isNotEmpty(allowOrigin) && origin.matches(allowOrigin)) {
				response.setHeader("Access-Control-Allow-Origin", origin);
			}
			response.setHeader("Access-Control-Allow-Credentials", "true");
			response.setHeader("Access-Control-Allow-Methods", "GET, HEAD, POST, PUT, PATCH, DELETE, OPTIONS");
			response.setHeader("Access-Control-Max-Age", "86400");
			response.setHeader("Access-Control-Allow-Headers", "*");
			// Preflight requests end here with 204 and never reach the chain or the login check.
			if(HttpMethod.OPTIONS.toString().equals(request.getMethod())) {
				response.setStatus(HttpStatus.NO_CONTENT.value());
				return;
			}
			// An existing trace id already on this thread is kept; a new one is set only when none
			// exists.
			if(LX.isEmpty(OS.getLogTraceId()))OS.setLogTraceId();
			OS.setFirmId(request.getHeader(DefaultBaseConstant.FIRM_ID));
			UserInfo userInfo = authUtil.getUserInfo(request);
			log.info("开始调用==>"+url+"  用户信息: "+userInfo);
			// Without a user, the request continues only if its path matches server.notAuth or
			// isDev holds, and then runs as a placeholder dev user. Otherwise the caller gets code
			// 20006.
			if(LX.isEmpty(userInfo)) {
				String notAuth = OS.getProperty(DefaultBaseConstant.SERVER_NOTAUTH);
				if(!(LX.isNotEmpty(notAuth) && url.matches(notAuth)) && !isDev(request)) {
					setReturnInfo(response, Result.err(20006, "请重新登录!"));
					return;
				}else {
					userInfo = new UserInfo("dev", "");
				}
			}
			OS.setUserInfo(userInfo);
			ServletRequest requestData = request;
			String requestContentType = request.getHeader(CONTENT_TYPE);
			// Reading the input stream consumes it, so downstream code gets the body from
			// WrappedHttpServletRequest instead. Other methods and non-JSON POSTs pass the
			// original request unchanged.
			if(POST.equals(request.getMethod().toUpperCase()) && 
					requestContentType!=null && requestContentType.contains(APPLICATION_JSON)) {
				String dataJson = StreamUtils.copyToString(request.getInputStream(), Charset.forName("UTF-8"));
				log.info("参数:{}",dataJson);
				// The POST test repeats the outer one, so the encryption property alone selects
				// signed parsing.
				if(POST.equals(request.getMethod().toUpperCase()) && "true".equals(OS.getProperty(DefaultBaseConstant.SERVER_ENCRYPTION_AUTHENTICATION, "false"))) {
					requestData = new WrappedHttpServletRequest(request, checkSign(request, dataJson));
				}else {
					requestData = new WrappedHttpServletRequest(request, dataJson.getBytes(Charset.forName("UTF-8")));
				}
			}else if(GET.equals(request.getMethod().toUpperCase())) {
				// For GET, the parameter map serialized as JSON becomes the readable body, while
				// parameter lookups still reach the wrapped request.
				String dataJson = LX.toJSONString(request.getParameterMap());
				log.info("参数:{}",dataJson);
				requestData = new WrappedHttpServletRequest(request, dataJson.getBytes(Charset.forName("UTF-8")));
			}
			// Downstream output is captured in memory so it can be logged before being written to
			// the client.
			ResponseWrapper wrapperResponse = new ResponseWrapper(response);   
			filterChain.doFilter(requestData, wrapperResponse);
			byte[] content = wrapperResponse.getContent();
            // Empty bodies are not written. JSON bodies over 5000 characters are logged truncated,
            // but the full bytes are still copied to the real response.
            if (content.length > 0) {
            	String contentType = wrapperResponse.getContentType();
            	if(contentType!=null && contentType.contains(APPLICATION_JSON)) {
	            	String outBody = new String(content, "UTF-8");
	            	if(outBody!=null && outBody.length()>5000) {
	            		log.info("响应参数:{}",outBody.substring(0,5000));
	            	}else {
	            		log.info("响应参数:{}",outBody);
	            	}
            	}
            	ServletOutputStream out = response.getOutputStream();   
                out.write(content);   
                out.flush();
            }
		} catch (Exception e) {
			log.error("过滤器错误:", e);
			// Any error, including a failed signature or nonce check, becomes code 20001 with the
			// cause's message when there is one. Headers already set, such as the CORS ones, stay
			// on the response.
			setReturnInfo(response,new Result<>(20001,e.getCause()==null?e.getMessage():e.getCause().getMessage()));
			return;
		} finally {
			// Runs on the OPTIONS and error returns too, so a pooled thread does not carry the
			// previous request's context.
			MDC.remove("requestId");
			OS.remove();
		}
	}
	
	// Writes through getWriter on the response it is given; the early rejections pass the
	// unwrapped response.
	private void setReturnInfo(HttpServletResponse response,Result info) {
		try {
			response.setCharacterEncoding("UTF-8");
			response.setContentType("application/json;charset=UTF-8");
			response.getWriter().write(LX.toJSONString(info));
		} catch (Exception e) {
			log.error("过滤器拦截失败!", e);
		}
	}
	
	private boolean isDev(HttpServletRequest request) {
		// Both must hold: the active profile is exactly dev and the Authorization header is the
		// literal 0.
		return "dev".equals(OS.getProperty("spring.profiles.active")) && "0".equals(request.getHeader("Authorization"));
	}
	
	@Override
	public void destroy() {}
	
	private byte[] checkSign(final HttpServletRequest request,final String dataJson) throws Exception {
			// In dev mode the raw body passes through unchecked, so callers need not sign.
			if(isDev(request)) {
				return dataJson.getBytes(Charset.forName("UTF-8"));
			}
	        /* 1. 参数校验 */
	        LX.exObj(dataJson, "签名验证失败,没有入参");
	        
	        Var map = LX.toMap(dataJson);
	        /* 2. 判断timestamp 与当前时间前后是否在15分钟内有效 */
	        String timestamp = map.getStr("timestamp");
	        LX.exObj(timestamp, "timestamp不能为空!");
	        Long t = Long.parseLong(timestamp);
	        // Integer division truncates to whole minutes, so a skew of up to 15 minutes 59
	        // seconds passes. For example, 959000 ms gives 959 s, then 15, which is not above 15.
	        boolean forMoreThan = Math.abs(System.currentTimeMillis()-t) / 1000 / 60 > 15;
	        LX.exMsg(forMoreThan, "时间大于15分钟,不能调用接口");
	        /* 3. 判断nonce 是否存在, 并记录, timestamp有效期内(前后各16分钟)不能重复使用 */
	        String nonce = map.getStr("nonce");
	        LX.exObj(nonce, "nonce不能为空!");
	        // setIfAbsent is atomic, so two requests with one nonce cannot both pass. The
	        // 32-minute TTL covers the accepted window on either side of now.
	        LX.exMsg(!Boolean.TRUE.equals(stringRedisTemplate.opsForValue().setIfAbsent("nonce:" + nonce, timestamp, 32, TimeUnit.MINUTES)), "nonce已使用,不能重复调用接口");
	        String token = request.getHeader("Authorization");
	        // The token is not taken from the body: it comes from the Authorization header and is
	        // added under the key token, so the client must include it in what it signs.
	        map.put("token", token);
	        // Uppercasing both sides makes the hex comparison case-insensitive.
	        String sign = map.getStr("sign").toUpperCase();
	        String s = SecurityFilter.generateSignature(map).toUpperCase();
	        /* 4. 签名校验 */
	        LX.exMsg(!sign.equals(s),"方法签名认证失败!");
	        /* 5. 判断请求类型 */
	        return this.parseData(map.getStr("data"),request);
	}
	
	/** 签名 {"uuid":"请求唯一标识","timestamp":"请求时间戳","nonce":"随机数","sign":"签名","data":"json字符串"}*/
	public static String generateSignature(final Var data) throws Exception {
	    // Example: keys data, nonce, sign, timestamp and token sort to
	    // data=…&nonce=…&timestamp=…&token=…, with sign and blank values left out and each value
	    // trimmed. The MD5 of that string is the expected signature.
	    Set<String> keySet = data.keySet();
	    String[] keyArray = keySet.toArray(new String[keySet.size()]);
	    Arrays.sort(keyArray);
	    StringBuilder sb = new StringBuilder();
	    for (String k : keyArray) {
	        // The ampersand branch runs only once something is already appended, so no leading
	        // ampersand appears even when an early key is skipped.
	        if (sb.length() > 0 && !"sign".equals(k) &&data.getStr(k).trim().length() > 0) {
	            sb.append("&").append(k).append("=").append(data.getStr(k).trim());
	        }else if (!"sign".equals(k) && data.getStr(k).trim().length() > 0) {
	            sb.append(k).append("=").append(data.getStr(k).trim());
	        }
	    }
	    return LX.md5(sb.toString());
	}
	
	/** 解析data并构建数据包 */
	private byte[] parseData(final String data,HttpServletRequest request) {
        // An empty data field yields null, which the request wrapper turns into an empty body.
        if(LX.isEmpty(data))return null;
		String newBody = LX.decode(data);// 解码数据
		byte[] reqBodyBytes = newBody.getBytes(Charset.forName("UTF-8"));
		log.info("实际请求参数:{}",newBody);
		// Only POST keeps the decoded bytes; any other method gets null and so an empty body.
		if(POST.equals(request.getMethod())){
			return reqBodyBytes;
		}else if(GET.equals(request.getMethod())){
			return null;
		}else {
			return null;
		}
    }
	
	// Serves a fixed byte array as the request body. getInputStream and getReader share one
	// stream, so the body can be read once unless reWriteInputStream installs a fresh stream.
	class WrappedHttpServletRequest extends HttpServletRequestWrapper {
        private byte[] bytes;
		private WrappedServletInputStream wrappedServletInputStream;
        public WrappedHttpServletRequest(final HttpServletRequest request, byte[] bytes) throws IOException {
            super(request);
            if(bytes==null){
                bytes = new byte[0];
            }
            this.bytes = bytes;
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
            this.wrappedServletInputStream = new WrappedServletInputStream(byteArrayInputStream);
            reWriteInputStream(bytes);
        }

        public void reWriteInputStream(final byte[] bytes) {
        	this.wrappedServletInputStream.setStream(new ByteArrayInputStream(bytes!=null?bytes:new byte[0]));
        }

        @Override
        public ServletInputStream getInputStream() throws IOException {
            return this.wrappedServletInputStream;
        }

        @Override
        public BufferedReader getReader() throws IOException {
            return new BufferedReader(new InputStreamReader(this.wrappedServletInputStream, Charset.forName("UTF-8")));
        }
        
        public String getRequestParams() throws IOException {
            // Decodes with the request's declared character encoding, whereas getReader always
            // uses UTF-8.
            return new String(bytes, getCharacterEncoding());
        }

        private class WrappedServletInputStream extends ServletInputStream {
            private InputStream stream;
            
            public void setStream(InputStream stream) {
            	this.stream = stream;
			}
            public WrappedServletInputStream(InputStream stream) {
            	this.stream = stream;
            }
            @Override
            public int read() throws IOException {
                return stream.read();
            }
            @Override
            public boolean isFinished() {
                // isFinished and isReady always report true and setReadListener ignores its
                // listener, so only blocking reads are supported.
                return true;
            }
            @Override
            public boolean isReady() {
                return true;
            }
            @Override
            public void setReadListener(ReadListener readListener) {
            }
        }
	}
	
	// Captures bytes written through getOutputStream in memory. getWriter is not overridden, so
	// text written that way goes straight to the wrapped response and is not part of getContent.
	class ResponseWrapper extends HttpServletResponseWrapper {  
	    private ByteArrayOutputStream buffer = null;  
	    private ServletOutputStream out = null;  
	  
	    public ResponseWrapper(HttpServletResponse httpServletResponse) {  
	        super(httpServletResponse);  
	        buffer = new ByteArrayOutputStream();  
	        out = new WrapperOutputStream(buffer);  
	    }  
	  
	    @Override
	    public ServletOutputStream getOutputStream() throws IOException {  
	        return out;  
	    }  
	  
	    @Override
	    public void flushBuffer() throws IOException {  
	        if (out != null) {  
	            out.flush();  
	        }  
	    }  
	  
	    /**
	     * Flushes first so every written byte is included, then returns a copy of the buffer.
	     */
	    public byte[] getContent() throws IOException {  
	        flushBuffer();  
	        return buffer.toByteArray();  
	    }  
	  
	    class WrapperOutputStream extends ServletOutputStream {  
	        private ByteArrayOutputStream bos = null;  
	  
	        public WrapperOutputStream(ByteArrayOutputStream bos) {  
	            this.bos = bos;  
	        }
			@Override
			public boolean isReady() {
				return false;
			}
			@Override
			public void setWriteListener(WriteListener arg0) {
				
			}
			@Override
			public void write(int b) throws IOException {
				bos.write(b);
			}  
	    }  
	}  
}
