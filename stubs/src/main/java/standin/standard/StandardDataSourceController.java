package standin.standard;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.framework.entity.entity.ResultEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the data sources of the metadata-standard service (mispt-dc-standard, /dataSource/**), as
 * DataStandardClient calls them. A data source keeps its password encrypted (EncryptManagerFactory, key group
 * DataCenter): the "DoNotDecrypt" lookups and the list answer it so, getPlaintextDataSourceById decrypts it.
 * Types are "mysql" and "postgresql", the codes the callers and DataStructProvider use.
 */
@RestController
@RequestMapping("/mispt-dc-standard/dataSource")
public class StandardDataSourceController {

    private final StandardStore store;

    public StandardDataSourceController(StandardStore store) {
        this.store = store;
    }

    @GetMapping("/getDataSourceInfoDoNotDecryptById/{dataSourceId}/{platCode}/{tokenId}")
    public ResultEntity<DataSourceVO> getDataSourceInfoDoNotDecryptById(@PathVariable Long dataSourceId, @PathVariable String platCode, @PathVariable String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(StandardStore.toVO(find(dataSourceId), DataSourceVO.class)));
    }

    @GetMapping("/getDataSourceInfoDoNotDecryptByIdNotTokenId/{dataSourceId}/{platCode}")
    public ResultEntity<DataSourceVO> getDataSourceInfoDoNotDecryptByIdNotTokenId(@PathVariable Long dataSourceId, @PathVariable String platCode) {
        return store.locked(() -> ResultEntity.successMessage(StandardStore.toVO(find(dataSourceId), DataSourceVO.class)));
    }

    @GetMapping("/getPlaintextDataSourceById/{dataSourceId}/{platCode}/{tokenId}")
    public ResultEntity<DataSourceVO> getPlaintextDataSourceById(@PathVariable Long dataSourceId, @PathVariable String platCode, @PathVariable String tokenId) {
        return store.locked(() -> {
            JSONObject dataSource = find(dataSourceId);
            DataSourceVO vo = StandardStore.toVO(dataSource, DataSourceVO.class);
            if (vo != null) {
                vo.setPassword(StandardStore.plainPassword(dataSource));
            }
            return ResultEntity.successMessage(vo);
        });
    }

    @PostMapping("/getDataSourceListByIds/{platCode}/{tokenId}")
    public ResultEntity<List<DataSourceVO>> getDataSourceListByIds(@RequestBody List<Long> dataSourceIds, @PathVariable String platCode, @PathVariable String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(StandardStore.toVOs(store.dataSources.stream()
                .filter(dataSource -> dataSourceIds.stream().anyMatch(id -> StandardStore.sameId(id, dataSource.get("id"))))
                .collect(Collectors.toList()), DataSourceVO.class)));
    }

    /**
     * The databases of the server the data source points at (its user and password as given, i.e. plain text),
     * without the system databases.
     */
    @PostMapping("/getDataBaseNameList/{platCode}/{tokenId}")
    public ResultEntity<List<String>> getDataBaseNameList(@RequestBody DataSourceDTO instanceDetailDTO, @PathVariable String platCode, @PathVariable String tokenId) {
        String url;
        String sql;
        if ("postgresql".equalsIgnoreCase(instanceDetailDTO.getType())) {
            String dbName = instanceDetailDTO.getDbName() == null || instanceDetailDTO.getDbName().isEmpty() ? "postgres" : instanceDetailDTO.getDbName();
            url = "jdbc:postgresql://" + instanceDetailDTO.getIpName() + ":" + instanceDetailDTO.getPort() + "/" + dbName;
            sql = "select datname from pg_database where datistemplate = false order by datname";
        } else if ("mysql".equalsIgnoreCase(instanceDetailDTO.getType())) {
            url = "jdbc:mariadb://" + instanceDetailDTO.getIpName() + ":" + instanceDetailDTO.getPort() + "/";
            sql = "select schema_name from information_schema.schemata where schema_name not in "
                    + "('information_schema', 'mysql', 'performance_schema', 'sys') order by schema_name";
        } else {
            return ResultEntity.errorMessage(-1, "不支持的数据源类型：" + instanceDetailDTO.getType());
        }
        List<String> names = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(url, instanceDetailDTO.getUser(), instanceDetailDTO.getPassword());
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) {
                names.add(resultSet.getString(1));
            }
        } catch (SQLException e) {
            return ResultEntity.errorMessage(-1, "连接数据源失败：" + e.getMessage());
        }
        return ResultEntity.successMessage(names);
    }

    private JSONObject find(Long dataSourceId) {
        return store.dataSources.stream().filter(dataSource -> StandardStore.sameId(dataSource.get("id"), dataSourceId)).findFirst().orElse(null);
    }
}
