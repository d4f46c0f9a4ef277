/*
 * Response envelope holding a numeric code, a message and a typed payload. err builds one without
 * a payload, so data stays null, and LX.toJSONString then leaves the data key out.
 */
package com.lx.entity;

import lombok.Data;

/**
 * 返回结果
 */
@Data
public class Result<T> {

    private int code;

    private String msg;

    private T data;

    public Result(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public static <T> Result<T> err(int code, String msg) {
        return new Result<>(code, msg);
    }
}
