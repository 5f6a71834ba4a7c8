/*
 * Backs a monitoring dashboard. It reads and saves warning recipients, monitored servers, tracked
 * data tables and the supported business-system count, and it formats resource statistics and
 * interface call records for display. saveMonitoringHomeConfiguration runs four reconcile steps in
 * a fixed order; each step compares a submitted list with the stored rows and inserts, updates or
 * deletes to match, and a step that reports false raises an exception that becomes an error
 * result. Most reads and batch writes go through ServiceUtil.getMonitoringStatisticsDao, while
 * single-row saves, updates and deletes use BaseDaoImpl. Table, interface and user names are
 * resolved through tableTypeMap, which init fills from Spring beans after injection.
 */
package com.prirera.data.resource.service.monitor.impl;

import com.prirera.core.dao.database.impl.BaseDaoImpl;
import com.prirera.core.entity.dto.authorize.UserInfoDTO;
import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.core.entity.vo.user.UserVO;
import com.prirera.data.center.entity.dto.log.CommonLogDTO;
import com.prirera.data.center.entity.dto.resource.lzdpdevelop.GetTableTreeDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.lzdpdevelop.TableTreeVO;
import com.prirera.data.resource.client.CoreClient;
import com.prirera.data.resource.client.DataApplyClient;
import com.prirera.data.resource.client.DataInterfaceClient;
import com.prirera.data.resource.dao.monitor.IMonitoringPlatformDao;
import com.prirera.data.resource.entity.dto.monitor.DragDataTableDTO;
import com.prirera.data.resource.entity.dto.monitor.GetDataTableDTO;
import com.prirera.data.resource.entity.dto.monitor.MonitorQueryDTO;
import com.prirera.data.resource.entity.dto.monitor.SaveWarningAndServerMonitorDTO;
import com.prirera.data.resource.entity.dto.monitor.SaveWarningRecipientDTO;
import com.prirera.data.resource.entity.dto.monitor.TableTreeDTO;
import com.prirera.data.resource.entity.po.monitor.DataPushMonitorPO;
import com.prirera.data.resource.entity.po.monitor.InterfaceInvokeDetailPO;
import com.prirera.data.resource.entity.po.monitor.InterfaceInvokeRecordPO;
import com.prirera.data.resource.entity.po.monitor.InterfaceServiceMonitorPO;
import com.prirera.data.resource.entity.po.monitor.ResourceMonitorPO;
import com.prirera.data.resource.entity.po.monitor.ServerMonitorPO;
import com.prirera.data.resource.entity.po.monitor.TableStatisticsPO;
import com.prirera.data.resource.entity.po.monitor.WarningRecipientPO;
import com.prirera.data.resource.entity.vo.monitor.DataPushMonitorVo;
import com.prirera.data.resource.entity.vo.monitor.InterfaceInvokeDetailVO;
import com.prirera.data.resource.entity.vo.monitor.InterfaceInvokeRecordVO;
import com.prirera.data.resource.entity.vo.monitor.InterfaceServiceMonitorVO;
import com.prirera.data.resource.entity.vo.monitor.MonitorDataVO;
import com.prirera.data.resource.entity.vo.monitor.ResourceMonitorVO;
import com.prirera.data.resource.entity.vo.monitor.ServerMonitorVO;
import com.prirera.data.resource.entity.vo.monitor.TableStatisticsVO;
import com.prirera.data.resource.entity.vo.monitor.WarningRecipientVo;
import com.prirera.data.resource.service.lzdpdevelop.ILZDPApi;
import com.prirera.data.resource.service.lzdpdevelop.impl.LzdpConfig;
import com.prirera.data.resource.service.monitor.IMonitoringPlatformService;
import com.prirera.data.resource.service.monitor.IPlatCommonDataQueryService;
import com.prirera.data.resource.service.monitor.IQuartzJobService;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.log.CommonLogHelper;
import com.prirera.dcbase.util.HeaderInterceptor;
import com.prirera.dcbase.util.TokenUtil;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.fconst.FrameConst;
import com.prirera.framework.log.LogHelper;
import com.prirera.framework.utils.RabbitMQUtil;
import com.prirera.framework.utils.WorkerId;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * Spring manages this as a single bean, so tableTypeMap and the static fields below are shared by
 * every request it serves.
 */
@Service
public class MonitoringPlatformServiceImpl implements IMonitoringPlatformService {

    /**
     * Handles row-by-row save, update and delete for server monitors and warning recipients, as
     * well as the single insert in saveServerMonitor.
     */
    @Autowired
    BaseDaoImpl baseDaoImpl;

    @Autowired
    CoreClient coreClient;

    @Autowired
    DataInterfaceClient dataInterfaceClient;

    @Autowired
    DataApplyClient dataApplyClient;

    @Autowired
    IQuartzJobService quartzJobService;

    @Autowired
    ILZDPApi ilzdpApi;

    @Autowired
    LzdpConfig lzdpConfig;

    /**
     * Used directly only for dragDataTable writes, in updateCode and dragDataTable. Other DAO
     * access in this class obtains the DAO through ServiceUtil.getMonitoringStatisticsDao.
     */
    @Autowired
    IMonitoringPlatformDao iMonitoringPlatformDao;

    /**
     * Keyed by the platform integer that DCConst.PLAT_CODE_MAP gives for each query service's
     * default code, and built in initTypeMap. A get with a code that has no registered service
     * returns null, so the call made on the result throws; the callers below either catch that or
     * let it propagate.
     */
    Map<Integer, IPlatCommonDataQueryService> tableTypeMap;

    @Autowired
    ApplicationContext applicationContext;


    /**
     * Never reassigned in this class. Its string form is the argument that getInterfaceUserName
     * passes to dataApplyClient.getDataPushMonitorVo.
     */
    private static Integer COUNT = 0;

    /**
     * The step between KB, MB, GB and TB in getDiskSpaceStr, which divides by it once per unit.
     */
    private static Integer DISKUNIT = 1024;

    @Override
    public String getDefaultCode() {
        // Passed as the code to ServiceUtil.getMonitoringStatisticsDao by most lookups in this
        // class; a few calls pass null or the caller's platCode instead.
        return "Statistics";
    }

    /**
     * Unlike most reads here, this one fetches the DAO with the caller's platCode. Each recipient
     * costs one remote user lookup, so the time grows with the list size. mangerUserId mirrors
     * userId so that a VO returned by this method can be sent back to saveWarningRecipients, which
     * reads mangerUserId as the user id.
     */
    @Override
    public ResultEntity<List<WarningRecipientVo>> getWarningRecipientList(String platCode, String tokenId) {
        List<WarningRecipientVo> result=new ArrayList<>();
        List<WarningRecipientPO> warningRecipientPoList=ServiceUtil.getMonitoringStatisticsDao(platCode, IMonitoringPlatformDao.class).getWarningRecipientList();
        if (!ObjectUtils.isEmpty(warningRecipientPoList)){
            result=warningRecipientPoList.stream().map(warningRecipientPo -> {
                WarningRecipientVo warningRecipientVo = new WarningRecipientVo();
                BeanUtils.copyProperties(warningRecipientPo, warningRecipientVo);
              // getUserName returns "" when the remote lookup throws or finds no user, so a failed
              // lookup leaves a blank name instead of failing the whole list.
              String userName=getUserName(warningRecipientPo.getUserId(), tokenId, new QueryModelDTO());
                warningRecipientVo.setUserName(userName);
                warningRecipientVo.setMangerUserId(warningRecipientPo.getUserId());
                return warningRecipientVo;
            }).collect(Collectors.toList());
        }
        return ResultEntity.successMessage(result);
    }

    /**
     * An empty DTO is returned unchanged as a success. The steps run as recipients, servers,
     * tables, then business-system count. The first step that reports false throws, which skips
     * the remaining steps and produces the DATA_MONITOR_SAVE_CONFIG_FAILED error result; steps
     * that already finished are not reversed here.
     */
    @Override
    public ResultEntity saveMonitoringHomeConfiguration(SaveWarningAndServerMonitorDTO saveWarningRecipientDTOList, String token) {
        if (ObjectUtils.isEmpty(saveWarningRecipientDTOList)){
            return ResultEntity.successMessage(saveWarningRecipientDTOList);
        }
        try {
            saveWarningRecipients(saveWarningRecipientDTOList);
            saveServerMonitorList(saveWarningRecipientDTOList, token);
            saveDataTable(saveWarningRecipientDTOList, token);
            updateSupportBusinessSystem(saveWarningRecipientDTOList);
            return ResultEntity.successMessage(saveWarningRecipientDTOList);
        } catch (Exception e) {
            LogHelper.error("保持服务器配置失败，具体错误信息："+ ExceptionUtil.getStackTraceMsg(e));
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_MONITOR_SAVE_CONFIG_FAILED.getCode(), StatusCodeEnum.DATA_MONITOR_SAVE_CONFIG_FAILED.getMessage());
        }
    }

    /**
     * Overload resolution picks the list-taking public method, because the argument is the
     * recipient list, not the DTO. A false result becomes an exception so that the caller's single
     * catch handles every step.
     */
    private void saveWarningRecipients(SaveWarningAndServerMonitorDTO saveWarningRecipientDTOList) throws Exception {
        boolean result = saveWarningRecipients(saveWarningRecipientDTOList.getWarningRecipientList());
        if (!result) throw new Exception(StatusCodeEnum.DATA_MONITOR_CANCEL_SAVE_WARNING_RECIPIENT_FAILED.getMessage());
    }

    /**
     * The DTO was already checked in saveMonitoringHomeConfiguration; the check here covers direct
     * calls. The failure message reuses the warning-recipient constant.
     */
    private void saveServerMonitorList(SaveWarningAndServerMonitorDTO saveWarningRecipientDTOList, String token) throws Exception {
        if (ObjectUtils.isEmpty(saveWarningRecipientDTOList)) return;
        boolean result = saveServerMonitorList(saveWarningRecipientDTOList.getMonitorVOList(), token);
        if (!result) throw new Exception(StatusCodeEnum.DATA_MONITOR_CANCEL_SAVE_WARNING_RECIPIENT_FAILED.getMessage());
    }

    /**
     * The res value from the DTO is passed through to quartzJobService.updateInsertDataTable when
     * new tables are inserted.
     */
    private void saveDataTable(SaveWarningAndServerMonitorDTO saveWarningRecipientDTOList, String token) throws Exception {
        if (ObjectUtils.isEmpty(saveWarningRecipientDTOList)) return;

        boolean result = saveDataTable(saveWarningRecipientDTOList.getTableStatisticsList(), token, saveWarningRecipientDTOList.getRes());
        if (!result) throw new Exception(StatusCodeEnum.DATA_MONITOR_CANCEL_SAVE_DATA_TABLE_FAILED.getMessage());
    }

    /**
     * A null business-system count inside a non-empty DTO reaches updateSupportBusinessSystem,
     * which unboxes it.
     */
    private void updateSupportBusinessSystem(SaveWarningAndServerMonitorDTO saveWarningRecipientDTOList) throws Exception {
        if (ObjectUtils.isEmpty(saveWarningRecipientDTOList)) return;

        boolean result = updateSupportBusinessSystem(saveWarningRecipientDTOList.getSupportBusinessSystem());
        if (!result)
            throw new Exception(StatusCodeEnum.DATA_MONITOR_CANCEL_SAVE_WARNING_RECIPIENT_FAILED.getMessage());
    }

    /**
     * Reconciles submitted servers with stored ones by id. Example: stored ids {1, 2}, submitted
     * {id 1 with a changed host, a row with null id}. Row 1 is updated, the null-id row is
     * inserted with a new id, and row 2, which is never matched, is deleted. An empty submission
     * deletes every stored server.
     */
    public Boolean saveServerMonitorList(List<ServerMonitorVO> monitorVOList, String token) {
        try {
            Boolean deleteCount = true,updateCount = true,insertCount=true;
            // Stored rows are read before the empty-list case is checked, and this call passes
            // null as the code, unlike the delete-all call below.
            List<ServerMonitorPO> dbData=ServiceUtil.getMonitoringStatisticsDao(null, IMonitoringPlatformDao.class).getServerMonitor();
            if (CollectionUtils.isEmpty(monitorVOList)){
                ServiceUtil.getMonitoringStatisticsDao(getDefaultCode(), IMonitoringPlatformDao.class).deleteServerMonitorAll();
                return deleteCount;
            }
            if (CollectionUtils.isEmpty(dbData)){
                for (ServerMonitorVO serverMonitorVO : monitorVOList) {
                    ServerMonitorPO serverMonitorPO = new ServerMonitorPO();
                    BeanUtils.copyProperties(serverMonitorVO, serverMonitorPO);
                    serverMonitorPO.setId(WorkerId.getNextId(Long.class));
                    serverMonitorPO.setCreateTime(new Date());
                    serverMonitorPO.setUpdateTime(new Date());
                    // Quartz-style cron for every 3 seconds from second 0. It is set only on newly
                    // inserted rows; the update branch keeps whatever the submitted VO carries.
                    serverMonitorPO.setTimingCron("0/3 * * * * ? ");
                    serverMonitorPO.setIsDelete(0);
                    insertCount = baseDaoImpl.save(serverMonitorPO);
                }
            }else{
                Map<Long,ServerMonitorPO> serverMonitorMap=new HashMap<>();
                for (ServerMonitorPO dbDatum : dbData) {
                    serverMonitorMap.put(dbDatum.getId(),dbDatum);
                }
                for (ServerMonitorVO serverMonitorVO : monitorVOList) {
                    Long id = serverMonitorVO.getId();
                    // A null id, or an id not found among stored rows, goes to the insert branch
                    // and gets a fresh WorkerId, so an unknown client-supplied id is not kept.
                    if (id!=null&&serverMonitorMap.containsKey(id)){
                        ServerMonitorPO updateServerMonitor = new ServerMonitorPO();
                        BeanUtils.copyProperties(serverMonitorVO, updateServerMonitor);
                        ServerMonitorPO mapServerMonitorPO = serverMonitorMap.get(id);
                        // Writes only when the copied PO differs from the stored one according to
                        // ServerMonitorPO.equals, so an unchanged row costs no update.
                        if (!updateServerMonitor.equals(mapServerMonitorPO)){
                            // getDataTableDTOResultEntity sends servers to the client with blank
                            // passwords. Keeping the stored password here stops a round-trip save
                            // from wiping it.
                            if (StringUtils.isEmpty(serverMonitorVO.getPassword())){
                                updateServerMonitor.setPassword(mapServerMonitorPO.getPassword());
                            }
                            updateServerMonitor.setUpdateTime(new Date());
                            updateServerMonitor.setIsDelete(0);
                            updateCount= baseDaoImpl.update(updateServerMonitor);
                        }
                    }else {
                        ServerMonitorPO serverMonitorPO = new ServerMonitorPO();
                        BeanUtils.copyProperties(serverMonitorVO, serverMonitorPO);
                        serverMonitorPO.setId(WorkerId.getNextId(Long.class));
                        serverMonitorPO.setCreateTime(new Date());
                        serverMonitorPO.setUpdateTime(new Date());
                        serverMonitorPO.setTimingCron("0/3 * * * * ? ");
                        serverMonitorPO.setIsDelete(0);
                        baseDaoImpl.save(serverMonitorPO);
                    }
                    // Removing every handled id leaves only stored rows that were absent from the
                    // submission, and the loop below deletes those. For a null id, remove finds
                    // nothing and changes nothing.
                    serverMonitorMap.remove(id);
                }
                for (ServerMonitorPO value : serverMonitorMap.values()) {
                    deleteCount= baseDaoImpl.delete(value.getId(),ServerMonitorPO.class);
                }
            }
            // Each flag holds the result of the most recent write of its kind. A flag stays true
            // when no write of that kind happened.
            return insertCount && deleteCount && updateCount;
        } catch (BeansException e) {
            LogHelper.error("save serverMonitor failure, Specific information："+ ExceptionUtil.getStackTraceMsg(e));
            return false;
        }
    }



    /**
     * supportBusinessSystem must not be null because it is unboxed. An unchanged count returns
     * true without writing; with no monitor row nothing is written and false is returned.
     */
    public Boolean updateSupportBusinessSystem(Integer supportBusinessSystem) {
        ResourceMonitorPO resourceMonitor = ServiceUtil.getMonitoringStatisticsDao(getDefaultCode(), IMonitoringPlatformDao.class).getResourceMonitor();
        if (resourceMonitor != null && resourceMonitor.getBusinessSystemCount().intValue() == supportBusinessSystem.intValue())
            return true;
        Integer flag = 0;
        if (!ObjectUtils.isEmpty(resourceMonitor)) {
            resourceMonitor.setBusinessSystemCount(supportBusinessSystem);
            // flag is the DAO's affected-row count, and only a positive count counts as success.
            flag = ServiceUtil.getMonitoringStatisticsDao(getDefaultCode(), IMonitoringPlatformDao.class).updateSupportBusinessSystem(resourceMonitor);
        }
        return flag > 0;
    }

    /**
     * Submitted table ids carry a platform prefix, for example "Manage_src_t9". They are
     * normalised in place and tagged with a platform code, then compared with the stored table ids
     * to find inserts and deletes. Finally, every submitted table is given an order that matches
     * its position in the list.
     */
    public Boolean saveDataTable(List<TableStatisticsVO> tableStatisticsList, String token, Integer res) {
        Integer insertCount = 0, deleteCount = 0;
        List<TableStatisticsPO> dbData = ServiceUtil.getMonitoringStatisticsDao(getDefaultCode(), IMonitoringPlatformDao.class).getTableStatisticsList();

        // Empty submission with stored rows: all stored rows are deleted, and success means the
        // DAO reports exactly dbData.size() deletions. When both lists are empty, the next check
        // returns true with no writes.
        if (CollectionUtils.isEmpty(tableStatisticsList) && !CollectionUtils.isEmpty(dbData)) {
            deleteCount = ServiceUtil.getMonitoringStatisticsDao(null, IMonitoringPlatformDao.class).batchDataTableByIds(dbData);
            return deleteCount.equals(dbData.size());
        }
        if (CollectionUtils.isEmpty(tableStatisticsList)) {
            return true;
        }
        // Mutates the caller's VOs. Example: "Apply_12_34" becomes code 2 and id "1234", and
        // "Manage_src_t9" becomes code 1 and id "t9". The diff and updateCode below then use these
        // normalised ids. A prefix that getTablePlateCode does not know yields null, and getCode
        // then fails unboxing it.
        tableStatisticsList.forEach(vo -> {
             Integer plateCode = getTablePlateCode(vo.getTableId());
            if("Apply".equals(getCode(plateCode))){
                vo.setTableId(splitStringApply(vo.getTableId()));
            }else {
                vo.setTableId(splitString(vo.getTableId()));
            }
            vo.setTablePlatCode(plateCode);
        });
        // Both id lists are scanned with contains, so the diff costs the product of the two list
        // sizes.
        List<String> dbIds = dbData.stream().map(TableStatisticsPO::getTableId).collect(Collectors.toList());
        List<String> paramDataIds = tableStatisticsList.stream().map(TableStatisticsVO::getTableId).collect(Collectors.toList());
        // 转换传入数据并过滤出未在数据库中存在的记录
        List<TableStatisticsPO> insertData = tableStatisticsList.stream()
                .filter(dto -> !dbIds.contains(dto.getTableId()))
                .map(dto -> {
                    // order is a fresh local for each element, so every new row starts with
                    // dbData.size(); the increment never reaches another row. updateCode later
                    // sends a position for each submitted table.
                    int order = dbData.size();
                    TableStatisticsPO tableStatisticsPO = new TableStatisticsPO();
                    BeanUtils.copyProperties(dto, tableStatisticsPO);
                    // The token is parsed for every new row, and the user and organisation it
                    // yields are stamped on that row.
                    UserInfoDTO userInfo = TokenUtil.getUserInfoByTokenId(token);
                    tableStatisticsPO.setDataCount(0);
                    tableStatisticsPO.setIsShow(1);
                    tableStatisticsPO.setTablePlatCode(dto.getTablePlatCode());
                    // For non-Apply platforms the id is split again. An id without an underscore
                    // splits to itself ("t9" stays "t9"), so the id from the first pass is
                    // normally unchanged. The comparison unboxes the Integer code and compares it
                    // as an int.
                    if(tableStatisticsPO.getTablePlatCode()!=Integer.parseInt(DCConst.PlatInt.APPLY)){
                        tableStatisticsPO.setTableId(splitString(tableStatisticsPO.getTableId()));
                    }
                    tableStatisticsPO.setOrder(order++);
                    tableStatisticsPO.setUserId(userInfo.getUserId());
                    tableStatisticsPO.setOrgId(userInfo.getOrganizationId());
                    tableStatisticsPO.setIsDelete(DCConst.FALSE);
                    tableStatisticsPO.setCreateTime(new Date());
                    tableStatisticsPO.setUpdateTime(new Date());
                    return tableStatisticsPO;
                })
                .collect(Collectors.toList());

        // 获取已经删除的记录id，并从数据库中删除
        List<TableStatisticsPO> deleteData = dbData.stream()
                .filter(po -> !paramDataIds.contains(po.getTableId()))
                .collect(Collectors.toList());

        // New rows are handed to quartzJobService together with res and the token, and only when
        // there is at least one new row.
        if (!insertData.isEmpty()) {
            insertCount = ServiceUtil.getMonitoringStatisticsDao(null, IMonitoringPlatformDao.class).batchSaveDataTable(insertData);
            quartzJobService.updateInsertDataTable(insertData, res, token);
        }
        // Deletes stored rows whose table id no longer appears in the normalised submission.
        if (!deleteData.isEmpty())
            deleteCount = ServiceUtil.getMonitoringStatisticsDao(null, IMonitoringPlatformDao.class).batchDataTableByIds(deleteData);



        // Runs even when nothing was inserted or deleted, so a resubmitted list also reorders the
        // tables to match the submission.
        updateCode(tableStatisticsList);

        // Success requires each DAO count to equal the size of its list. An empty insert or delete
        // list compares 0 with 0 and passes.
        return insertCount.equals(insertData.size()) && deleteCount.equals(deleteData.size());
    }

    /**
     * Gives positions 1..n in list order. All VO properties, including the normalised tableId, are
     * copied into the PO sent to the same DAO call that dragDataTable uses.
     */
    private void updateCode(List<TableStatisticsVO> tableStatisticsList) {
        int order=1;
        for (TableStatisticsVO tableStatisticsVO : tableStatisticsList) {
            TableStatisticsPO tableStatisticsPO = new TableStatisticsPO();
            BeanUtils.copyProperties(tableStatisticsVO, tableStatisticsPO);
            tableStatisticsPO.setUpdateTime(new Date());
            tableStatisticsPO.setOrder(order++);
            iMonitoringPlatformDao.dragDataTable(tableStatisticsPO);
        }
    }
    /**
     * The segment before the first underscore picks the code: "Collection_db_t1" gives 0,
     * "Manage_…" gives 1, "Apply_…" gives 2, and any other prefix gives null. An id with no
     * underscore is compared as a whole.
     */
    private Integer getTablePlateCode(String tableId){
        String[] s = tableId.split("_");
        String code=s[0];
        if ("Collection".equals(code)) {
            return 0;
        } else if ("Manage".equals(code)) {
            return 1;
        } else if ("Apply".equals(code)) {
            return 2;
        } else {
            return null;
        }
    }
    /**
     * Joins the second and third segments with no separator, so "Apply_12_34" gives "1234". The id
     * needs at least three segments, or the array index throws.
     */
    private String splitStringApply(String tableId) {
        String[] s = tableId.split("_");
        return s[1] + s[2];
    }
    /**
     * Empty or null input gives "". An "Apply" prefix delegates to splitStringApply. Any other id
     * keeps only its last segment, so "Manage_src_t9" gives "t9".
     */
    private String splitString(String tableId){
        if(StringUtils.isEmpty(tableId)){
            return "";
        }
        String[] s = tableId.split("_");
        String code=s[0];
        if(code.equals("Apply")){
            return splitStringApply(tableId);
        }else{
            return s[s.length-1];
        }
    }

    /**
     * Reconciles recipients by id, using inserts and deletes only. Submitted rows with a null or
     * unknown id are inserted, stored rows not in the submission are deleted, and matched rows are
     * left as stored. Example: stored {5, 6}, submitted {5, new} leaves 5 unchanged, inserts the
     * new recipient and deletes 6.
     */
    public Boolean saveWarningRecipients(List<SaveWarningRecipientDTO> warningRecipientList) {
        try {
            List<WarningRecipientPO> dbData = ServiceUtil.getMonitoringStatisticsDao(null, IMonitoringPlatformDao.class).getWarningRecipientList();
            Boolean deleteCount = true, insertCount = true;
            // Empty submission with stored rows: every stored recipient is deleted, and the flag
            // reflects the last delete.
            if (CollectionUtils.isEmpty(warningRecipientList)&&!CollectionUtils.isEmpty(dbData)){
               for (WarningRecipientPO dbDatum : dbData) {
                   deleteCount= baseDaoImpl.delete(dbDatum.getId(),WarningRecipientPO.class);
               }
                return deleteCount;
            }
            if (CollectionUtils.isEmpty(warningRecipientList)){
                return true;
            }
            // With nothing stored, every submitted row is inserted. userId comes from
            // mangerUserId, the field that getWarningRecipientList fills.
            if (CollectionUtils.isEmpty(dbData)){
                List<WarningRecipientPO> insertData = warningRecipientList.stream().map(saveWarningRecipientDTO -> {
                    WarningRecipientPO warningRecipientPO1 = new WarningRecipientPO();
                    BeanUtils.copyProperties(saveWarningRecipientDTO, warningRecipientPO1);
                    warningRecipientPO1.setId(WorkerId.getNextId(Long.class));
                    warningRecipientPO1.setUpdateTime(new Date());
                    warningRecipientPO1.setCreateTime(new Date());
                    warningRecipientPO1.setIsDelete(0);
                    warningRecipientPO1.setParticipationOrgId(saveWarningRecipientDTO.getParticipationOrgId());
                    warningRecipientPO1.setUserId(saveWarningRecipientDTO.getMangerUserId());
                    return warningRecipientPO1;
                }).collect(Collectors.toList());
                for (WarningRecipientPO insertDatum : insertData) {
                    insertCount = baseDaoImpl.save(insertDatum);
                }
            }else{
                Map<Long,WarningRecipientPO>warningRecipientMap=new HashMap<>();
                for (WarningRecipientPO dbDatum : dbData) {
                    warningRecipientMap.put(dbDatum.getId(),dbDatum);
                }
                for (SaveWarningRecipientDTO warningRecipient : warningRecipientList) {
                    Long id = warningRecipient.getId();
                    // A matched id takes no branch, so changes to an existing recipient's fields
                    // are not written by this method.
                    if (id==null||!warningRecipientMap.containsKey(id)){
                        WarningRecipientPO warningRecipientPO = new WarningRecipientPO();
                        BeanUtils.copyProperties(warningRecipient, warningRecipientPO);
                        warningRecipientPO.setId(WorkerId.getNextId(Long.class));
                        warningRecipientPO.setUserId(warningRecipient.getMangerUserId());
                        warningRecipientPO.setUpdateTime(new Date());
                        warningRecipientPO.setCreateTime(new Date());
                        warningRecipientPO.setIsDelete(0);
                        insertCount = baseDaoImpl.save(warningRecipientPO);
                    }
                    // Whatever stays in the map after this loop is a stored recipient that was not
                    // submitted, and the next loop deletes it.
                    warningRecipientMap.remove(id);
                }
                for (WarningRecipientPO value : warningRecipientMap.values()) {
                    deleteCount= baseDaoImpl.delete(value.getId(),WarningRecipientPO.class);
                }
            }
            return deleteCount && insertCount;
        } catch (BeansException e) {
            LogHelper.error("save WarningRecipient error, Specific information："+ ExceptionUtil.getStackTraceMsg(e));
            return false;
        }
    }


    /**
     * Copies stored statistics and turns each count into a display string with a Chinese count
     * suffix, with null shown as 0. Disk sizes, stored in KB, go through getDiskSpaceStr with the
     * requested unit. When no row is found, every field is set to zero, with "0KB" for disk space.
     */
    @Override
    public ResultEntity<ResourceMonitorVO> getResourceMonitor(String unit, Long dirId) {
        ResourceMonitorPO resourceMonitorPO = ServiceUtil.getMonitoringStatisticsDao(getDefaultCode(), IMonitoringPlatformDao.class).getResourceMonitor(dirId,null,null);
        ResourceMonitorVO resourceMonitorVO = new ResourceMonitorVO();
        if (!ObjectUtils.isEmpty(resourceMonitorPO)) {
            BeanUtils.copyProperties(resourceMonitorPO, resourceMonitorVO);
            resourceMonitorVO.setBusinessSystemCount((resourceMonitorPO.getBusinessSystemCount() == null ? 0 : resourceMonitorPO.getBusinessSystemCount()) + "个");
            resourceMonitorVO.setTotalDataCount((resourceMonitorPO.getTotalDataCount() == null ? 0 : resourceMonitorPO.getTotalDataCount()) + "条");
            resourceMonitorVO.setTodayCollectionCount((resourceMonitorPO.getTodayCollectionCount() == null ? 0 : resourceMonitorPO.getTodayCollectionCount()) + "条");
            // The nulls are replaced on the PO before concatenation, so the output reads "0条"
            // instead of "null条", and getDiskSpaceStr receives a Long it can unbox.
            if(resourceMonitorPO.getTodayCollectionFileCount()==null){
                resourceMonitorPO.setTodayCollectionFileCount(0L);
            }
            if(resourceMonitorPO.getPlatFileCount()==null){
                resourceMonitorPO.setPlatFileCount(0L);
            }
            if(resourceMonitorPO.getCodeTableCount()==null){
                resourceMonitorPO.setCodeTableCount(0);
            }
            if(resourceMonitorPO.getDataDiskSpace()==null){
                resourceMonitorPO.setDataDiskSpace(0L);
            }
            if(resourceMonitorPO.getManagePlatDataDiskSpace()==null){
                resourceMonitorPO.setManagePlatDataDiskSpace(0L);
            }
            resourceMonitorVO.setTodayCollectionFileCount(resourceMonitorPO.getTodayCollectionFileCount() + "条");
            resourceMonitorVO.setPlatFileCount(resourceMonitorPO.getPlatFileCount() + "条");
            resourceMonitorVO.setCodeTableCount(resourceMonitorPO.getCodeTableCount() + "个");
            resourceMonitorVO.setDataDiskSpace(getDiskSpaceStr(resourceMonitorPO.getDataDiskSpace(),unit));
            resourceMonitorVO.setManagePlatDataDiskSpace(getDiskSpaceStr(resourceMonitorPO.getManagePlatDataDiskSpace(),unit));
        }else{
            resourceMonitorVO.setBusinessSystemCount("0个");
            resourceMonitorVO.setTotalDataCount("0条");
            resourceMonitorVO.setTodayCollectionCount("0条");
            resourceMonitorVO.setTodayCollectionFileCount("0条");
            resourceMonitorVO.setPlatFileCount("0条");
            resourceMonitorVO.setCodeTableCount("0个");
            resourceMonitorVO.setDataDiskSpace("0KB");
            resourceMonitorVO.setManagePlatDataDiskSpace("0KB");
            resourceMonitorVO.setApplyInterfaceCount(0);
            resourceMonitorVO.setCollectionInterfaceCount(0);
            resourceMonitorVO.setClassifyCount(0);
            resourceMonitorVO.setDataShareCount(0);
            resourceMonitorVO.setSpecialDatabaseCount(0);
            resourceMonitorVO.setTotalFieldCount(0);
            resourceMonitorVO.setTotalTableCount(0);
            resourceMonitorVO.setMetadataCount(0);
        }
        return ResultEntity.successMessage(resourceMonitorVO);
    }


    @Override
    public ResultEntity<MonitorDataVO> getMonitorData() {
        MonitorDataVO monitorDataVO = new MonitorDataVO();
        monitorDataVO.setDataDiskSpace("0");
        monitorDataVO.setManagePlatDataDiskSpace("0");
        ResultEntity<ResourceMonitorVO> resourceMonitor = getResourceMonitor("GB",null);
        ResourceMonitorVO resultEntity = resourceMonitor.getObj();
        if (resultEntity!=null){
            BeanUtils.copyProperties(resultEntity,monitorDataVO);
        }
        return ResultEntity.successMessage(monitorDataVO);
    }


    /**
     * data is in KB. With no unit, the largest unit whose integer quotient stays below 1024 is
     * chosen. Example: 1536 gives 1536/1024 = 1, so MB, and 1.5 formats as "1.5MB". 500 stays
     * "500KB". A value of 1024 TB or more also falls back to KB. With unit "GB", 3145728 gives
     * "3GB"; any other unit returns the KB string.
     */
    private String getDiskSpaceStr(Long data,String unit) {
        String result = data + "KB";
        double mathRet;
        // "#.##" keeps at most two decimals and drops trailing zeros.
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        if (StringUtils.isEmpty(unit)){
            if (data/*KB*/ >= DISKUNIT && data / DISKUNIT/*MB*/ < DISKUNIT) {
                mathRet = (double) data / DISKUNIT;
                result = decimalFormat.format(mathRet) + "MB";
            } else if (data / DISKUNIT/*MB*/ >= DISKUNIT && data / DISKUNIT / DISKUNIT/*GB*/ < DISKUNIT) {
                mathRet = (double) data / DISKUNIT / DISKUNIT;
                result = decimalFormat.format(mathRet) + "GB";
            } else if (data / DISKUNIT / DISKUNIT/*GB*/ >= DISKUNIT && data / DISKUNIT / DISKUNIT / DISKUNIT/*TB*/ < DISKUNIT) {
                mathRet = (double) data / DISKUNIT / DISKUNIT / DISKUNIT;
                result = decimalFormat.format(mathRet) + "TB";
            }
        }else {
            if (unit.equals("GB")){
                mathRet = (double) data / DISKUNIT / DISKUNIT;
                result = decimalFormat.format(mathRet) + "GB";
            }
        }

        return result;
    }

    @Override
    public ResultEntity<List<InterfaceServiceMonitorVO>> getInterfaceServiceMonitorList() {
        // Each row is a plain property copy; no names are looked up.
        List<InterfaceServiceMonitorPO> serviceMonitorPOList =  ServiceUtil.getMonitoringStatisticsDao(getDefaultCode(), IMonitoringPlatformDao.class).getInterfaceServiceMonitorList();
        List<InterfaceServiceMonitorVO> interfaceServiceMonitorVOS=new ArrayList<>(serviceMonitorPOList.size());
        if (!ObjectUtils.isEmpty(serviceMonitorPOList)) {
            InterfaceServiceMonitorVO interfaceServiceMonitorVO;
            for (InterfaceServiceMonitorPO interfaceServiceMonitorPO : serviceMonitorPOList) {
                interfaceServiceMonitorVO=new InterfaceServiceMonitorVO();
                BeanUtils.copyProperties(interfaceServiceMonitorPO,interfaceServiceMonitorVO);
                interfaceServiceMonitorVOS.add(interfaceServiceMonitorVO);
            }

        }
        return ResultEntity.successMessage(interfaceServiceMonitorVOS);
    }

    @Override
    public ResultEntity<Map<String, Object>> getTableStatisticsList() {
        Map<String,Object> resultMap=new HashMap<>();
        List<String> notExistEntityIds=new ArrayList<>();
        List<TableStatisticsVO> tableStatisticsVOList=new ArrayList<>();
        List<TableStatisticsPO> tableStatisticsPOList =  ServiceUtil.getMonitoringStatisticsDao(getDefaultCode(), IMonitoringPlatformDao.class).getTableStatisticsList();
        if (!CollectionUtils.isEmpty(tableStatisticsPOList)) {
           tableStatisticsVOList =tableStatisticsPOList.stream().map(tableStatisticsPO -> {
                TableStatisticsVO tableStatisticsVO = new TableStatisticsVO();
                BeanUtils.copyProperties(tableStatisticsPO, tableStatisticsVO);
                String tableId = tableStatisticsVO.getTableId();
                Integer tablePlatCode = tableStatisticsVO.getTablePlatCode();
                IPlatCommonDataQueryService platCommonDataQueryService = tableTypeMap.get(tablePlatCode);
                String tableName=null;
                try {
                    tableName = platCommonDataQueryService.getTableNameById(tableId);
                    tableId = platCommonDataQueryService.setTableId(tablePlatCode, tableId);
                    tableStatisticsVO.setTableName(tableName);
                    tableStatisticsVO.setTableId(tableId);
                } catch (Exception e) {
                    LogHelper.error("根据表ID获取表名称失败，具体信息为："+ ExceptionUtil.getStackTraceMsg(e));
                    notExistEntityIds.add(tableId);
                }
                return tableStatisticsVO;
            }).collect(Collectors.toList());
        }
        resultMap.put("tableStatisticsVOList",tableStatisticsVOList);
        resultMap.put("notExistEntityIds",notExistEntityIds);
        return ResultEntity.successMessage(resultMap);
    }

    /**
     * Maps 0 to "Collection", 1 to "Manage" and any other value to "Apply", which reverses
     * getTablePlateCode for 0 to 2. A null argument throws when unboxed.
     */
    public String getCode(Integer code){
        if(code.intValue() == 0){
            return "Collection";
        }
        if(code.intValue() == 1){
            return "Manage";
        }
        return "Apply";
    }

    @Override
    public ResultEntity<List<DataPushMonitorVo>> getDataPushMonitorList(String platCode, String tokenId) {
        // The quartz service refresh runs before the read, so the rows read reflect it.
        quartzJobService.updateDataPushMonitor();
        List<DataPushMonitorPO> dataPushMonitorPOList =  ServiceUtil.getMonitoringStatisticsDao(getDefaultCode(), IMonitoringPlatformDao.class).getDataPushMonitorList();
        if (dataPushMonitorPOList.isEmpty()) {
            return ResultEntity.successMessage(Collections.emptyList());
        }

        List<DataPushMonitorVo> dataPushMonitorVoList = new ArrayList<>(dataPushMonitorPOList.size());
        for (DataPushMonitorPO dataPushMonitorPO : dataPushMonitorPOList) {
            DataPushMonitorVo dataPushMonitorVo = new DataPushMonitorVo();
            BeanUtils.copyProperties(dataPushMonitorPO, dataPushMonitorVo);
            // 接口访问用户名称
            String interfaceUserName = getInterfaceUserName(dataPushMonitorPO.getInterfaceUserId());
            dataPushMonitorVo.setInterfaceUserName(interfaceUserName);
            dataPushMonitorVoList.add(dataPushMonitorVo);
        }
        return ResultEntity.successMessage(dataPushMonitorVoList);
    }

    @Override
    public ResultEntity<List<InterfaceInvokeRecordVO>> getInterfaceInvokeRecordList(String platCode, String token, MonitorQueryDTO queryModelDTO) {
        List<InterfaceInvokeRecordPO> interfaceInvokeRecordPOList =null;
        List<InterfaceInvokeRecordVO> interfaceInvokeRecordVOList=null;
        try {
            interfaceInvokeRecordPOList =  ServiceUtil.getMonitoringStatisticsDao(getDefaultCode(), IMonitoringPlatformDao.class).getInterfaceInvokeRecordList(queryModelDTO);
            if (!CollectionUtils.isEmpty(interfaceInvokeRecordPOList)) {
                interfaceInvokeRecordVOList=   interfaceInvokeRecordPOList.stream().map(interfaceInvokeRecordPO -> {
                    InterfaceInvokeRecordVO interfaceInvokeRecordVO=new InterfaceInvokeRecordVO();
                    BeanUtils.copyProperties(interfaceInvokeRecordPO,interfaceInvokeRecordVO);
                    Integer interfacePlatCode=interfaceInvokeRecordVO.getInterfacePlatCode();
                    IPlatCommonDataQueryService platCommonDataQueryService = tableTypeMap.get(interfacePlatCode);
                    Long interfaceId=interfaceInvokeRecordVO.getInterfaceId();
                    // 获取接口服务名称
                    String serviceInterfaceName = platCommonDataQueryService.getInterfaceName(interfacePlatCode,interfaceId);
                    interfaceInvokeRecordVO.setInterfaceName(serviceInterfaceName);
                    return interfaceInvokeRecordVO;
                }).collect(Collectors.toList());
            }
        } catch (Exception e) {
            interfaceInvokeRecordVOList=Collections.emptyList();
            LogHelper.error("获取接口调用记录失败，具体信息为："+ ExceptionUtil.getStackTraceMsg(e));
        }
        return ResultEntity.successMessage(interfaceInvokeRecordVOList);
    }

    @Override
    public ResultEntity<Map<String, Object>> getInterfaceInvokeDetail(MonitorQueryDTO queryModelDTO, String platCode, String tokenId, Long interfaceId) {
        Map<String, Object> resultMap = new HashMap<>(3);
        List<InterfaceInvokeDetailVO> interfaceInvokeDetailVOList =null;
        Integer interfaceInvokeDetailCount=0;
        Integer totalCount=0;
        try {
            List<InterfaceInvokeDetailPO> interfaceInvokeRecordPOList = ServiceUtil.getMonitoringStatisticsDao(getDefaultCode(), IMonitoringPlatformDao.class)
                    .getInterfaceInvokeDetailList(queryModelDTO,interfaceId);
            if (!CollectionUtils.isEmpty(interfaceInvokeRecordPOList)) {
                interfaceInvokeDetailVOList = interfaceInvokeRecordPOList.stream().map(dbInterfaceInvokeDetail -> {
                    InterfaceInvokeDetailVO interfaceInvokeDetail = new InterfaceInvokeDetailVO();
                    BeanUtils.copyProperties(dbInterfaceInvokeDetail, interfaceInvokeDetail);
                    // 获取调用用户名称
                    IPlatCommonDataQueryService platCommonDataQueryService = tableTypeMap.get(DCConst.PLAT_CODE_MAP.get("Collection"));
                    String invokeUserName = platCommonDataQueryService.getInvokeUserName(dbInterfaceInvokeDetail.getInvokeUserId());
                    interfaceInvokeDetail.setInvokeUserName(invokeUserName);
                    return interfaceInvokeDetail;
                }).collect(Collectors.toList());
                // size counts only the rows returned for this query, while totalCount comes from
                // the count query below.
                interfaceInvokeDetailCount = interfaceInvokeRecordPOList.size();
            }
            // 获取总条数
            totalCount = ServiceUtil.getMonitoringStatisticsDao(getDefaultCode(), IMonitoringPlatformDao.class).selectInterfaceInvokeDetailCount(queryModelDTO,interfaceId);
        } catch (Exception e) {
            CommonLogHelper.consoleError(ExceptionUtil.getStackTraceMsg(e),"查询接口详情失败", DCConst.ServerClientType.RESOURCE);
        }
        resultMap.put("size", interfaceInvokeDetailCount);
        resultMap.put("totalCount", totalCount);
        resultMap.put("interfaceInvokeDetailVOList",interfaceInvokeDetailVOList);
        return ResultEntity.successMessage(resultMap);
    }

    @Override
    public ResultEntity<List<ServerMonitorVO>> getServerMonitor(String tokenId) {
        List<ServerMonitorPO> serverMonitorPoList = ServiceUtil.getMonitoringStatisticsDao(getDefaultCode(), IMonitoringPlatformDao.class).getServerMonitor();
        List<ServerMonitorVO> serverMonitorVOList=new ArrayList<>();
        if (!CollectionUtils.isEmpty(serverMonitorPoList)){
            ServerMonitorVO serverMonitorVO;
            for (ServerMonitorPO serverMonitorPO : serverMonitorPoList) {
                serverMonitorVO=new ServerMonitorVO();
                BeanUtils.copyProperties(serverMonitorPO,serverMonitorVO);
                serverMonitorVOList.add(serverMonitorVO);
            }
        }
       return ResultEntity.successMessage(serverMonitorVOList);
    }
    @Override
    public ResultEntity<ServerMonitorVO> saveServerMonitor(ServerMonitorVO serverMonitorVO) {
        if (ObjectUtils.isEmpty(serverMonitorVO)){
            return ResultEntity.successMessage(serverMonitorVO);
        }
        ServerMonitorPO serverMonitorPO=new ServerMonitorPO();
        BeanUtils.copyProperties(serverMonitorVO,serverMonitorPO);
        serverMonitorPO.setId(WorkerId.getNextId(Long.class));
        baseDaoImpl.save(serverMonitorPO);
        return ResultEntity.successMessage(serverMonitorVO);
    }

    @Override
    public ResultEntity<ServerMonitorVO> saveAndUpdateServerMonitor(ServerMonitorVO serverMonitorVO) {
        return ResultEntity.successMessage(serverMonitorVO);
    }

    @Override
    public ResultEntity<List<TableTreeVO>> getDataTableTree(TableTreeDTO tableTreeDTO, String tokenId) {
        GetTableTreeDTO getTableTreeDTO = new GetTableTreeDTO();
        BeanUtils.copyProperties(tableTreeDTO,getTableTreeDTO);
        UserInfoDTO userInfoDTO = TokenUtil.getUserInfoByTokenId(tokenId);
        getTableTreeDTO.setUser_id(Long.toString(userInfoDTO.getUserId()));
        getTableTreeDTO.setOrganization_id(Long.toString(userInfoDTO.getOrganizationId()));
        List<TableTreeVO> tableTree =  ilzdpApi.getMonitorDataTableTree(getTableTreeDTO);
        String tableName=tableTreeDTO.getTable_name();
        if (!StringUtils.isEmpty(tableName)){
            searchTree(tableName,tableTree);
        }
        return ResultEntity.successMessage(tableTree);
    }

        @Override
    public ResultEntity<GetDataTableDTO> getDataTableDTOResultEntity(String code, String tokenId) {
            GetDataTableDTO getDataTableDTO=null;
       try {
           ResultEntity<Map<String, Object>> tableStatisticsList = getTableStatisticsList();
           Map<String, Object> tableStatisticsVOList = tableStatisticsList.getObj();
           ResultEntity<List<WarningRecipientVo>> warningRecipientList = getWarningRecipientList(code, tokenId);
           List<WarningRecipientVo> warningRecipientVoList = warningRecipientList.getObj();
           ResourceMonitorPO resourceMonitorPO = ServiceUtil.getMonitoringStatisticsDao(getDefaultCode(), IMonitoringPlatformDao.class).getResourceMonitor();
           ResultEntity<List<ServerMonitorVO>> serverMonitor = getServerMonitor(tokenId);
           List<ServerMonitorVO> serverMonitorVOList = serverMonitor.getObj();
           if (!CollectionUtils.isEmpty(serverMonitorVOList)){
               serverMonitorVOList = serverMonitorVOList.stream().map(serverMonitorVO -> {
                   // Pairs with saveServerMonitorList, which keeps the stored password when a
                   // submitted one is blank.
                   serverMonitorVO.setPassword("");
                   return serverMonitorVO;
               }).collect(Collectors.toList());
           }
           getDataTableDTO = new GetDataTableDTO();
           getDataTableDTO.setTableStatisticsVOList(tableStatisticsVOList);
           getDataTableDTO.setServiceSupportSystem(resourceMonitorPO.getBusinessSystemCount());
           getDataTableDTO.setWarningRecipientVoList(warningRecipientVoList);
           getDataTableDTO.setServerMonitorVOList(serverMonitorVOList);
       } catch (Exception e) {
           LogHelper.error("聚合查询结果失败， "+"具体错误信息为 "+ ExceptionUtil.getStackTraceMsg(e));
           return ResultEntity.successMessage(new GetDataTableDTO());
       }
       return ResultEntity.successMessage(getDataTableDTO);
    }


    @Override
    public ResultEntity<Boolean> deleteDataTableById(String id) {
        TableStatisticsPO tableStatisticsPO=new TableStatisticsPO();
        tableStatisticsPO.setTableId(id);
        tableStatisticsPO.setIsShow(0);
        tableStatisticsPO.setIsDelete(1);
        Boolean flag=false;
        try {
            Integer integer = ServiceUtil.getMonitoringStatisticsDao(getDefaultCode(), IMonitoringPlatformDao.class).deleteDataTableById(tableStatisticsPO);
            if (integer>0) flag=true;
        } catch (Exception e) {
            LogHelper.error("【监控平台-报警配置删除数据表"+id+" 失败】，具体信息为："+ ExceptionUtil.getStackTraceMsg(e));
        }
        return ResultEntity.successMessage(flag);
    }

    @Override
    public ResultEntity<Boolean> dragDataTable(DragDataTableDTO dragDataTableDTO) {
        List<String> ids = dragDataTableDTO.getIds();
        if (CollectionUtils.isEmpty(ids)){
            return ResultEntity.successMessage(true);
        }
        int order=1;
        for (String id : dragDataTableDTO.getIds()) {
            TableStatisticsPO dataTable=new TableStatisticsPO();
            dataTable.setTableId(id);
            dataTable.setOrder(order++);
            iMonitoringPlatformDao.dragDataTable(dataTable);
        }
        return ResultEntity.successMessage(true);
    }

    /**
     * Prunes in place. A node whose name contains the filter, ignoring case, is kept with its
     * whole subtree. Any other node is recursed into and removed if no children remain. Example
     * with filter "user": "sys" with children "t_user" and "log" keeps "sys" and "t_user" and
     * removes "log". The lists must support Iterator.remove.
     */
    private void searchTree(String tableName, List<TableTreeVO> tableTree) {
        if (!CollectionUtils.isEmpty(tableTree)) {
            Iterator<TableTreeVO> iter = tableTree.iterator();
            while (iter.hasNext()) {
                TableTreeVO category = iter.next();
                if (!containsIgnoreCase(category.getName(), tableName)) {
                    List<TableTreeVO> childrenCategoryList = category.getChildren();
                    if (!CollectionUtils.isEmpty(childrenCategoryList)){
                        searchTree(tableName,childrenCategoryList);
                    }
                    if (CollectionUtils.isEmpty(category.getChildren())){
                        iter.remove();
                    }
                }
            }
        }
    }
    /**
     * A null name matches only a null filter; searchTree never passes one, because
     * getDataTableTree only calls it with a non-empty name. Both strings are lower-cased before
     * the substring test.
     */
    private boolean containsIgnoreCase(final CharSequence str, final CharSequence testStr) {
        if (null == str) {
            return null == testStr;
        }
        return str.toString().toLowerCase().contains(testStr.toString().toLowerCase());
    }


    /**
     * 根据用户ID获取用户名称
     *
     * @param userId
     * @param token
     * @param queryModelDTO
     * @return
     */
    public String getUserName(Long userId,String token,QueryModelDTO queryModelDTO) {
        // Starts as "", so a remote failure or a missing user yields an empty name instead of an
        // exception.
        String userName = "";
        ResultEntity<UserVO> UserVOResultEntity=null;
        try {
            UserVOResultEntity = coreClient.getUserVOById(userId, token);
            UserVO userVO = UserVOResultEntity.getObj();
            if (!ObjectUtils.isEmpty(userVO)){
                userName = userVO.getUserName();
            }
            return userName;
        } catch (Exception e) {
            LogHelper.error("远程调用【coreClient.getUserList()失败】，具体错误信息，"+ ExceptionUtil.getStackTraceMsg(e));
        }
        return userName;
    }

    /**
     * 根据应用平台中推送用户id 获取用户名称
     * @param interfaceUserId
     * @return
     */
    private String getInterfaceUserName(Long interfaceUserId) {
        ResultEntity<List<DataPushMonitorVo>> dataPushMonitorVo1=null;
        try {
            // Fetches the whole push-user list on every call and scans it for the matching id,
            // returning the first match's Chinese name. An empty list, no match, or a null id that
            // throws when unboxed all end in "".
            dataPushMonitorVo1 = dataApplyClient.getDataPushMonitorVo(String.valueOf(COUNT));
            List<DataPushMonitorVo> pushMonitorVo1Obj = dataPushMonitorVo1.getObj();
            if (CollectionUtils.isEmpty(pushMonitorVo1Obj)){
                return emptyString();
            }
            for (DataPushMonitorVo dataPushMonitorVo : pushMonitorVo1Obj) {
                if (dataPushMonitorVo.getInterfaceUserId().longValue()==interfaceUserId.longValue()){
                    return dataPushMonitorVo.getInterfaceUserCnName();
                }
            }
        } catch (Exception e) {
            LogHelper.error("远程调用【应用平台推送用户失败】,具体错误信息："+e.getMessage());
        }
        return emptyString();
    }

    @PostConstruct
    public void init(){
        initTypeMap();
    }

    /**
     * Every IPlatCommonDataQueryService bean registers under the integer that PLAT_CODE_MAP gives
     * for its default code. Beans whose code is not in the map are skipped, and if two beans share
     * a code, the one iterated last replaces the other.
     */
    public void initTypeMap() {
        tableTypeMap = new HashMap<>();
        Map<String, IPlatCommonDataQueryService> beansOfType = applicationContext.getBeansOfType(IPlatCommonDataQueryService.class);
        for (IPlatCommonDataQueryService platService : beansOfType.values()) {
            String defaultCode = platService.getDefaultCode();
            Integer platInt = DCConst.PLAT_CODE_MAP.get(defaultCode);
            if (platInt!=null){
                tableTypeMap.put(platInt,platService);
            }
        }
    }
    /**
     * The fallback name getInterfaceUserName returns when no push user matches.
     */
    public String emptyString(){
        return "";
    }

    /**
     * 【系统日志】插入日志
     *
     * @param msg 日志信息
     */
    private void logSystemInfo(String msg, String tokenId, String platCode) {
        // Builds a system-level log record and publishes it to the "DC.Standard.log" destination
        // through RabbitMQUtil, with the module code taken from HeaderInterceptor.
        CommonLogDTO logDTO = new CommonLogDTO();
        logDTO.setPlatCode(platCode);
        logDTO.setTokenId(tokenId);
        logDTO.setLoggerInformation(msg);
        logDTO.setLogLevel(FrameConst.Log.LOG_LEVEL_SYSTEM);
        logDTO.setModule_code(HeaderInterceptor.getModuleCode());
        logDTO.setLogType(0);
        RabbitMQUtil.publish("DC.Standard.log", logDTO);
    }

    /**
     * 【系统错误】插入系统日志
     *
     * @param msg 错误日志信息
     */
    private void logSystemError(String msg, String tokenId, String platCode) {
        // Same as logSystemInfo but at error level, and no module code is set on the record.
        CommonLogDTO logDTO = new CommonLogDTO();
        logDTO.setPlatCode(platCode);
        logDTO.setTokenId(tokenId);
        logDTO.setLoggerInformation(msg);
        logDTO.setLogLevel(FrameConst.Log.LOG_LEVEL_ERROR);
        logDTO.setLogType(0);
        RabbitMQUtil.publish("DC.Standard.log", logDTO);
    }

}
