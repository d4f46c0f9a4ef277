/*
 * Request fields for paging. Both are Integer, so a body that omits them leaves null rather than
 * 0.
 */
package com.lx.entity;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;

/**
 * 分页参数
 */
@Data
public class PageDTO implements Serializable {

    @ApiModelProperty(value="当前页")
    private Integer currentPage;

    @ApiModelProperty(value="每页条数")
    private Integer pageSize;
}
