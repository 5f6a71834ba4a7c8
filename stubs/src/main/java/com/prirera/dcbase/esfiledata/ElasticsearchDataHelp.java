package com.prirera.dcbase.esfiledata;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.prirera.core.entity.dto.querymodel.FilterFieldDTO;
import com.prirera.core.entity.dto.querymodel.FilterGroupModelDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.vo.PageQueryResult;
import org.bson.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

/**
 * Replacement of the maker's library class com.prirera.dcbase.esfiledata.ElasticsearchDataHelp: only the members this
 * service calls.
 * <p>
 * No search server runs here: the documents of an index are kept in the Mongo collection of the index's name
 * (MongoTemplate leadingDataLogMongo) and searched there like a full-text match query: each filter field's value is
 * split into words, a document matches when its field contains at least one word of each filter field (ignoring case),
 * and the hits come best first (most words contained), then in stored order. A hit is the stored document as JSON,
 * without Mongo's _id, like an Elasticsearch _source.
 */
@Component
public class ElasticsearchDataHelp {

    private static MongoTemplate mongoTemplate;

    @Autowired
    public void setMongoTemplate(@Qualifier("leadingDataLogMongo") MongoTemplate template) {
        mongoTemplate = template;
    }

    /**
     * Punctuation becomes space, runs of space become one.
     */
    public static String simplifySearchTxt(String text) {
        if (text == null) {
            return null;
        }
        return text.replaceAll("[\\p{P}\\p{S}]", " ").replaceAll("\\s+", " ").trim();
    }

    public static PageQueryResult<String> pageSearch(DCQueryModelDTO queryModel, String indexName) {
        List<FilterFieldDTO> fields = new ArrayList<>();
        if (queryModel.getFilterModel() != null && queryModel.getFilterModel().getFilterGroupModel() != null) {
            for (FilterGroupModelDTO group : queryModel.getFilterModel().getFilterGroupModel()) {
                if (group.getFilterFields() != null) {
                    fields.addAll(group.getFilterFields());
                }
            }
        }
        List<Criteria> conditions = new ArrayList<>();
        for (FilterFieldDTO field : fields) {
            List<Criteria> anyWord = words(field).stream()
                    .map(word -> Criteria.where(field.getFieldName()).regex(Pattern.quote(word), "i"))
                    .collect(Collectors.toList());
            if (!anyWord.isEmpty()) {
                conditions.add(new Criteria().orOperator(anyWord.toArray(new Criteria[0])));
            }
        }
        Query query = new Query();
        if (!conditions.isEmpty()) {
            query.addCriteria(new Criteria().andOperator(conditions.toArray(new Criteria[0])));
        }
        List<Document> hits = new ArrayList<>(mongoTemplate.find(query, Document.class, indexName));
        hits.sort(Comparator.comparingInt((Document hit) -> score(hit, fields)).reversed());

        int from = 0;
        int to = hits.size();
        Integer pageIndex = queryModel.getPageIndex();
        Integer pageSize = queryModel.getPageSize();
        if (pageIndex != null && pageSize != null && pageSize > 0) {
            from = (int) Math.min((long) pageIndex * pageSize, hits.size());
            to = Math.min(from + pageSize, hits.size());
        }
        List<String> list = new ArrayList<>();
        for (Document hit : hits.subList(from, to)) {
            hit.remove("_id");
            list.add(hit.toJson());
        }
        PageQueryResult<String> result = new PageQueryResult<>();
        result.setList(list);
        return result;
    }

    private static List<String> words(FilterFieldDTO field) {
        List<String> words = new ArrayList<>();
        if (field.getFieldName() != null && field.getFieldValue() != null) {
            for (String word : field.getFieldValue().toString().split("\\s+")) {
                if (!word.isEmpty()) {
                    words.add(word);
                }
            }
        }
        return words;
    }

    private static int score(Document hit, List<FilterFieldDTO> fields) {
        int score = 0;
        for (FilterFieldDTO field : fields) {
            Object value = hit.get(field.getFieldName());
            if (value == null) {
                continue;
            }
            String text = value.toString().toLowerCase(Locale.ROOT);
            for (String word : words(field)) {
                if (text.contains(word.toLowerCase(Locale.ROOT))) {
                    score++;
                }
            }
        }
        return score;
    }
}
