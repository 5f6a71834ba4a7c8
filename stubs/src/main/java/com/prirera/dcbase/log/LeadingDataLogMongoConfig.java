package com.prirera.dcbase.log;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.SimpleMongoClientDatabaseFactory;

/**
 * Replacement of the maker's library configuration of the log Mongo database: the MongoTemplate bean
 * "leadingDataLogMongo" that the data sync code asks for and that ResFileHelper, ResDataHelper and
 * ElasticsearchDataHelp use, on the database of spring.data.mongodb.uri.
 */
@Configuration
public class LeadingDataLogMongoConfig {

    @Bean("leadingDataLogMongo")
    public MongoTemplate leadingDataLogMongo(@Value("${spring.data.mongodb.uri}") String uri) {
        return new MongoTemplate(new SimpleMongoClientDatabaseFactory(uri));
    }
}
