package com.prirera.dcbase.config;

import com.prirera.data.resource.dao.monitor.IMonitoringPlatformDao;
import com.prirera.data.resource.dao.specialdatabase.IResSpecialDatabaseDao;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.SessionFactoryManager;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

import javax.sql.DataSource;

/**
 * Part of the replacement of the maker's dcbase library: the DAO interfaces that are injected are mapper beans of the
 * Collection platform, made with the Collection SqlSessionFactory of SessionFactoryManager (mapper XMLs included).
 * This is the only SqlSessionFactory bean, so mybatis-spring-boot's own factory and mapper scan stay off, and its
 * DataSource is the application's, so Spring Boot creates no second pool for spring.datasource.
 * The concrete *DaoImpl classes are no interfaces, so the scan leaves them to the component scan.
 */
@Configuration
@MapperScan(basePackages = "com.prirera.data.resource.dao", sqlSessionFactoryRef = "dcCollectionSqlSessionFactory")
public class DcMapperConfig {

    /**
     * The holder parameter makes sure the context is held before SessionFactoryManager reads the settings.
     */
    @Bean(destroyMethod = "")
    public SqlSessionFactory dcCollectionSqlSessionFactory(DcBaseContext dcBaseContext) {
        return SessionFactoryManager.getSessionFactory("Collection");
    }

    /**
     * Not closed with the context: SessionFactoryManager keeps the pool for the static callers.
     */
    @Bean(destroyMethod = "")
    public DataSource dataSource(SqlSessionFactory dcCollectionSqlSessionFactory) {
        return dcCollectionSqlSessionFactory.getConfiguration().getEnvironment().getDataSource();
    }

    /**
     * The injected monitoring DAO reads and writes the same statistics tables as
     * ServiceUtil.getMonitoringStatisticsDao (QuartzJobServiceImpl reads the push monitors through one and inserts
     * them through the other), so it is bound to the Statistics database.
     */
    @Bean
    @Primary
    public IMonitoringPlatformDao statisticsMonitoringPlatformDao(DcBaseContext dcBaseContext) {
        return ServiceUtil.getMonitoringStatisticsDao(null, IMonitoringPlatformDao.class);
    }

    /**
     * The injected special database DAO reads the special databases and their resource directories, which are
     * written on the Apply platform (ResSpecialDatabaseImpl saves a new database's root directory through
     * IResAndDataResource.saveMetadataDirectoryForResources(..., "Apply")), so it is bound to the Apply database.
     */
    @Bean
    @Primary
    public IResSpecialDatabaseDao applyResSpecialDatabaseDao(DcBaseContext dcBaseContext) {
        return ServiceUtil.getResourcesDao("Apply", IResSpecialDatabaseDao.class);
    }
}
