/*
 * Wraps a single login value object as the transfer configuration.
 */
package com.prirera.data.resource.entity.vo.developconfig;

import com.prirera.core.entity.vo.login.LoginVO;
import lombok.Data;

@Data
public class TransferConfigVO {
    private LoginVO loginInfo;
}
