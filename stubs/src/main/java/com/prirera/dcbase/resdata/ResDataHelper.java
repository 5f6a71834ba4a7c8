package com.prirera.dcbase.resdata;

import java.util.Date;
import java.util.List;

import com.prirera.data.center.entity.dto.resdata.ResDataDTO;
import com.prirera.dcbase.dcconst.DCConst;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;

/**
 * Replacement of the maker's library class com.prirera.dcbase.resdata.ResDataHelper: only the members this service calls.
 * <p>
 * The structured states of the data rows of a resource entity, in Mongo (MongoTemplate leadingDataLogMongo), one
 * collection per entity table: "dc_res_data_" + table name. Deleting marks a record is_delete; reads skip marked
 * records.
 */
@Component
public class ResDataHelper {

    private static final String COLLECTION_PREFIX = "dc_res_data_";

    private static MongoTemplate mongoTemplate;

    @Autowired
    public void setMongoTemplate(@Qualifier("leadingDataLogMongo") MongoTemplate template) {
        mongoTemplate = template;
    }

    /**
     * The record of the id, or without id the record of the entity and data row; null when there is none.
     */
    public static ResDataPO getResDataPOByIdEntity(ResDataPO resDataPO, String tableName) {
        Criteria criteria = notDeleted();
        if (resDataPO.getId() != null) {
            criteria.and("_id").is(resDataPO.getId());
        } else {
            criteria.and("entity_id").is(resDataPO.getEntityId()).and("data_id").is(resDataPO.getDataId());
        }
        return mongoTemplate.findOne(new Query(criteria), ResDataPO.class, collection(tableName));
    }

    public static void insert(ResDataPO resDataPO, String tableName) {
        mongoTemplate.insert(resDataPO, collection(tableName));
    }

    /**
     * Writes the properties that are set onto the record of the id; the update time becomes now.
     */
    public static void update(ResDataPO resDataPO, String tableName) {
        Update update = new Update().set("update_time", new Date());
        if (resDataPO.getEntityId() != null) {
            update.set("entity_id", resDataPO.getEntityId());
        }
        if (resDataPO.getDataId() != null) {
            update.set("data_id", resDataPO.getDataId());
        }
        if (resDataPO.getStructuredState() != null) {
            update.set("structured_state", resDataPO.getStructuredState());
        }
        if (resDataPO.getIsDelete() != null) {
            update.set("is_delete", resDataPO.getIsDelete());
        }
        mongoTemplate.updateFirst(new Query(Criteria.where("_id").is(resDataPO.getId())), update, collection(tableName));
    }

    /**
     * Marks the record deleted; true when there was one.
     */
    public static Boolean deleteResDataById(Long id, String tableName, Long entityId) {
        Criteria criteria = notDeleted().and("_id").is(id);
        if (entityId != null) {
            criteria.and("entity_id").is(entityId);
        }
        Update update = new Update().set("is_delete", DCConst.TRUE).set("update_time", new Date());
        return mongoTemplate.updateFirst(new Query(criteria), update, collection(tableName)).getModifiedCount() > 0;
    }

    /**
     * The records matching the set conditions of the DTO: id, entity, data row, state, states, data rows.
     */
    public static List<ResDataPO> getResDataCondition(ResDataDTO resDataDTO, String tableName) {
        return mongoTemplate.find(new Query(condition(resDataDTO)), ResDataPO.class, collection(tableName));
    }

    public static List<ResDataPO> getResDataConditionByState(List<Integer> structuredStates, Long entityId, String tableName) {
        Criteria criteria = notDeleted().and("entity_id").is(entityId);
        if (structuredStates != null && !structuredStates.isEmpty()) {
            criteria.and("structured_state").in(structuredStates);
        }
        return mongoTemplate.find(new Query(criteria), ResDataPO.class, collection(tableName));
    }

    public static ResDataPO getResDataSingleRecordByQuery(ResDataDTO resDataDTO, String tableName) {
        return mongoTemplate.findOne(new Query(condition(resDataDTO)), ResDataPO.class, collection(tableName));
    }

    private static Criteria condition(ResDataDTO dto) {
        Criteria criteria = notDeleted();
        if (dto.getId() != null) {
            criteria.and("_id").is(dto.getId());
        }
        if (dto.getEntityId() != null) {
            criteria.and("entity_id").is(dto.getEntityId());
        }
        if (dto.getDataId() != null) {
            criteria.and("data_id").is(dto.getDataId());
        } else if (dto.getDataIdList() != null) {
            criteria.and("data_id").in(dto.getDataIdList());
        }
        if (dto.getStructuredState() != null) {
            criteria.and("structured_state").is(dto.getStructuredState());
        } else if (dto.getStructuredStateList() != null && !dto.getStructuredStateList().isEmpty()) {
            criteria.and("structured_state").in(dto.getStructuredStateList());
        }
        return criteria;
    }

    private static Criteria notDeleted() {
        return Criteria.where("is_delete").is(DCConst.FALSE);
    }

    private static String collection(String tableName) {
        return COLLECTION_PREFIX + tableName;
    }
}
