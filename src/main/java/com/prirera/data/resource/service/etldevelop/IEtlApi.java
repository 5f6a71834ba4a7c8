/*
 * Contract for fetching a table's metadata, fields, business keys and code-table links for ETL,
 * looked up by data source id and table name within a platform.
 */
package com.prirera.data.resource.service.etldevelop;

import com.prirera.data.center.entity.dto.resource.etl.GetEtlTableInfoDTO;
import com.prirera.data.center.entity.vo.resource.etl.TableInfoForEtlVO;

public interface IEtlApi   {

    /**
     * 根据数据源和表名获取所有表信息
     * @param dto 数据源id和表名
     * @param platCode
     * @return
     */
    TableInfoForEtlVO getTableInfoByDataSourceIdAndTableName(GetEtlTableInfoDTO dto, String platCode);

}
