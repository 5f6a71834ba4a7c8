package com.prirera.core.entity.vo.sms;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.core.entity.vo.sms.SendSmsResultVO: only the members this service calls.
 */
@Data
public class SendSmsResultVO {

    private String messageContent;
}
