/*
 * Loose string-keyed map that LX.toMap parses JSON objects into and that tests use to build
 * request bodies.
 */
package com.lx.entity;

import java.util.HashMap;

/** 通用参数 */
public class Var extends HashMap<String, Object> {

    /** 取字符串值, 不存在或为null时返回"" */
    public String getStr(String key) {
        Object value = get(key);
        return value == null ? "" : value.toString();
    }
}
