package com.prirera.data.center.entity.dto.resstructured;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.resstructured.MargeChapterDTO: only the members this service calls.
 */
@Data
public class MargeChapterDTO {
}
