/*
 * Routing DataSource that ignores lookup keys and resolves the target from current configuration
 * whenever one is needed: db.customUrl, an optional per-application database name, db.user and
 * db.pass. Built data sources are cached in a static map keyed by an MD5 of URL, user and
 * password. A changed setting therefore yields a new DataSource, while unchanged settings reuse
 * the cached one.
 */
package com.lx.utils.db;

import com.lx.util.LX;
import com.lx.utils.OS;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.stereotype.Component;

/**
 * 数据源的配置
 *
 */
@Component
@ConditionalOnProperty(name = "dynamic.db.enable",havingValue = "true",matchIfMissing = true)
public class DynamicDataSource extends AbstractRoutingDataSource implements BeanPostProcessor {


    public DynamicDataSource(){
        super();
        // AbstractRoutingDataSource refuses to initialise with null target data sources, so an
        // empty map is set; routing itself never reads it.
        setTargetDataSources(new HashMap<>());
    }

    private static final Logger logger = LoggerFactory.getLogger(DynamicDataSource.class);

    private static final Map<String,DataSource> dataSourceMap = new HashMap<>();

    //数据源重新切换时，在这里返回一个目标数据源，通过它做了数据源的切换
    @Override
    protected DataSource determineTargetDataSource() {
        return getDataSource();
    }

    /**
     * 获取数据源
     * @return
     */
    public DataSource getDataSource(){
        String url = OS.getProperty("db.customUrl");

        LX.exObj(url,"[ "+OS.getFirmId()+".db.customUrl]下的数据源URL没有配置!");

        //拼接
        String dbName = OS.getProperty("db.name."+OS.getApplicationName());
        if(LX.isNotEmpty(dbName)){
            url+=dbName;
        }

        if(!url.contains("?")){
            url = "jdbc:mysql://"+url+"?" +
                    "serverTimezone=Asia/Shanghai&useUnicode=true&characterEncoding=utf8&useSSL=false" +
                    "&allowPublicKeyRetrieval=true" +
                    "&allowMultiQueries=true";
        }
        logger.info("切换到数据源:"+url);

        String username = OS.getProperty("db.user");
        String password = OS.getProperty("db.pass");

        String md5 = LX.md5(url+username+password);

        // The lock makes check-and-create atomic, so concurrent callers with the same settings
        // share one DataSource.
        synchronized (dataSourceMap) {
            if(dataSourceMap.containsKey(md5)){
                return dataSourceMap.get(md5);
            }

            DataSourceBuilder<?> builder = DataSourceBuilder.create();
            builder.url(url);
            builder.username(username);
            builder.password(password);

            DataSource dataSource = builder.build();
            dataSourceMap.put(md5,dataSource);
            return dataSource;
        }
    }


    @Override
    protected Object determineCurrentLookupKey() {
        // Not consulted for routing, because determineTargetDataSource is overridden.
        return null;
    }

}
