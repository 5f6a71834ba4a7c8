package com.prirera.flink.entity.config;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Replacement of the maker's library class com.prirera.flink.entity.config.FieldMapping: only the members this service calls.
 * A source column null marks a system column of the target that the job fills itself.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FieldMapping implements Serializable {

    private static final long serialVersionUID = 1L;

    private String source;

    private String target;

    private boolean targetPrimaryKey;
}
