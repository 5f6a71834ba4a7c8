package com.prirera.data.center.entity.vo.resstructured;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resstructured.GetRecommendVO: only the members this service calls.
 */
@Data
public class GetRecommendVO {
}
