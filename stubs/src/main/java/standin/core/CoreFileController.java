package standin.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.alibaba.fastjson.JSONObject;
import com.prirera.core.entity.dto.file.ByteArrayUploadDTO;
import com.prirera.core.entity.vo.file.FileVO;
import com.prirera.framework.entity.entity.ResultEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the file service of the platform core service (mispt-core, /file/**), as CoreClient calls it: an
 * uploaded byte array is written to the file folder of {@link CoreStore} (folder of its module code) under the file
 * id the caller gives (a new one when it gives none); delete removes it again.
 */
@RestController
@RequestMapping("/mispt-core/file")
public class CoreFileController {

    private final CoreStore store;

    public CoreFileController(CoreStore store) {
        this.store = store;
    }

    @PostMapping("/uploadByteArray/{tokenId}")
    public ResultEntity<FileVO> uploadByteArray(@RequestBody ByteArrayUploadDTO dto, @PathVariable String tokenId) {
        if (dto.getFile() == null || dto.getFileName() == null) {
            return ResultEntity.errorMessage(-1, "文件内容或文件名为空");
        }
        return store.locked(() -> {
            Long fileId = dto.getFileId() != null ? dto.getFileId() : System.nanoTime();
            String moduleCode = dto.getModuleCode() == null ? "default" : dto.getModuleCode();
            try {
                Path folder = Files.createDirectories(store.fileRoot.resolve(moduleCode).resolve(fileId.toString()));
                Path path = folder.resolve(Path.of(dto.getFileName()).getFileName().toString());
                Files.write(path, dto.getFile());
                JSONObject file = new JSONObject(true);
                file.put("fileId", fileId);
                file.put("fileName", dto.getFileName());
                file.put("moduleCode", moduleCode);
                file.put("path", path.toString());
                file.put("size", dto.getFile().length);
                store.files.put(fileId, file);
            } catch (IOException e) {
                return ResultEntity.errorMessage(-1, "文件保存失败：" + e.getMessage());
            }
            FileVO vo = new FileVO();
            vo.setFileId(fileId);
            return ResultEntity.successMessage(vo);
        });
    }

    @GetMapping("/deleteFile/{fileId}/{tokenId}")
    public ResultEntity<Boolean> deleteFile(@PathVariable Long fileId, @PathVariable String tokenId) {
        return store.locked(() -> {
            JSONObject file = store.files.remove(fileId);
            if (file == null) {
                return ResultEntity.errorMessage(-1, "文件不存在：" + fileId, false);
            }
            try {
                Path path = Path.of(file.getString("path"));
                Files.deleteIfExists(path);
                Files.deleteIfExists(path.getParent());
            } catch (IOException e) {
                return ResultEntity.errorMessage(-1, "文件删除失败：" + e.getMessage(), false);
            }
            return ResultEntity.successMessage(true);
        });
    }
}
