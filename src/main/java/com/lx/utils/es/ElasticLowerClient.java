/*
 * Wraps an Elasticsearch RestClient for bulk indexing and searching, caching one instance per
 * hosts string. The first getInstance call for a hosts string fixes the credentials, and later
 * calls with the same hosts but other credentials get that cached client. query wraps IOException
 * in RuntimeException, while insertList lets it propagate.
 */
package com.lx.utils.es;

import com.lx.util.LX;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;

/** ES低级客户端, 每组节点一个 */
public class ElasticLowerClient {

    /**
     * Keyed by the exact hosts text, so "a:9200,b:9200" and "b:9200,a:9200" make two separate
     * clients.
     */
    private static final Map<String, ElasticLowerClient> CLIENTS = new ConcurrentHashMap<>();

    private final RestClient restClient;

    private ElasticLowerClient(String hosts, String username, String password) {
        RestClientBuilder builder = RestClient.builder(Arrays.stream(hosts.split(",")).map(HttpHost::create).toArray(HttpHost[]::new));
        // Credentials are attached only when a username is given, and the password is passed as
        // is.
        if (LX.isNotEmpty(username)) {
            BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
            builder.setHttpClientConfigCallback(b -> b.setDefaultCredentialsProvider(credentialsProvider));
        }
        restClient = builder.build();
    }

    /**
     * @param hosts host:port[,host:port]
     */
    public static ElasticLowerClient getInstance(String hosts, String username, String password) {
        return CLIENTS.computeIfAbsent(hosts, h -> new ElasticLowerClient(h, username, password));
    }

    /**
     * 批量写入
     */
    public void insertList(List<String> docs, String index, String type) throws IOException {
        // The bulk API needs an action line before each document; with type t the line is
        // {"index":{"_type":"t"}}.
        String action = LX.isEmpty(type) ? "{\"index\":{}}\n" : "{\"index\":{\"_type\":\"" + type + "\"}}\n";
        StringBuilder body = new StringBuilder();
        for (String doc : docs) {
            // Every document line, including the last, ends with a newline, which the bulk body
            // format requires.
            body.append(action).append(doc).append("\n");
        }
        Request request = new Request("POST", "/" + index + "/_bulk");
        request.setJsonEntity(body.toString());
        restClient.performRequest(request);
    }

    /**
     * 查询, 返回ES的JSON结果
     */
    public String query(String queryStr, String index, String size, String from) {
        Request request = new Request("POST", "/" + index + "/_search");
        // size and from become URL parameters only when non-empty; otherwise Elasticsearch applies
        // its own defaults.
        if (LX.isNotEmpty(size)) {
            request.addParameter("size", size);
        }
        if (LX.isNotEmpty(from)) {
            request.addParameter("from", from);
        }
        request.setJsonEntity(queryStr);
        try {
            return EntityUtils.toString(restClient.performRequest(request).getEntity());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
