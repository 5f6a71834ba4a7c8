package com.prirera.core.entity.vo.login;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.core.entity.vo.login.LoginVO: only the members this service calls.
 */
@Data
public class LoginVO {
}
