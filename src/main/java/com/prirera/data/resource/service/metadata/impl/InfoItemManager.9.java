package com.prirera.data.resource.service.metadata.impl;
import com.alibaba.fastjson.JSON;
import com.alibaba.nacos.common.utils.CollectionUtils;
import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.dto.resource.metadata.EntityItemInfoSearchDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataFieldVO;
import com.prirera.data.center.entity.vo.standard.codetable.MetadataCommonCodeVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataDataItemTypeVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataItemAndValueVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataTypeVO;
import com.prirera.data.center.entity.vo.standard.rule.RuleConfigVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.entity.dto.metadata.HandleInfoItemStatusDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.data.resource.service.metadata.IInfoItemSync;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.log.LogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Builds field views for an entity's info items by joining stored metadata, data standard lookups
 * and the physical table structure.
 */
public abstract class InfoItemManager extends ImportFieldManager implements IInfoItem, IManage {
    @Autowired
    DataStandardClient dataStandardClient;

  /**
   * 按实体ID查询信息项(面向数据资源)
   */
	@Override
	public ResultEntity<List<MetadataFieldVO>> getMetadataFieldEntity(EntityItemInfoSearchDTO entityItemInfoSearchDTO) {
		List<MetadataFieldVO> metadataFieldVOList = new ArrayList<MetadataFieldVO>();
		// For a Long, isEmpty is true only for null. A missing entity id returns success with an
		// empty list.
		if (!org.springframework.util.StringUtils.isEmpty(entityItemInfoSearchDTO.getEntityId())) {
			MetadataEntityPO metadataEntityPO = MetadataManager.selectEntityByEntityId(entityItemInfoSearchDTO.getEntityId(),
					entityItemInfoSearchDTO.getIsResources(), entityItemInfoSearchDTO.getPlatCode(), entityItemInfoSearchDTO.getTokenId());
			// An unknown entity id gives an error result, not an empty list.
			if (metadataEntityPO == null) {
				return ResultEntity.errorMessage(Integer.valueOf(StatusCodeEnum.DATA_RESOURCE_NO_FOUND_DATA_RESOURCE_ENTITY.getCode()),
						StatusCodeEnum.DATA_RESOURCE_NO_FOUND_DATA_RESOURCE_ENTITY.getMessage());
			}
			ResultEntity<MetadataItemAndValueVO> resultEntity = dataStandardClient.getMetadataValueEntityField(getDCQueryModelDTOForInfoItem(entityItemInfoSearchDTO),
					metadataEntityPO.getDirectoryId(), metadataEntityPO.getEntityId(), entityItemInfoSearchDTO.getIsResources(), entityItemInfoSearchDTO.getPlatCode(), entityItemInfoSearchDTO.getTokenId());
			List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList = getMetadataEntityInfoItemPOList(resultEntity);
			// 查询物理表结构
			DataStructProvider dataStructProvider = getDataStructProvider(entityItemInfoSearchDTO, metadataEntityPO);
			List<DBColumnDTO> dbColumns = getDBColumns(dataStructProvider, entityItemInfoSearchDTO,
					metadataEntityPO.getEntityTableName());
			// 一次性处理数据信息
			List<MetadataTypeVO> metadataTypeVOList = (List<MetadataTypeVO>) dataStandardClient
					.getMetadataTypeList(getDefaultCode(), entityItemInfoSearchDTO.getTokenId()).getObj();

			if (CollectionUtils.isNotEmpty(metadataEntityInfoItemPOList)) {
				// 查询每个信息项对应的数据项，使用信息项外键Id
				List<Long> dataItemIds = metadataEntityInfoItemPOList.stream()
						.map(MetadataEntityInfoItemPO::getDataItemId).collect(Collectors.toList());
				List<MetadataEntityDataItemVO> metadataEntityDataItemVOList = (List<MetadataEntityDataItemVO>) dataStandardClient
						.getMetadataEntityDataItemByIds(dataItemIds, getDefaultCode(), entityItemInfoSearchDTO.getTokenId()).getObj();
				// Duplicate data item ids keep the last VO, so toMap does not throw on repeats.
				// The same rule holds for the code table and rule maps below.
				Map<Long, MetadataEntityDataItemVO> allMetadataEntityDataItemVOList = metadataEntityDataItemVOList.stream()
						.collect(Collectors.toMap(MetadataEntityDataItemVO::getDataItemId, Function.identity(),
								(k1, k2) -> k2));
				// 提前加载数据项类型
				Map<String, MetadataDataItemTypeVO> allMetadataDataItemTypeMap = getAllMetadataDataItemTypeMap(entityItemInfoSearchDTO.getTokenId(),
						metadataEntityDataItemVOList);
				// 面向信息项数据范围批量查询接口
				List<Long> codeTableIds = metadataEntityInfoItemPOList.stream()
						.map(MetadataEntityInfoItemPO::getDataRange).collect(Collectors.toList()).stream().distinct()
						.collect(Collectors.toList());
				Map<Long, MetadataCommonCodeVO> allMetadataCommonCodeVOMap = new HashMap<>();
				// The code table lookup runs only when there are ids. Otherwise the map stays
				// empty, and getMetadataFieldVO still receives a non-null map.
				if (codeTableIds != null && !codeTableIds.isEmpty()) {
					allMetadataCommonCodeVOMap = ((List<MetadataCommonCodeVO>) dataStandardClient
							.getMetadataCommonCodeByIds(codeTableIds, getDefaultCode(), entityItemInfoSearchDTO.getTokenId())
							.getObj())
							.stream().collect(Collectors.toMap(MetadataCommonCodeVO::getCodeTableId,
									Function.identity(), (k1, k2) -> k2));
				}
				//数据标准一次性获取所有数据标准规则并生成Map
				Map<Long, RuleConfigVO> allRuleConfigIdNames = ((List<RuleConfigVO>) dataStandardClient.getAllRuleConfigNameAndScope(getDefaultCode(),
						entityItemInfoSearchDTO.getTokenId()).getObj())
						.stream()
						.collect(Collectors.toMap(RuleConfigVO::getId, Function.identity(), (k1, k2) -> k2));

				int count = 0;
				// 第二间页的数值将不以0开始
				try {
					// Row numbers continue across pages: with pageIndex 2 and pageSize 10, count
					// starts at 20 and the first row on the page is numbered 21. If either value
					// is null, numbering starts at 1.
					if (entityItemInfoSearchDTO != null && entityItemInfoSearchDTO.getQuery() != null) {
						Integer pageIndex = entityItemInfoSearchDTO.getQuery().getPageIndex();
						Integer pageSize = entityItemInfoSearchDTO.getQuery().getPageSize();
						if (pageIndex != null && pageSize != null) {
							count = pageIndex * pageSize;
						}
					}
				} catch (Exception e) {
					LogHelper.error("获取entityItemInfoSearchDTO分页参数失败, 具体错误信息：" + ExceptionUtil.getStackTraceMsg(e));
				}
				//记录信息项状态修改前后对象
                Map<Long, HandleInfoItemStatusDTO> handleInfoItemStatusMap = new HashMap<>();
				int countNum = 0;
				for (MetadataEntityInfoItemPO metadataEntityInfoItem : metadataEntityInfoItemPOList) {
					//判断系统字段处理
                    Boolean isSysField = ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class).isSystemField(metadataEntityInfoItem.getInfoItemName());
					// System fields are left out unless the request is a view request.
					if (!DCConst.TRUE.equals(entityItemInfoSearchDTO.getIsView()) && isSysField) {
						continue;
					}
					// 修改信息时记录信息项原状态和新状态，后续更新时用到
                    HandleInfoItemStatusDTO handleInfoItemStatusDTO = null;
                    try {
                        handleInfoItemStatusDTO = HandleInfoItemStatusDTO.class.newInstance();
                    } catch (Exception e) {
                    }
                    handleInfoItemStatusDTO.setInfoItemId(metadataEntityInfoItem.getInfoItemId());
                    int oldItemStatus = metadataEntityInfoItem.getInfoItemStatus();
                    handleInfoItemStatusDTO.setOldItemStatus(oldItemStatus);
					// Entries are keyed by info item id; if an id repeats, the later item's entry
					// replaces the earlier one.
					handleInfoItemStatusMap.put(handleInfoItemStatusDTO.getInfoItemId(), handleInfoItemStatusDTO);//保存信息项状态对象

                    MetadataFieldVO metadataFieldVO = new MetadataFieldVO();
					BeanUtils.copyProperties(metadataEntityInfoItem, metadataFieldVO);
					metadataFieldVO.setInEntityOrder(metadataEntityInfoItem.getInfoItemOrder());
					metadataFieldVO.setInfoItemDescription(metadataEntityInfoItem.getDescription());
					// The database type is null when no data structure provider exists.
					MetadataFieldVO vo = getMetadataFieldVO(metadataEntityInfoItem, metadataFieldVO, dbColumns,
							metadataTypeVOList, dataStructProvider!=null?dataStructProvider.getDbType():null, entityItemInfoSearchDTO.getPlatCode(), entityItemInfoSearchDTO.getTokenId(),
							metadataEntityPO.getEntityTableName(), allMetadataEntityDataItemVOList,
							allMetadataDataItemTypeMap, allMetadataCommonCodeVOMap,DCConst.TRUE.equals(entityItemInfoSearchDTO.getIsSyncFieldStatus()));
					//设置规则名称
					setDataRuleName(vo, allRuleConfigIdNames);

					// Status and required flag are set from the PO after getMetadataFieldVO and
					// setDataRuleName ran, so they override whatever those calls put on vo.
					vo.setInfoItemStatus(metadataEntityInfoItem.getInfoItemStatus());
					vo.setIsRequired(metadataEntityInfoItem.getIsRequired());
					//序列
					count++;
					// The number is raised only for rows that are kept, so skipped system fields
					// leave no gaps in the sequence.
					vo.setSequentialField(count);
					metadataFieldVOList.add(vo);
					//记录修改后状态
                    handleInfoItemStatusDTO.setNewItemStatus(vo.getInfoItemStatus());
				}

				// Status syncing against physical fields runs only when sync was requested and the
				// platform is not "Standard". It uses the old and new statuses recorded in the
				// loop.
				if (!"Standard".equals(entityItemInfoSearchDTO.getPlatCode()) && DCConst.TRUE.equals(entityItemInfoSearchDTO.getIsSyncFieldStatus())) {
					//同步信息项状态，与对应的物理字段状态进行对比
					handleInfoItemStatus(metadataEntityInfoItemPOList, handleInfoItemStatusMap,
							metadataFieldVOList, entityItemInfoSearchDTO.getTokenId(), metadataEntityPO,
							dataStructProvider, entityItemInfoSearchDTO.getIsResources());
				}
			}
		}

		// This is also success when there are no info items or no entity id; the list is then
		// empty.
		return ResultEntity.successMessage(metadataFieldVOList);
	}

    /**
     * 查询物理表字段结构
     */
	private List<DBColumnDTO> getDBColumns(DataStructProvider dataStructProvider,
			EntityItemInfoSearchDTO entityItemInfoSearchDTO, String entityTableName) {
		List<DBColumnDTO> dbColumns = null;
		if (dataStructProvider != null) {
			dbColumns = dataStructProvider.getEntityDbTableStruct(entityTableName, null);
			// The data source and whether columns were found are logged only when a status sync is
			// requested.
			if (DCConst.TRUE.equals(entityItemInfoSearchDTO.getIsSyncFieldStatus())) {//同步状态时，记录物理结构字段
				DataSourceDTO dataSourceDTO = dataStructProvider.currentDataSource;
				String infoMsg = "查询物理<" + entityTableName + ">字段信息,数据源信息:"
						+ JSON.toJSONString(dataSourceDTO);
				infoMsg = infoMsg+ "查询物理字段列为：" + ((dbColumns != null && !dbColumns.isEmpty()) ? "有值" : "无值");
				LogHelper.info(infoMsg);
			}
		}

		// The result is never null, so callers can iterate it without a check. With no provider or
		// no table structure, it is empty.
		if(dbColumns == null) {
        	dbColumns = new ArrayList();
        }

		return dbColumns;

	}

	/**
     * 按实体ID查询信息项(面向统一管理——信息项接口)
     */
	@Override
	public ResultEntity<List<MetadataFieldVO>> getInfoItemListForLZDP(EntityItemInfoSearchDTO entityItemInfoSearchDTO) {
		List<MetadataFieldVO> metadataFieldVOList = new ArrayList<>();//用于返回值
		// For non-view requests, system fields are filtered in the query and again in the loop at
		// 230.
		if(!DCConst.TRUE.equals(entityItemInfoSearchDTO.getIsView())){
			//设置查询条件——过滤系统字段
			QueryModelDTO sysFieldQuery = getFilterSysFieldParam(entityItemInfoSearchDTO.getQuery());
			entityItemInfoSearchDTO.setQuery(sysFieldQuery);
		}
		Long parentInfoItemId = entityItemInfoSearchDTO.getParentInfoItemId();//父信息项外键
		// The platform code must be non-null here, since equalsIgnoreCase is called on it.
		Boolean isVerifyparentInfoItem = entityItemInfoSearchDTO.getPlatCode().equalsIgnoreCase("Manage"); //是否需要检验父子信息项
		//父子信息项查询相关参数的设置
		entityItemInfoSearchDTO = handleEntityItemInfoSearchDTO(isVerifyparentInfoItem,entityItemInfoSearchDTO,parentInfoItemId);

		Long entityId = entityItemInfoSearchDTO.getEntityId();
		if (!org.springframework.util.StringUtils.isEmpty(entityId)) {
			MetadataEntityPO metadataEntityPO = MetadataManager.selectEntityByEntityId(entityId,
					entityItemInfoSearchDTO.getIsResources(), entityItemInfoSearchDTO.getPlatCode(), entityItemInfoSearchDTO.getTokenId());
			if (metadataEntityPO == null) {
				return ResultEntity.errorMessage(Integer.valueOf(StatusCodeEnum.DATA_RESOURCE_NO_FOUND_DATA_RESOURCE_ENTITY.getCode()),
						StatusCodeEnum.DATA_RESOURCE_NO_FOUND_DATA_RESOURCE_ENTITY.getMessage());
			}
			DCQueryModelDTO dcQueryModelDTO = new DCQueryModelDTO();
			BeanUtils.copyProperties(entityItemInfoSearchDTO.getQuery(), dcQueryModelDTO);

			List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList = MetadataManager.getEntityInfoItemsByEntityId(
					getDCQueryModelDTOForInfoItem(entityItemInfoSearchDTO),
					metadataEntityPO.getDirectoryId(), metadataEntityPO.getEntityId(), entityItemInfoSearchDTO.getIsResources(), entityItemInfoSearchDTO.getPlatCode(), entityItemInfoSearchDTO.getTokenId());
			//过滤创建状态为1的信息项
			metadataEntityInfoItemPOList = metadataEntityInfoItemPOList.stream().filter(item->item.getInfoItemStatus().intValue()==1).collect(Collectors.toList());

			if (CollectionUtils.isNotEmpty(metadataEntityInfoItemPOList)) {
				for (int j = 0; j < metadataEntityInfoItemPOList.size(); j++) {
					MetadataEntityInfoItemPO metadataEntityInfoItem = metadataEntityInfoItemPOList.get(j);
					//判断系统字段处理
					Boolean isSysField = ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class).isSystemField(metadataEntityInfoItem.getInfoItemName());
					if (!DCConst.TRUE.equals(entityItemInfoSearchDTO.getIsView()) && isSysField) {
						continue;
					}

					Long infoItemParentId = metadataEntityInfoItem.getInfoItemParentId();
					// An item is dropped only when the platform code is "Manage", a parent id was
					// requested, and the item's parent differs from it. In every other case it is
					// kept.
					if (!(isVerifyparentInfoItem && parentInfoItemId != null && !parentInfoItemId.equals(infoItemParentId))) { //如果父信息项不相同则不添加
						MetadataFieldVO metadataFieldVO = new MetadataFieldVO();
						BeanUtils.copyProperties(metadataEntityInfoItem, metadataFieldVO);
						metadataFieldVO.setInEntityOrder(metadataEntityInfoItem.getInfoItemOrder());
						metadataFieldVO.setInfoItemDescription(metadataEntityInfoItem.getDescription());
						metadataFieldVO.setInfoItemStatus(metadataEntityInfoItem.getInfoItemStatus());
						metadataFieldVOList.add(getFieldInfo(metadataEntityInfoItem, metadataFieldVO, entityItemInfoSearchDTO.getPlatCode(), entityItemInfoSearchDTO.getTokenId()));
					}
				}
			}

		}
		return ResultEntity.successMessage(metadataFieldVOList);
	}


}
