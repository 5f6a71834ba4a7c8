package com.prirera.core.service.query;

import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.framework.entity.entity.ResultEntity;

/**
 * Replacement of the maker's library class com.prirera.core.service.query.IQuery: only the members this service calls.
 */
public interface IQuery {

    /**
     * The SQL text of a grid query for the database type (mysql, postgresql, kingbase, sqlserver, oracle, dm):
     * the filter conditions (" 1=1 " for a filter model without conditions, nothing without a filter model),
     * then " order by ..." of the sort models, then the paging of pageIndex/pageSize. It has no leading
     * "where"/"and"; callers paste it after their own conditions. Values are written as escaped literals.
     *
     * @param quoteField  true: field names are quoted identifiers of the database type (exact case); false: they
     *                    are written plain (folded by the database) and must be plain identifiers
     * @param isEscapeStr true: the LIKE wildcards (% _) in a value match themselves (escaped, with an ESCAPE clause);
     *                    false: they act as wildcards
     * @return the text, or an error for an unknown operation or a field name that is not allowed
     */
    ResultEntity<String> getWhereSqlStr(QueryModelDTO queryModel, String dbType, boolean quoteField, boolean isEscapeStr);
}
