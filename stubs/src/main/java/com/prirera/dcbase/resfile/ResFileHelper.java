package com.prirera.dcbase.resfile;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.prirera.data.center.entity.dto.resource.file.GetFileDataDTO;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Replacement of the maker's library class com.prirera.dcbase.resfile.ResFileHelper: only the members this service calls.
 * <p>
 * The resource file documents in Mongo (MongoTemplate leadingDataLogMongo, collection dc_res_file). A platform code or
 * special database id that is null does not filter. GetFileDataDTO filters by file table, file id, directory,
 * platform, special database, a part of the file name (searchValue) and tags (each one a part of the document's
 * "tag"); pageIndex (from 0) and pageSize page the newest documents first.
 */
@Component
public class ResFileHelper {

    private static final String COLLECTION = "dc_res_file";

    private static MongoTemplate mongoTemplate;

    @Autowired
    public void setMongoTemplate(@Qualifier("leadingDataLogMongo") MongoTemplate template) {
        mongoTemplate = template;
    }

    public static void insert(ResFileDocument resFileDocument) {
        mongoTemplate.insert(resFileDocument, COLLECTION);
    }

    /**
     * Sets the structured state of the file's documents.
     */
    public static void updateFileState(ResFileDocument resFileDocument) {
        Criteria criteria = Criteria.where("lzdc_sys_file_id").is(resFileDocument.getSysFileId());
        if (resFileDocument.getFileTableId() != null) {
            criteria.and("file_table_id").is(resFileDocument.getFileTableId());
        }
        platform(criteria, resFileDocument.getPlatCode(), resFileDocument.getSpecialDatabaseId());
        Update update = new Update().set("structured_state", resFileDocument.getStructuredState()).set("update_time", new Date());
        mongoTemplate.updateMulti(new Query(criteria), update, COLLECTION);
    }

    /**
     * Stores the number of references to the file on its documents.
     */
    public static void updateFileDataByFileId(Long fileId, Integer referenceCount, String platCode, Long specialDatabaseId) {
        Criteria criteria = Criteria.where("lzdc_sys_file_id").is(String.valueOf(fileId));
        platform(criteria, platCode, specialDatabaseId);
        Update update = new Update().set("lzdc_sys_file_reference_count", referenceCount).set("update_time", new Date());
        mongoTemplate.updateMulti(new Query(criteria), update, COLLECTION);
    }

    public static void deleteBySysFileId(List<String> sysFileIds, String platCode, Long specialDatabaseId) {
        Criteria criteria = Criteria.where("lzdc_sys_file_id").in(sysFileIds);
        platform(criteria, platCode, specialDatabaseId);
        mongoTemplate.remove(new Query(criteria), COLLECTION);
    }

    public static void deleteBySysDbid(String sysDbid, String platCode, Long specialDatabaseId) {
        Criteria criteria = Criteria.where("lzdc_sys_dbid").is(sysDbid);
        platform(criteria, platCode, specialDatabaseId);
        mongoTemplate.remove(new Query(criteria), COLLECTION);
    }

    public static List<ResFileDocument> getFileData(GetFileDataDTO getFileDataDTO) {
        return mongoTemplate.find(pagedQuery(getFileDataDTO), ResFileDocument.class, COLLECTION);
    }

    /**
     * The documents as stored, keyed by the stored field names.
     */
    public static List<Map> getFileDataForMap(GetFileDataDTO getFileDataDTO) {
        return mongoTemplate.find(pagedQuery(getFileDataDTO), Map.class, COLLECTION);
    }

    public static int getFileDataCount(GetFileDataDTO getFileDataDTO) {
        return (int) mongoTemplate.count(new Query(criteria(getFileDataDTO, getFileDataDTO.getPlatCode())), COLLECTION);
    }

    /**
     * The first document matching the query; platCode applies when the query names no platform.
     */
    public static ResFileDocument getFileDataSingleRecordByQuery(GetFileDataDTO getFileDataDTO, String platCode, String tokenId) {
        String plat = getFileDataDTO.getPlatCode() != null ? getFileDataDTO.getPlatCode() : platCode;
        return mongoTemplate.findOne(new Query(criteria(getFileDataDTO, plat)), ResFileDocument.class, COLLECTION);
    }

    /**
     * The documents of the files of one data row.
     */
    public static List<ResFileDocument> getFileByDBid(String sysDbid, String platCode, Long specialDatabaseId) {
        Criteria criteria = Criteria.where("lzdc_sys_dbid").is(sysDbid);
        platform(criteria, platCode, specialDatabaseId);
        return mongoTemplate.find(new Query(criteria), ResFileDocument.class, COLLECTION);
    }

    /**
     * The documents of the files of one data row of a file table.
     */
    public static List<ResFileDocument> getAllFilePath(Long fileTableId, String sysDbid, String platCode, Long specialDatabaseId) {
        Criteria criteria = Criteria.where("file_table_id").is(fileTableId).and("lzdc_sys_dbid").is(sysDbid);
        platform(criteria, platCode, specialDatabaseId);
        return mongoTemplate.find(new Query(criteria), ResFileDocument.class, COLLECTION);
    }

    /**
     * The folder tree of file paths ("/" or "\" separated): nodes {name, path, children}, in the order met.
     */
    public static List<Map<String, Object>> parseTree(List<String> filePaths) {
        List<Map<String, Object>> roots = new ArrayList<>();
        for (String filePath : filePaths) {
            if (filePath == null) {
                continue;
            }
            List<Map<String, Object>> level = roots;
            StringBuilder path = new StringBuilder();
            for (String name : filePath.split("[/\\\\]")) {
                if (name.isEmpty()) {
                    continue;
                }
                path.append('/').append(name);
                Map<String, Object> node = null;
                for (Map<String, Object> item : level) {
                    if (name.equals(item.get("name"))) {
                        node = item;
                        break;
                    }
                }
                if (node == null) {
                    node = new LinkedHashMap<>();
                    node.put("name", name);
                    node.put("path", path.toString());
                    node.put("children", new ArrayList<Map<String, Object>>());
                    level.add(node);
                }
                level = (List<Map<String, Object>>) node.get("children");
            }
        }
        return roots;
    }

    private static Query pagedQuery(GetFileDataDTO dto) {
        Query query = new Query(criteria(dto, dto.getPlatCode())).with(Sort.by(Sort.Order.desc("create_time")));
        if (dto.getPageIndex() != null && dto.getPageSize() != null && dto.getPageSize() > 0) {
            query.skip((long) dto.getPageIndex() * dto.getPageSize()).limit(dto.getPageSize());
        }
        return query;
    }

    private static Criteria criteria(GetFileDataDTO dto, String platCode) {
        Criteria criteria = new Criteria();
        if (dto.getFileTableId() != null) {
            criteria.and("file_table_id").is(dto.getFileTableId());
        }
        if (dto.getFileId() != null) {
            criteria.and("lzdc_sys_file_id").is(String.valueOf(dto.getFileId()));
        }
        if (dto.getDirectoryId() != null) {
            criteria.and("directory_id").is(dto.getDirectoryId());
        }
        platform(criteria, platCode, dto.getSpecialDatabaseId());
        if (StringUtils.hasText(dto.getSearchValue())) {
            criteria.and("lzdc_sys_file_name").regex(Pattern.quote(dto.getSearchValue()), "i");
        }
        if (dto.getTags() != null && !dto.getTags().isEmpty()) {
            List<Criteria> tags = new ArrayList<>();
            for (String tag : dto.getTags()) {
                if (StringUtils.hasText(tag)) {
                    tags.add(Criteria.where("tag").regex(Pattern.quote(tag)));
                }
            }
            if (!tags.isEmpty()) {
                criteria.andOperator(tags.toArray(new Criteria[0]));
            }
        }
        return criteria;
    }

    private static void platform(Criteria criteria, String platCode, Long specialDatabaseId) {
        if (platCode != null) {
            criteria.and("plat_code").is(platCode);
        }
        if (specialDatabaseId != null) {
            criteria.and("special_database_id").is(specialDatabaseId);
        }
    }
}
