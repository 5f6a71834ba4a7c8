package standin.officeonline;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import javax.annotation.PreDestroy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.prirera.framework.entity.entity.ResultEntity;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import standin.Seed;

/**
 * Stand-in for the online document service mispt-officeonline (/officeonline/api/document/**), as OfficeOnlineClient
 * calls it: the documents of the section "officeonline" of standin/seed.json ({docId, name, type "Word", text}) are
 * written at start as .docx files (one paragraph per line of the text) into a temporary folder, removed when the
 * stand-in stops. Document info is {docId, name (without extension), type, size in bytes}; download answers the file.
 */
@RestController
@RequestMapping("/officeonline/api/document")
public class OfficeOnlineController {

    private final Path folder;
    /** docId -> {docId, name, type, size, path} */
    private final Map<String, JSONObject> documents = new LinkedHashMap<>();

    public OfficeOnlineController() throws IOException {
        folder = Files.createTempDirectory("standin-officeonline");
        JSONObject seed = JSON.parseObject(Seed.section("officeonline").toJSONString(), Feature.OrderedField);
        JSONArray seeded = seed.getJSONArray("documents");
        for (int i = 0; seeded != null && i < seeded.size(); i++) {
            JSONObject document = seeded.getJSONObject(i);
            String docId = document.getString("docId");
            Path path = folder.resolve(docId + ".docx");
            writeWord(path, document.getString("text"));
            JSONObject info = new JSONObject(true);
            info.put("docId", docId);
            info.put("name", document.getString("name"));
            info.put("type", document.getString("type"));
            info.put("size", Files.size(path));
            info.put("path", path.toString());
            documents.put(docId, info);
        }
    }

    @GetMapping("/download/{fileId}/{tokenId}")
    public ResponseEntity<byte[]> downloadFile(@PathVariable(name = "fileId") String fileId, @PathVariable(name = "tokenId") String tokenId) {
        JSONObject info = document(fileId);
        if (info == null) {
            return ResponseEntity.notFound().build();
        }
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(Path.of(info.getString("path")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        headers.setContentDisposition(ContentDisposition.attachment()
                .filename(info.getString("name") + ".docx", StandardCharsets.UTF_8).build());
        return ResponseEntity.ok().headers(headers).body(bytes);
    }

    @PostMapping("/getDocInfo/{docId}/{tokenId}")
    public ResultEntity<Map<String, Object>> getDocInfo(@PathVariable(name = "docId") String docId, @PathVariable(name = "tokenId") String tokenId) {
        JSONObject info = document(docId);
        if (info == null) {
            return ResultEntity.errorMessage(-1, "文档不存在：" + docId);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("docId", info.getString("docId"));
        result.put("name", info.getString("name"));
        result.put("type", info.getString("type"));
        result.put("size", info.getLong("size"));
        return ResultEntity.successMessage(result);
    }

    @PreDestroy
    public synchronized void removeFolder() {
        try (Stream<Path> paths = Files.walk(folder)) {
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            // a temporary folder: left to the system
        }
    }

    private synchronized JSONObject document(String docId) {
        return documents.get(docId);
    }

    private static void writeWord(Path path, String text) throws IOException {
        try (XWPFDocument document = new XWPFDocument(); OutputStream out = Files.newOutputStream(path)) {
            for (String line : (text == null ? "" : text).split("\n")) {
                document.createParagraph().createRun().setText(line);
            }
            document.write(out);
        }
    }
}
