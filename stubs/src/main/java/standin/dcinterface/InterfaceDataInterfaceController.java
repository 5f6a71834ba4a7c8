package standin.dcinterface;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prirera.core.entity.vo.user.InterfaceUserVO;
import com.prirera.data.center.entity.vo.dcinterface.DataCollectionDirectoryVO;
import com.prirera.data.center.entity.vo.dcinterface.GetInterfaceInfoVO;
import com.prirera.data.center.entity.vo.dcinterface.InterfaceEntityRelationVO;
import com.prirera.data.center.entity.vo.resource.file.FileTableUsedInterfaceVO;
import com.prirera.data.center.entity.vo.resource.metadata.DirectoryUsedInterfaceVO;
import com.prirera.framework.entity.entity.ResultEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import standin.Seed;

/**
 * Stand-in for the data interface service mispt-dc-interface (/dataInterface/**), as DataInterfaceClient calls it:
 * the collection interfaces with the entities (and their fields, file tables and file fields) they are configured
 * with, their directories, the interface users, counts, and the removal of entities, fields and file tables from the
 * interface configurations.
 * <p>
 * The data is the section "dcinterface" of standin/seed.json itself (Seed.section("dcinterface")), read and changed
 * in place under its lock; a test may add records to it the same way:
 * <ul>
 * <li>interfaces {interfaceId, interfaceName, interfaceCode, platCode, directoryName (the data collection directory
 * of the interface), entities [{entityId, fieldIds [...], fileTableId, fileFieldIds [...]}]};</li>
 * <li>interfaceUsers {interfaceUserId, userName, userCnName}.</li>
 * </ul>
 */
@RestController
@RequestMapping("/mispt-dc-interface/dataInterface")
public class InterfaceDataInterfaceController {

    private final JSONObject section = Seed.section("dcinterface");

    private <T> T locked(Supplier<T> work) {
        synchronized (section) {
            return work.get();
        }
    }

    private List<JSONObject> list(String name) {
        JSONArray array = section.getJSONArray(name);
        if (array == null) {
            array = new JSONArray();
            section.put(name, array);
        }
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static boolean same(Object a, Object b) {
        return a != null && b != null && a.toString().equals(b.toString());
    }

    private JSONObject find(String listName, String idName, Long id) {
        return list(listName).stream().filter(record -> same(record.get(idName), id)).findFirst().orElse(null);
    }

    /** The configured entities of an interface {entityId, fieldIds, fileTableId, fileFieldIds}. */
    private static List<JSONObject> entities(JSONObject dataInterface) {
        JSONArray entities = dataInterface.getJSONArray("entities");
        if (entities == null) {
            entities = new JSONArray();
            dataInterface.put("entities", entities);
        }
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < entities.size(); i++) {
            list.add(entities.getJSONObject(i));
        }
        return list;
    }

    private static boolean contains(JSONArray ids, Long id) {
        return ids != null && ids.stream().anyMatch(item -> same(item, id));
    }

    /** The interfaces whose configuration has the entity (with the configured entity), in their order. */
    private List<JSONObject[]> configurations(Long entityId) {
        List<JSONObject[]> configurations = new ArrayList<>();
        for (JSONObject dataInterface : list("interfaces")) {
            for (JSONObject entity : entities(dataInterface)) {
                if (same(entity.get("entityId"), entityId)) {
                    configurations.add(new JSONObject[]{dataInterface, entity});
                }
            }
        }
        return configurations;
    }

    private List<JSONObject> interfacesOf(String platCode) {
        return list("interfaces").stream()
                .filter(dataInterface -> dataInterface.get("platCode") == null || same(dataInterface.get("platCode"), platCode))
                .collect(Collectors.toList());
    }

    @GetMapping("/getInterfaceEntityRelation/{entityId}/{platCode}/{tokenId}")
    public ResultEntity<List<InterfaceEntityRelationVO>> getInterfaceEntityRelation(@PathVariable("entityId") Long entityId, @PathVariable("platCode") String platCode,
                                                                                    @PathVariable("tokenId") String accessToken) {
        return locked(() -> ResultEntity.successMessage(configurations(entityId).stream().map(configuration -> {
            InterfaceEntityRelationVO relation = new InterfaceEntityRelationVO();
            relation.setEntityId(entityId);
            relation.setInterfaceId(configuration[0].getLong("interfaceId"));
            relation.setInterfaceName(configuration[0].getString("interfaceName"));
            return relation;
        }).collect(Collectors.toList())));
    }

    @GetMapping("/getDataCollectionDirectory/{interfaceId}/{platCode}/{tokenId}")
    public ResultEntity<DataCollectionDirectoryVO> getDataCollectionDirectory(@PathVariable("interfaceId") Long interfaceId, @PathVariable("platCode") String platCode,
                                                                              @PathVariable("tokenId") String accessToken) {
        return locked(() -> {
            JSONObject dataInterface = find("interfaces", "interfaceId", interfaceId);
            if (dataInterface == null) {
                return ResultEntity.successMessage(null);
            }
            DataCollectionDirectoryVO directory = new DataCollectionDirectoryVO();
            directory.setDirectoryName(dataInterface.getString("directoryName"));
            return ResultEntity.successMessage(directory);
        });
    }

    /** Removes the entity from the configuration of every interface. */
    @GetMapping("/removeInterfaceRelationAndConfigByEntityId/{entityId}/{platCode}/{tokenId}")
    public ResultEntity<Boolean> removeInterfaceRelationAndConfigByEntityId(@PathVariable("entityId") Long entityId, @PathVariable("platCode") String platCode,
                                                                            @PathVariable("tokenId") String accessToken) {
        return locked(() -> {
            for (JSONObject dataInterface : list("interfaces")) {
                entities(dataInterface);
                dataInterface.getJSONArray("entities").removeIf(entity -> same(((Map<?, ?>) entity).get("entityId"), entityId));
            }
            return ResultEntity.successMessage(true);
        });
    }

    /** Removes the fields from the entity's configuration in every interface. */
    @PostMapping("/removeFieldsInInterfaceConfig/{entityId}/{platCode}/{tokenId}")
    public ResultEntity<Boolean> removeFieldsInInterfaceConfig(@PathVariable("entityId") Long entityId, @PathVariable("platCode") String platCode,
                                                               @PathVariable("tokenId") String accessToken, @RequestBody List<Long> fieldIds) {
        return locked(() -> {
            for (JSONObject[] configuration : configurations(entityId)) {
                JSONArray ids = configuration[1].getJSONArray("fieldIds");
                if (ids != null) {
                    ids.removeIf(id -> fieldIds.stream().anyMatch(fieldId -> same(id, fieldId)));
                }
            }
            return ResultEntity.successMessage(true);
        });
    }

    /** Removes the file fields from the configuration of the entity's file table in every interface. */
    @PostMapping("/removeFileFieldsInInterfaceConfig/{entityId}/{fileTableId}/{platCode}/{tokenId}")
    public ResultEntity<Boolean> removeFileFieldsInInterfaceConfig(@PathVariable("entityId") Long entityId, @PathVariable("fileTableId") Long fileTableId,
                                                                   @PathVariable("platCode") String platCode, @PathVariable("tokenId") String accessToken,
                                                                   @RequestBody List<Long> fieldIds) {
        return locked(() -> {
            for (JSONObject[] configuration : configurations(entityId)) {
                JSONArray ids = configuration[1].getJSONArray("fileFieldIds");
                if (ids != null && same(configuration[1].get("fileTableId"), fileTableId)) {
                    ids.removeIf(id -> fieldIds.stream().anyMatch(fieldId -> same(id, fieldId)));
                }
            }
            return ResultEntity.successMessage(true);
        });
    }

    /** Field id -> the interfaces whose configuration of the entity has it, for the fields that have any. */
    @PostMapping("/getUsedInterfaceByInfoItemIds/{entityId}/{platCode}/{tokenId}")
    public ResultEntity<Map<Long, List<DirectoryUsedInterfaceVO>>> getUsedInterfaceByInfoItemIds(@PathVariable("entityId") Long entityId,
                                                                                                 @PathVariable("platCode") String platCode,
                                                                                                 @PathVariable("tokenId") String accessToken,
                                                                                                 @RequestBody List<Long> ids) {
        return locked(() -> {
            Map<Long, List<DirectoryUsedInterfaceVO>> used = new LinkedHashMap<>();
            for (Long id : ids) {
                List<DirectoryUsedInterfaceVO> interfaces = new ArrayList<>();
                for (JSONObject[] configuration : configurations(entityId)) {
                    if (contains(configuration[1].getJSONArray("fieldIds"), id)) {
                        DirectoryUsedInterfaceVO usedInterface = new DirectoryUsedInterfaceVO();
                        usedInterface.setEntityId(entityId);
                        usedInterface.setInterfaceId(configuration[0].getLong("interfaceId"));
                        usedInterface.setInterfaceName(configuration[0].getString("interfaceName"));
                        usedInterface.setInterfaceDirectoryName(configuration[0].getString("directoryName"));
                        interfaces.add(usedInterface);
                    }
                }
                if (!interfaces.isEmpty()) {
                    used.put(id, interfaces);
                }
            }
            return ResultEntity.successMessage(used);
        });
    }

    /**
     * The interfaces that use the entity's file table, one each; with returnUsedField 1 each carries the file fields
     * it uses (propertyVOList).
     */
    @GetMapping("/fileTableUsedInterface/{entityId}/{fileTableId}/{returnUsedField}/{platCode}/{tokenId}")
    public ResultEntity<List<FileTableUsedInterfaceVO>> fileTableUsedInterface(@PathVariable Long entityId, @PathVariable Long fileTableId,
                                                                               @PathVariable Integer returnUsedField, @PathVariable String platCode,
                                                                               @PathVariable String tokenId) {
        return locked(() -> {
            List<FileTableUsedInterfaceVO> used = new ArrayList<>();
            for (JSONObject[] configuration : configurations(entityId)) {
                if (!same(configuration[1].get("fileTableId"), fileTableId)) {
                    continue;
                }
                FileTableUsedInterfaceVO usedInterface = new FileTableUsedInterfaceVO();
                usedInterface.setInterfaceId(configuration[0].getLong("interfaceId"));
                usedInterface.setInterfaceName(configuration[0].getString("interfaceName"));
                if (Integer.valueOf(1).equals(returnUsedField)) {
                    List<FileTableUsedInterfaceVO.PropertyVO> properties = new ArrayList<>();
                    JSONArray fileFieldIds = configuration[1].getJSONArray("fileFieldIds");
                    for (int i = 0; fileFieldIds != null && i < fileFieldIds.size(); i++) {
                        FileTableUsedInterfaceVO.PropertyVO property = new FileTableUsedInterfaceVO.PropertyVO();
                        property.setId(fileFieldIds.getLong(i));
                        properties.add(property);
                    }
                    usedInterface.setPropertyVOList(properties);
                }
                used.add(usedInterface);
            }
            return ResultEntity.successMessage(used);
        });
    }

    /** Removes the file table (and its file fields) from the entity's configuration in every interface. */
    @GetMapping("/removeInterfaceConfigByFileTableId/{entityId}/{fileTableId}/{platCode}/{tokenId}")
    public ResultEntity<Boolean> removeInterfaceConfigByFileTableId(@PathVariable("entityId") Long entityId, @PathVariable("fileTableId") Long fileTableId,
                                                                    @PathVariable("platCode") String platCode, @PathVariable("tokenId") String accessToken) {
        return locked(() -> {
            for (JSONObject[] configuration : configurations(entityId)) {
                if (same(configuration[1].get("fileTableId"), fileTableId)) {
                    configuration[1].remove("fileTableId");
                    configuration[1].remove("fileFieldIds");
                }
            }
            return ResultEntity.successMessage(true);
        });
    }

    @GetMapping("/getInterfaceUserById/{interfaceUserId}/{platCode}/{tokenId}")
    public ResultEntity<InterfaceUserVO> getInterfaceUserById(@PathVariable(value = "platCode") String platCode, @PathVariable(value = "tokenId") String accessToken,
                                                              @PathVariable(value = "interfaceUserId") Long interfaceUserId) {
        return locked(() -> {
            JSONObject user = find("interfaceUsers", "interfaceUserId", interfaceUserId);
            if (user == null) {
                return ResultEntity.successMessage(null);
            }
            InterfaceUserVO vo = new InterfaceUserVO();
            vo.setUserName(user.getString("userName"));
            return ResultEntity.successMessage(vo);
        });
    }

    @GetMapping("/getInterfaceInfoById/{interfaceId}/{platCode}/{tokenId}")
    public ResultEntity<GetInterfaceInfoVO> getInterfaceInfoById(@PathVariable(value = "interfaceId") Long interfaceId, @PathVariable(value = "platCode") String platCode,
                                                                 @PathVariable(value = "tokenId") String accessToken) {
        return locked(() -> {
            JSONObject dataInterface = find("interfaces", "interfaceId", interfaceId);
            if (dataInterface == null) {
                return ResultEntity.successMessage(null);
            }
            GetInterfaceInfoVO vo = new GetInterfaceInfoVO();
            vo.setInterfaceName(dataInterface.getString("interfaceName"));
            return ResultEntity.successMessage(vo);
        });
    }

    /** The interfaces of the platform. */
    @GetMapping("/getInterfaceCount/{platCode}/{tokenId}")
    public ResultEntity<Integer> getInterfaceCount(@PathVariable(value = "platCode") String platCode, @PathVariable(value = "tokenId") String accessToken) {
        return locked(() -> ResultEntity.successMessage(interfacesOf(platCode).size()));
    }

    /** The interfaces of the platform configured with any of the entities. */
    @PostMapping("/getInterfaceCountByEntityIds/{platCode}/{tokenId}")
    public ResultEntity<Integer> getInterfaceCountByEntityIds(@RequestBody List<Long> entityIds, @PathVariable(value = "platCode") String platCode,
                                                              @PathVariable(value = "tokenId") String accessToken) {
        return locked(() -> ResultEntity.successMessage((int) interfacesOf(platCode).stream()
                .filter(dataInterface -> entities(dataInterface).stream()
                        .anyMatch(entity -> entityIds.stream().anyMatch(entityId -> same(entity.get("entityId"), entityId))))
                .count()));
    }
}
