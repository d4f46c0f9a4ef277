/*
 * Echoes the posted paging body unchanged. @Valid rejects an invalid body, such as sortType "UP",
 * with HTTP 400 before the method runs.
 */
package com.lx;

import com.lx.entity.SortPageDTO;

import javax.validation.Valid;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/** 示例接口: 原样返回分页排序参数 */
@RestController
public class ExampleController {

	@PostMapping("/page")
	public SortPageDTO page(@Valid @RequestBody SortPageDTO dto) {
		return dto;
	}
}
