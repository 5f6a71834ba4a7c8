package com.prirera.data.resource.entity.dto.resanddata;

import lombok.Data;

@Data
public class ResAndDataFileFieldDTO {
}
