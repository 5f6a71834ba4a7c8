/*
 * Links a flat list of sync directories into a parent-child tree and filters that tree by keyword.
 * Also offers case-insensitive containment and escaping of text for SQL LIKE patterns.
 */
package com.prirera.data.resource.service.datasync.impl.handle;

import com.prirera.data.resource.entity.vo.datasync.DataSyncDirVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DirectoryTreeSearcherHandler {

    //构造树
    public static List<DataSyncDirVO> buildDirectoryTree(List<DataSyncDirVO> directories) {
        // 构建一个从ID到DirectoryDTO对象的映射，方便根据ID快速查找父节点
        Map<Long, DataSyncDirVO> directoryMap = new HashMap<>();
        for (DataSyncDirVO directory : directories) {
            directoryMap.put(directory.getId(), directory);
        }
        List<DataSyncDirVO> result = new ArrayList<>();
        // 遍历所有节点，构建树结构
        for (DataSyncDirVO directory : directories) {
            Long parentId = directory.getParentId();
            if (parentId == null) {
                // 对于parentId为null的节点，将它们添加到结果列表中
                result.add(directory);
            } else {
                // 对于非顶级节点，查找其父节点并将其添加到父节点的子节点列表中
                DataSyncDirVO parent = directoryMap.get(parentId);
                if (parent != null) {
                    parent.setIsLeaf(false);
                    parent.getChildrenDataSyncDir().add(directory);
                }
            }
        }
        return result;
    }

    /**
     * A null str matches only a null testStr; testStr must be non-null whenever str is.
     */
    public static boolean containsIgnoreCase(CharSequence str, CharSequence testStr) {
        if (null == str) {
            return null == testStr;
        }
        return str.toString().toLowerCase().contains(testStr.toString().toLowerCase());
    }

    //dfs，查询符合条件的树结构
    public static List<DataSyncDirVO> searchDirectoryTree(List<DataSyncDirVO> directories, String keyword) {
        List<DataSyncDirVO> result = new ArrayList<>();

        if (directories == null || directories.isEmpty()) {
            return result;
        }

        for (DataSyncDirVO directory : directories) {
            if (isDirectoryMatch(directory, keyword)) {
                result.add(directory);
                searchSubDirectories(directory.getChildrenDataSyncDir(), keyword, result);
            }
        }
        return result;
    }

    private static void searchSubDirectories(List<DataSyncDirVO> directories, String keyword, List<DataSyncDirVO> result) {
        if (directories == null || directories.isEmpty()) {
            return;
        }

        for (DataSyncDirVO directory : directories) {
            if (isDirectoryMatch(directory, keyword)) {
                result.add(directory);
            }
            searchSubDirectories(directory.getChildrenDataSyncDir(), keyword, result);
        }
    }

    /**
     * Case-sensitive; an empty keyword matches every name.
     */
    private static boolean isDirectoryMatch(DataSyncDirVO directory, String keyword) {
        // 判断目录名称是否包含关键词
        return directory.getName().contains(keyword);
    }

    /**
     * Backslashes are doubled first so the ones added before _ and % are not doubled again: " a_b%
     * " becomes "a\_b\%".
     */
    public static String handleLikeSql(String param){
        Objects.requireNonNull(param);
        String result = param.trim().replace("\\", "\\\\")
                .replace("_", "\\_")
                .replace("%", "\\%");

        return result;
    }
}
