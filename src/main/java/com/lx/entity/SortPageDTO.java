/*
 * Paging request parameters plus a sort column and a sort direction; Bean Validation requires both
 * and checks each against a pattern.
 */
package com.lx.entity;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

/**
 * 排序分页参数
 */
@Data
public class SortPageDTO extends PageDTO implements Serializable {

    /**
     * Only letters, spaces, underscores and dots pass, e.g. "user.create_time" is accepted while
     * "name;x" is rejected.
     */
    @ApiModelProperty(value="排序字段",required=true)
    @NotNull(message = "排序字段不能为空!")
    @Pattern(regexp = "[a-z A-Z _ \\.]+", message = "排序字段不符合规则")
    private String sortField;

    @ApiModelProperty(value="ASC 正序 DESC 倒叙",required=true)
    @NotNull(message = "排序类型不能为空!")
    @Pattern(regexp = "(ASC|DESC)", message = "排序类型不符合规则")
    private String sortType;


}
