package com.prirera.dcbase.util.thumbnail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;

/**
 * Replacement of the maker's library class com.prirera.dcbase.util.thumbnail.WordThumbnailUtil: only the members this
 * service calls.
 * No office renderer runs here (the maker's went through the office-preview service with the token): the thumbnail is
 * a plain rendered first-page stand-in image, the file name and the first paragraphs of a .docx (a .doc shows its
 * name only, its reader, poi-scratchpad, is not on the class path).
 */
public class WordThumbnailUtil {

    private static final int MAX_LINES = 40;

    private static final int MAX_LINE_LENGTH = 60;

    public static void generateThumbnail(String sourcePath, String thumbnailPath, String tokenId) {
        File source = new File(sourcePath);
        List<String> lines = new ArrayList<>();
        try {
            if (source.getName().toLowerCase().endsWith(".docx")) {
                try (InputStream input = new FileInputStream(source); XWPFDocument document = new XWPFDocument(input)) {
                    for (XWPFParagraph paragraph : document.getParagraphs()) {
                        String text = paragraph.getText();
                        while (text.length() > MAX_LINE_LENGTH && lines.size() < MAX_LINES) {
                            lines.add(text.substring(0, MAX_LINE_LENGTH));
                            text = text.substring(MAX_LINE_LENGTH);
                        }
                        if (lines.size() >= MAX_LINES) {
                            break;
                        }
                        lines.add(text);
                    }
                }
            }
            OfficePageImage.write(source.getName(), lines, thumbnailPath);
        } catch (IOException e) {
            throw new UncheckedIOException("生成Word缩略图失败：" + sourcePath, e);
        }
    }
}
