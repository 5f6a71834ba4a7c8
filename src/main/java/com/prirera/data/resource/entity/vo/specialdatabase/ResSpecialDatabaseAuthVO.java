/*
 * An authorization tree node with a string id and parent_id, a name, a type and a query-match
 * flag; children nests nodes of the same type.
 */
package com.prirera.data.resource.entity.vo.specialdatabase;

import lombok.Data;

import java.util.List;

@Data
public class ResSpecialDatabaseAuthVO {

    private List<ResSpecialDatabaseAuthVO> children;

    private String id;

    private Integer is_match_query;

    private String name;

    private String parent_id;

    private Integer type;
}
