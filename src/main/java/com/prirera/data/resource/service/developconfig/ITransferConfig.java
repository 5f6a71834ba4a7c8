package com.prirera.data.resource.service.developconfig;

import com.prirera.data.center.entity.dto.resource.file.FileRootPathDTO;
import com.prirera.data.center.entity.vo.resource.developconfig.DevelopConfigVO;
import com.prirera.data.center.entity.vo.resource.file.FileRootPathVO;
import com.prirera.data.resource.entity.dto.developconfig.TransferConfigDTO;
import com.prirera.data.resource.entity.vo.developconfig.TransferConfigVO;
import com.prirera.framework.entity.entity.ResultEntity;

/**
 * 描述： 关于数据转换的信息
 */
public interface ITransferConfig {

    //获取转换信息 SessionId  Token
    ResultEntity<TransferConfigVO> getTransferInfo(TransferConfigDTO transferConfigDTO);

    //设置文件根路径
    ResultEntity<Boolean> setFileRootPath(FileRootPathDTO fileRootPathDTO , String platCode, String tokenId);

    //获取文件根路径
    ResultEntity<FileRootPathVO> getFileRootPath(String platCode);

    //获取开发环境相关信息
    ResultEntity<DevelopConfigVO> getDevelopConfig(String platCode);

}
