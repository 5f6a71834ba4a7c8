package com.prirera.data.resource.entity.dto.file;

import lombok.Data;

@Data
public class SyncFileFieldToDbDTO {
}
