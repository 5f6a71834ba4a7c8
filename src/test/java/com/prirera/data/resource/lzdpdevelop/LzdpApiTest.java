package com.prirera.data.resource.lzdpdevelop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import com.prirera.data.center.entity.dto.resource.lzdpdevelop.DataDesensitizeDTO;
import com.prirera.data.center.entity.dto.resource.lzdpdevelop.GetTableTreeDTO;
import com.prirera.data.center.entity.vo.resource.lzdpdevelop.FieldVO;
import com.prirera.data.center.entity.vo.resource.lzdpdevelop.TableTreeVO;
import com.prirera.data.resource.ServiceTestBase;
import com.prirera.data.resource.entity.vo.desensitize.DataDesensitizeVO;
import com.prirera.data.resource.service.desensitize.IDataDesensitizeService;
import com.prirera.data.resource.service.lzdpdevelop.ILZDPApi;
import com.prirera.framework.utils.WorkerId;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class LzdpApiTest extends ServiceTestBase {

    static final String TOKEN = "test-token";

    @Autowired
    ILZDPApi lzdpApi;

    @Autowired
    IDataDesensitizeService desensitizeService;

    @Test
    void e13_tableTreeTop() {
        // application.yml offers the Collection platform's data tables only
        List<TableTreeVO> tree = lzdpApi.getTableTree(new GetTableTreeDTO());
        assertEquals(Collections.singletonList("Collection"), tree.stream().map(TableTreeVO::getId).collect(Collectors.toList()));
    }

    @Test
    void e13_maskRowsByColumn() {
        Long tableId = (Long) WorkerId.getNextId(Long.class);
        Long plainField = (Long) WorkerId.getNextId(Long.class);
        Long maskedField = (Long) WorkerId.getNextId(Long.class);
        DataDesensitizeVO rule = new DataDesensitizeVO();
        rule.setState(1);
        rule.setTableId(tableId);
        rule.setFieldId(maskedField);
        rule.setPlatCode(0);
        rule.setTableType(0);
        rule.setType(1L);
        rule.setCoverValue("**");
        rule.setCoverLength(-1);
        rule.setOffset(1);
        rule.setOffsetDirection(0);
        desensitizeService.saveOrCancelDataDesensitize(rule, TOKEN);
        try {
            DataDesensitizeDTO dto = new DataDesensitizeDTO();
            dto.setFields(Arrays.asList(field(plainField), field(maskedField)));
            dto.setData(Collections.singletonList(Arrays.asList("plain", "abcdef")));
            // the rule of the second field masks the second column
            assertEquals(Collections.singletonList(Arrays.asList("plain", "a**")), lzdpApi.dataDesensitize(dto).getObj());
        } finally {
            rule.setState(0);
            rule.setId(desensitizeService.getDesensitizeList(tableId).getObj().get(0).getId());
            desensitizeService.saveOrCancelDataDesensitize(rule, TOKEN);
        }
    }

    static FieldVO field(Long id) {
        FieldVO field = new FieldVO();
        field.setField_id(String.valueOf(id));
        return field;
    }
}
