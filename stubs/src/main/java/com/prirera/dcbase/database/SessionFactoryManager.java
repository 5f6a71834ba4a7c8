/*
 * Builds and caches one SqlSessionFactory per platform code, each on its own Hikari pool; the
 * build reads settings through DcBaseContext, so the application context must be set before the
 * first call.
 */
package com.prirera.dcbase.database;

import com.prirera.dcbase.config.DcBaseContext;
import com.zaxxer.hikari.HikariDataSource;
import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.mybatis.spring.boot.autoconfigure.SpringBootVFS;
import org.mybatis.spring.transaction.SpringManagedTransactionFactory;
import org.springframework.core.env.PropertyResolver;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

import javax.sql.DataSource;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Replacement of the maker's library class com.prirera.dcbase.database.SessionFactoryManager: only the members this service calls.
 * One MyBatis SqlSessionFactory per platform database (Collection, Manage, Apply, Standard, Statistics), configured under
 * data-center.datasource.&lt;code&gt;.url/username/password.
 */
public class SessionFactoryManager {

    private static final String MAPPER_LOCATIONS = "classpath*:mapper/**/*.xml";

    private static final String MAPPER_PACKAGE = "com.prirera.data.resource.dao";

    private static final String SCHEMA = "classpath:db/mysql/schema.sql";

    private static final Map<String, SqlSessionFactory> SESSION_FACTORIES = new ConcurrentHashMap<>();

    public static SqlSessionFactory getSessionFactory(String platCode) {
        // A build that throws stores nothing, so the next call for that code tries again.
        return SESSION_FACTORIES.computeIfAbsent(platCode, SessionFactoryManager::createSessionFactory);
    }

    private static SqlSessionFactory createSessionFactory(String platCode) {
        DataSource dataSource = createDataSource(DcBaseContext.getApplicationContext().getEnvironment(), platCode);
        Configuration configuration = new Configuration(
                new Environment(platCode, new SpringManagedTransactionFactory(), dataSource));
        configuration.setMapUnderscoreToCamelCase(true);
        // The mapper interfaces first: the XML of the same namespace then binds to them.
        configuration.setVfsImpl(SpringBootVFS.class);
        configuration.addMappers(MAPPER_PACKAGE);
        try {
            for (Resource mapper : new PathMatchingResourcePatternResolver().getResources(MAPPER_LOCATIONS)) {
                try (InputStream in = mapper.getInputStream()) {
                    new XMLMapperBuilder(in, configuration, mapper.toString(), configuration.getSqlFragments()).parse();
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("The mapper XMLs of " + platCode + " can not be read", e);
        }
        return new SqlSessionFactoryBuilder().build(configuration);
    }

    /**
     * The database of a platform (data-center.datasource.&lt;code&gt;.url/username/password), the tables of
     * db/mysql/schema.sql made where missing.
     */
    public static DataSource createDataSource(PropertyResolver env, String platCode) {
        String prefix = "data-center.datasource." + platCode + ".";
        HikariDataSource dataSource = new HikariDataSource();
        dataSource.setPoolName("dc-" + platCode);
        dataSource.setJdbcUrl(env.getProperty(prefix + "url",
                "jdbc:mariadb://127.0.0.1:3306/dc_" + platCode.toLowerCase() + "?createDatabaseIfNotExist=true"));
        dataSource.setUsername(env.getProperty(prefix + "username", "root"));
        dataSource.setPassword(env.getProperty(prefix + "password", ""));
        dataSource.setMinimumIdle(1);

        Resource schema = new DefaultResourceLoader().getResource(SCHEMA);
        if (schema.exists()) {
            ResourceDatabasePopulator populator = new ResourceDatabasePopulator(schema);
            populator.setSqlScriptEncoding("UTF-8");
            populator.execute(dataSource);
        }
        return dataSource;
    }
}
