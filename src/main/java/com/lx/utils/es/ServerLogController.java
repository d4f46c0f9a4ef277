/*
 * Endpoint, hidden from Swagger, that forwards Elasticsearch queries when the caller's key
 * matches, plus a startup hook that sets logging to DEBUG for the application's base package.
 */
package com.lx.utils.es;

import com.lx.util.LX;
import com.lx.utils.OS;
import com.lx.utils.constant.DefaultBaseConstant;

import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.logging.LogLevel;
import org.springframework.boot.logging.LoggingSystem;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;

@ApiIgnore
@RestController
@RequestMapping("/serverlog")
public class ServerLogController {

    private static final Logger log = LoggerFactory.getLogger(ServerLogController.class);

    @GetMapping("/query")
    public String query(String queryStr,String index,String size,String from,String key){
        //密钥 + 月份 。 每月更新密钥
        String dkey =  LX.desEncrypt(OS.getProperty(DefaultBaseConstant.SERVER_LOG_USER_KEY,
                DefaultBaseConstant.DEFAULT_SERVER_LOG_USER_KEY)+LX.getDate("MM"),"CHANGEME");

        // A wrong key, or an unset es.esHosts below, both answer "{}" without querying.
        if(!dkey.equals(key)){
            return "{}";
        }

        if(LX.isEmpty(OS.getProperty("es.esHosts"))){
            return "{}";
        }

        // Credentials default to empty strings when es.username or es.password is unset.
        return ElasticLowerClient.getInstance(OS.getProperty("es.esHosts"),OS.getProperty("es.username",""),
                OS.getProperty("es.password","")).query(queryStr, index, size ,from);
    }


    /**
     * 将启动类所在包的日志级别设为DEBUG
     */
    @PostConstruct
    public void init(){
        try {
            //设置日志级别
            Map<String, Object> beansWithAnnotation = OS.getApplicationContext().getBeansWithAnnotation(SpringBootApplication.class);
            if(LX.isNotEmpty(beansWithAnnotation)){
                // Package of the first @SpringBootApplication bean; everything beneath it logs at
                // DEBUG, and any failure here is ignored.
                String basePackage = beansWithAnnotation.values().iterator().next().getClass().getPackage().getName();

                OS.getBean(LoggingSystem.class).setLogLevel(basePackage, LogLevel.DEBUG);
            }

        }catch (Exception e){
        }
    }
}
