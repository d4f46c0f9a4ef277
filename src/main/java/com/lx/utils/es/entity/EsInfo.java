package com.lx.utils.es.entity;

import lombok.Data;

/**
 * 推送到ES的日志
 */
@Data
public class EsInfo {

    /** 节点 host:port[,host:port] */
    private String esHosts;

    private String username;

    private String password;

    /** 索引前缀, 落库时加上日期 yyyyMMdd */
    private String index;

    private String type;

    /** 一条JSON文档 */
    private String msg;
}
