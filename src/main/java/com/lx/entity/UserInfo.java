/*
 * Id and name of the logged-in user, which AuthUtil builds from the JSON stored under the request
 * token.
 */
package com.lx.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 登录用户信息
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UserInfo {

    private String userId;

    private String userName;
}
