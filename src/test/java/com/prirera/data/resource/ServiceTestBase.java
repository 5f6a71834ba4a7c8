package com.prirera.data.resource;

import java.util.Collections;
import java.util.Date;

import com.prirera.core.entity.dto.querymodel.FilterFieldDTO;
import com.prirera.core.entity.dto.querymodel.FilterGroupModelDTO;
import com.prirera.core.entity.dto.querymodel.FilterModelDTO;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.framework.utils.WorkerId;
import org.springframework.boot.test.context.SpringBootTest;
import standin.StandIns;

/**
 * Base of the service tests: the stand-ins of the other services and hosts run in this JVM, and every test
 * class shares the one DataResourceApplication context.
 */
@SpringBootTest(classes = DataResourceApplication.class)
public abstract class ServiceTestBase {

    static {
        try {
            StandIns.start();
        } catch (Exception e) {
            throw new IllegalStateException("stand-ins did not start", e);
        }
    }

    public static String uid() {
        return Long.toString(System.nanoTime(), 36);
    }

    public static String unique(String prefix) {
        return prefix + System.nanoTime() % 1_000_000_000L;
    }

    /** A filter model of one group with one field. */
    public static FilterModelDTO filter(String fieldName, int operation, Object value) {
        FilterFieldDTO filterField = new FilterFieldDTO();
        filterField.setFieldName(fieldName);
        filterField.setOperationType(operation);
        filterField.setFieldValue(value);
        FilterGroupModelDTO group = new FilterGroupModelDTO();
        group.setFilterFields(Collections.singletonList(filterField));
        FilterModelDTO filterModel = new FilterModelDTO();
        filterModel.setFilterGroupModel(Collections.singletonList(group));
        return filterModel;
    }

    /** A metadata (business) directory of the platform, with one entity of that id (replacing an old one) when entityId is given. */
    public static Long metadataDirectory(String platCode, Long entityId) {
        IMetadataDao metadataDao = ServiceUtil.getMetadataDao(platCode, IMetadataDao.class);
        MetadataDirectoryPO directory = new MetadataDirectoryPO();
        directory.setDirectoryId(WorkerId.getNextId(Long.class));
        directory.setDirectoryName(unique("dir"));
        directory.setDataCategory(0);
        directory.setIsDelete(0);
        directory.setCreateTime(new Date());
        metadataDao.insertMetadataDirectory(directory);
        if (entityId != null) {
            MetadataEntityPO entity = new MetadataEntityPO();
            entity.setEntityId(entityId);
            entity.setDirectoryId(directory.getDirectoryId());
            entity.setEntityName(unique("entity"));
            entity.setIsDelete(0);
            metadataDao.deleteMetadataEntityByEntityId(entityId);
            metadataDao.insertMetadataEntity(entity);
        }
        return directory.getDirectoryId();
    }
}
