/*
 * Exercises the file service against one file table that is created once for the class.
 * createFileTable inserts five file rows straight into the physical table, and tests upload
 * content for some of them before streaming, counting or making thumbnails. Every row points into
 * dir. Row 7's gone.txt is never uploaded, which gives the 404 case, and row 8 is flagged deleted.
 * table and dir are shared by all tests, and the table is dropped after the last one.
 */
package com.prirera.data.resource.file;

import com.prirera.core.service.file.FileOperationClient;
import com.prirera.core.service.file.IFileChunkUploadService;
import com.prirera.data.resource.entity.po.file.FileInfoTablePO;
import com.prirera.data.resource.service.file.IFTPFileService;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.data.center.entity.dto.resource.file.GetFileDataDTO;
import com.prirera.data.resource.entity.dto.file.ChangeFileReferenceCountDTO;
import com.prirera.dcbase.resfile.ResFileDocument;
import com.prirera.dcbase.resfile.ResFileHelper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * C1-C6: files of a file table, kept on the FTP stand-in, streamed, authorized in Redis and counted.
 */
class FileStoreJobsTest extends FileJobsTestBase {

    /**
     * 33 bytes: the first ten are "0123456789" and the last seven are "content", which the range
     * checks below rely on.
     */
    private static final byte[] CONTENT = "0123456789abcdefghij-file-content".getBytes(StandardCharsets.UTF_8);

    /**
     * Set in createFileTable and read by every test; the PER_CLASS lifecycle keeps this instance
     * across tests.
     */
    private FileInfoTablePO table;
    /**
     * Storage folder "/dev/" plus the physical table name, written into lzdc_sys_file_path of each
     * row.
     */
    private String dir;

    @Autowired
    private IFTPFileService ftpFileService;

    @Autowired
    private IFileChunkUploadService chunkUploadService;

    @BeforeAll
    void createFileTable() throws Exception {
        table = createSyncedTable(unique("c_store_"));
        dir = "/dev/" + table.getFileTableName();
        String t = table.getFileTableName();
        // Rows 5 to 9: row 5 starts now; rows 6, 7 and 9 start 2, 3 and 5 days back; row 8 starts
        // now but has lzdc_sys_is_delete 1.
        execute("insert into " + t + " (lzdc_sys_file_id, code, lzdc_sys_file_path, lzdc_sys_file_full_name, lzdc_sys_file_name,"
                + " lzdc_sys_file_ext, lzdc_sys_is_delete, lzdc_sys_start_time) values"
                + " (5, 'a', '" + dir + "', 'a.txt', 'a', 'txt', 0, now()),"
                + " (6, 'b', '" + dir + "', 'b.txt', 'b', 'txt', 0, now() - interval 2 day),"
                + " (7, 'c', '" + dir + "', 'gone.txt', 'gone', 'txt', 0, now() - interval 3 day),"
                + " (8, 'd', '" + dir + "', 'd.txt', 'd', 'txt', 1, now()),"
                + " (9, 'e', '" + dir + "', 'pic.png', 'pic', 'png', 0, now() - interval 5 day)");
    }

    @AfterAll
    void dropFileTable() {
        dropTable(table.getFileTableName());
    }

    /**
     * Writes CONTENT at offset 0 through file client 1 and closes the client afterwards.
     */
    private void upload(String path) throws Exception {
        try (FileOperationClient client = chunkUploadService.getDCFileOperationClient(1)) {
            client.uploadFile(path, 0L, new ByteArrayInputStream(CONTENT));
        }
    }

    @Test
    void c1_streamStoredFile() throws Exception {
        upload(dir + "/a.txt");
        MockHttpServletResponse size = new MockHttpServletResponse();
        // The size call is expected to answer 200 with Content-Length 33.
        ftpFileService.getFileSize(size, table.getFileTableId(), 5L, null, null, false);
        assertEquals(200, size.getStatus());
        assertEquals(String.valueOf(CONTENT.length), size.getHeader("Content-Length"));

        MockHttpServletRequest request = new MockHttpServletRequest();
        // Range ends are inclusive: bytes=0-9 returns the ten digits with status 206 and total 33
        // in Content-Range.
        request.addHeader("Range", "bytes=0-9");
        MockHttpServletResponse part = new MockHttpServletResponse();
        ftpFileService.fileDownload(request, part, table.getFileTableId(), 5L, null, null, false);
        assertEquals(206, part.getStatus());
        assertEquals("bytes 0-9/" + CONTENT.length, part.getHeader("Content-Range"));
        assertEquals("0123456789", part.getContentAsString());
        // a one-byte range and a range of the last bytes
        int last = CONTENT.length - 1;
        // With last = 32, bytes=3-3 is the single byte "3", and the suffix bytes=-7 is bytes
        // 26-32, that is "content".
        for (String[] range : new String[][]{{"bytes=3-3", "bytes 3-3/", "3"}, {"bytes=-7", "bytes " + (last - 6) + "-" + last + "/", "content"}}) {
            MockHttpServletRequest ranged = new MockHttpServletRequest();
            ranged.addHeader("Range", range[0]);
            MockHttpServletResponse response = new MockHttpServletResponse();
            ftpFileService.fileDownload(ranged, response, table.getFileTableId(), 5L, null, null, false);
            assertEquals(206, response.getStatus(), range[0]);
            assertEquals(range[1] + CONTENT.length, response.getHeader("Content-Range"));
            assertEquals(range[2], response.getContentAsString());
        }

        MockHttpServletResponse whole = new MockHttpServletResponse();
        // Without a Range header the preview returns the whole body with 200 and names the stored
        // file in Content-Disposition.
        ftpFileService.fileDownloadForPreview(new MockHttpServletRequest(), whole, table.getFileTableId(), 5L, null, null, false, 0);
        assertEquals(200, whole.getStatus());
        assertArrayEquals(CONTENT, whole.getContentAsByteArray());
        assertTrue(whole.getHeader("Content-Disposition").contains("a.txt"));
    }

    @Test
    void c1_missingFileAndBadRange() throws Exception {
        MockHttpServletResponse missing = new MockHttpServletResponse();
        // Row 7 exists, but gone.txt was never uploaded, so the answer is 404.
        ftpFileService.fileDownload(new MockHttpServletRequest(), missing, table.getFileTableId(), 7L, null, null, false);
        assertEquals(404, missing.getStatus());

        upload(dir + "/b.txt");
        MockHttpServletRequest request = new MockHttpServletRequest();
        // The range starts past the 33-byte file, so the expected status is 416 Range Not
        // Satisfiable.
        request.addHeader("Range", "bytes=500-600");
        MockHttpServletResponse bad = new MockHttpServletResponse();
        ftpFileService.fileDownload(request, bad, table.getFileTableId(), 6L, null, null, false);
        assertEquals(416, bad.getStatus());
    }

    @Test
    void c2_fileAuthorization() throws Exception {
        // nanoTime as the file id keeps this run's grants apart from those of earlier runs.
        long fileId = System.nanoTime();
        // Both forms of fileAuthorize must return the same grant for one file id; the check
        // accepts that grant and rejects grant plus one.
        ResultEntity<Long> first = ftpFileService.fileAuthorize(null, fileId);
        ResultEntity<Long> second = ftpFileService.fileAuthorize(fileId);
        assertNotNull(first.getObj());
        assertEquals(first.getObj(), second.getObj());
        assertTrue(ftpFileService.fileAuthorizeCheck(fileId, first.getObj()).getObj());
        assertFalse(ftpFileService.fileAuthorizeCheck(fileId, first.getObj() + 1).getObj());

        // a download that checks authority streams only with the granted id and a valid token
        upload(dir + "/a.txt");
        // Two downloads differ only in grant id: the wrong one yields an empty body, and the
        // granted one yields CONTENT.
        ResultEntity<Long> grant = ftpFileService.fileAuthorize(table.getFileTableId(), 5L);
        MockHttpServletResponse denied = new MockHttpServletResponse();
        ftpFileService.fileDownload(new MockHttpServletRequest(), denied, table.getFileTableId(), 5L, grant.getObj() + 1, TOKEN);
        assertEquals(0, denied.getContentAsByteArray().length);
        MockHttpServletResponse allowed = new MockHttpServletResponse();
        ftpFileService.fileDownload(new MockHttpServletRequest(), allowed, table.getFileTableId(), 5L, grant.getObj(), TOKEN);
        assertArrayEquals(CONTENT, allowed.getContentAsByteArray());
    }

    @Test
    void c6_fileCount() {
        // Four rows are undeleted (5, 6, 7, 9), and of those only row 5 starts today; row 8 also
        // starts today but is deleted.
        assertEquals(4L, ftpFileService.getFileCount(table.getFileTableId(), 0, "all").getObj());
        assertEquals(1L, ftpFileService.getFileCount(table.getFileTableId(), 0, "today").getObj());
    }

    @Test
    void c3_downloadByFtpPath() throws Exception {
        upload(dir + "/c.txt");
        MockHttpServletResponse response = new MockHttpServletResponse();
        // Arguments are folder, stored name and the name to present, and the header is expected
        // exactly as attachment;filename=orig.txt.
        ftpFileService.fileDownload(response, dir, "c.txt", "orig.txt");
        assertArrayEquals(CONTENT, response.getContentAsByteArray());
        assertEquals("attachment;filename=orig.txt", response.getHeader("Content-Disposition"));
    }

    @Test
    void c4_fileReferenceCount() {
        // The document is inserted with ResFileHelper, not through the service. The service then
        // sets its reference count to 3, and the stored map is read back.
        long fileId = System.nanoTime();
        ResFileDocument document = new ResFileDocument();
        document.setId(fileId);
        document.setSysFileId(String.valueOf(fileId));
        document.setPlatCode(PLAT);
        ResFileHelper.insert(document);
        ChangeFileReferenceCountDTO dto = new ChangeFileReferenceCountDTO();
        dto.setFileId(fileId);
        dto.setReferenceCount(3);
        assertTrue(ftpFileService.changeFileReferenceCount(dto, PLAT).getObj());
        GetFileDataDTO query = new GetFileDataDTO();
        query.setFileId(fileId);
        List<Map> stored = ResFileHelper.getFileDataForMap(query);
        assertEquals(1, stored.size());
        assertEquals(3, stored.get(0).get("lzdc_sys_file_reference_count"));
    }

    @Test
    void c5_thumbnailAndReceivedPdf() throws Exception {
        // When catalina.home is unset, string concatenation yields a relative path that starts
        // with "null".
        File resourceDir = new File(System.getProperty("catalina.home") + "/webapps/file/resource");
        resourceDir.mkdirs();
        // An 800x400 image with a filled rectangle; the thumbnail must come out narrower than 800.
        BufferedImage image = new BufferedImage(800, 400, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(100, 100, 300, 200);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        try (FileOperationClient client = chunkUploadService.getDCFileOperationClient(1)) {
            client.uploadFile(dir + "/pic.png", 0L, new ByteArrayInputStream(png.toByteArray()));
        }
        // The thumbnail is expected next to the source as pic_thumbnail.png in dir, and no pic.png
        // may be left in the local resource folder.
        ftpFileService.generateThumbnail(table.getFileTableId(), 9L, 0, TOKEN);
        File local = File.createTempFile("thumb", ".png");
        try (FileOperationClient client = chunkUploadService.getDCFileOperationClient(1)) {
            assertNotNull(client.getFileInfo(dir + "/pic_thumbnail.png"));
            client.download(dir + "/pic_thumbnail.png", local.getPath());
        }
        BufferedImage thumbnail = ImageIO.read(local);
        assertNotNull(thumbnail);
        assertTrue(thumbnail.getWidth() < 800);
        assertFalse(new File(resourceDir, "pic.png").exists());
        local.delete();

        String name = unique("kk") + ".pdf";
        // The received PDF must appear in the resource folder under its own name with identical
        // bytes.
        ftpFileService.receivePdfFromKKFile(new MockMultipartFile("file", name, "application/pdf", CONTENT), TOKEN);
        File received = new File(resourceDir, name);
        assertArrayEquals(CONTENT, Files.readAllBytes(received.toPath()));
        received.delete();

        String outside = unique("out") + ".pdf";
        // A name starting with "../" must not put the file in the parent of the resource folder.
        ftpFileService.receivePdfFromKKFile(new MockMultipartFile("file", "../" + outside, "application/pdf", CONTENT), TOKEN);
        assertFalse(new File(resourceDir.getParentFile(), outside).exists());
        // outside Tomcat the folder is relative to the working directory ("null/webapps/..."): remove what is empty
        for (File dir = resourceDir; System.getProperty("catalina.home") == null && dir != null && dir.delete(); dir = dir.getParentFile()) {
            // next level up
        }
    }
}
