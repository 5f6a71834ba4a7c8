/*
 * Reads, updates and inserts a platform's development settings through MyBatis, each call opening
 * an auto-commit session on the factory SessionFactoryManager returns for the platform code and
 * closing it before returning.
 */
package com.prirera.data.resource.dao.developconfig.impl;

import com.prirera.data.resource.entity.po.developconfig.DevelopConfigPO;
import com.prirera.dcbase.database.SessionFactoryManager;
import org.apache.ibatis.session.SqlSession;
import org.springframework.stereotype.Repository;

/**
 * The development settings of a platform (dc_develop_config, one row per platform code; configPlatJson holds e.g.
 * fileRootPath), in that platform's own database. SQL in mapper/developconfig/DevelopConfigDaoImpl.xml.
 */
@Repository
public class DevelopConfigDaoImpl {

    /**
     * Statement ids are this class's full name plus a dot plus the statement name.
     */
    private static final String NAMESPACE = DevelopConfigDaoImpl.class.getName() + ".";

    public DevelopConfigPO getDevelopConfig(String platCode) {
        try (SqlSession session = SessionFactoryManager.getSessionFactory(platCode).openSession(true)) {
            // Null when no row matches; more than one row makes selectOne throw.
            return session.selectOne(NAMESPACE + "getDevelopConfig", platCode);
        }
    }

    public boolean updateDevelopConfig(DevelopConfigPO configPO) {
        // The PO's config platform code picks the database, so it must be set.
        try (SqlSession session = SessionFactoryManager.getSessionFactory(configPO.getConfigPlatCode()).openSession(true)) {
            return session.update(NAMESPACE + "updateDevelopConfig", configPO) > 0;
        }
    }

    public boolean insertDevelopConfig(DevelopConfigPO configPO) {
        try (SqlSession session = SessionFactoryManager.getSessionFactory(configPO.getConfigPlatCode()).openSession(true)) {
            return session.insert(NAMESPACE + "insertDevelopConfig", configPO) > 0;
        }
    }
}
