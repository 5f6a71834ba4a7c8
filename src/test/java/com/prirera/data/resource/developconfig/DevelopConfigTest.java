/*
 * Tests the transfer-config service: login info for a known user, reuse of that user's token,
 * refusal of an unknown user, and a stored file root path that both the root-path getter and the
 * develop config JSON of the "Manage" platform then show.
 */
package com.prirera.data.resource.developconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirera.data.center.entity.dto.resource.file.FileRootPathDTO;
import com.prirera.data.resource.ServiceTestBase;
import com.prirera.data.resource.entity.dto.developconfig.TransferConfigDTO;
import com.prirera.data.resource.service.developconfig.ITransferConfig;
import com.prirera.framework.entity.entity.ResultEntity;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class DevelopConfigTest extends ServiceTestBase {

    static final String TOKEN = "test-token";

    @Autowired
    ITransferConfig transferConfig;

    /**
     * Accessor through which both tests reach the injected service.
     */
    ITransferConfig transferConfig() {
        return transferConfig;
    }

    @Test
    void e10_transferLogin() {
        TransferConfigDTO dto = new TransferConfigDTO();
        dto.setLoginName("admin");
        ResultEntity<com.prirera.data.resource.entity.vo.developconfig.TransferConfigVO> first = transferConfig().getTransferInfo(dto);
        assertEquals(0, first.getCode(), first.getMsg());
        assertEquals("admin", first.getObj().getLoginInfo().getLoginName());
        assertNotNull(first.getObj().getLoginInfo().getTokenId());
        // the user's token is reused
        assertEquals(first.getObj().getLoginInfo().getTokenId(), transferConfig().getTransferInfo(dto).getObj().getLoginInfo().getTokenId());
        // an unknown user is refused
        dto.setLoginName("nobody" + System.nanoTime());
        // The nanoTime suffix gives a login name that no seeded user has.
        assertNotEquals(0, transferConfig().getTransferInfo(dto).getCode());
    }

    @Test
    void e11_fileRootPathAndDevelopConfig() {
        // A unique path, so the contains check cannot match a value left by an earlier run.
        String path = "/data/files-" + System.nanoTime();
        FileRootPathDTO dto = new FileRootPathDTO();
        dto.setFileRootPath(path);
        assertEquals(Boolean.TRUE, transferConfig().setFileRootPath(dto, "Manage", TOKEN).getObj());
        assertEquals(path, transferConfig().getFileRootPath("Manage").getObj().getFileRootPath());
        assertTrue(transferConfig().getDevelopConfig("Manage").getObj().getConfigPlatJson().contains(path));
    }
}
