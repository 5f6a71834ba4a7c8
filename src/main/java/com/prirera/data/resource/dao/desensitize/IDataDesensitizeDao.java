package com.prirera.data.resource.dao.desensitize;

import com.prirera.data.resource.entity.po.desensitize.DataDesensitizePO;

import java.util.List;

/**
 * Masking rules of table fields (dc_data_desensitize). SQL in mapper/desensitize/IDataDesensitizeDao.xml.
 */
public interface IDataDesensitizeDao {

    /**
     * The rules of the table (tableId null: all rules).
     */
    List<DataDesensitizePO> getDataDesensitize(Long tableId);

    Integer saveDataDesensitize(DataDesensitizePO dataDesensitizePO);

    /**
     * Removes the rule of the PO's id; without an id, the rules of its field (in its table).
     */
    Integer deleteDataDesensitizeById(DataDesensitizePO dataDesensitizePO);

    List<DataDesensitizePO> checkDataDesensitize(List<Long> fieldIds);

    Integer deleteMoreByList(List<Long> fieldIds);

    Integer deleteFieldIdsByTableId(Long tableId);
}
