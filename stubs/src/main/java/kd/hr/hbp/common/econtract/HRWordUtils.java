/*
 * Stand-in for the HR base layer's Word helpers: reads a .docx from a URL (file: or a local path
 * here), gives its text (paragraphs, then table cells) and the ${...} placeholders in it. A
 * placeholder runs from "${" to the next "}"; one cut short by the next "${" or the end of the text
 * is kept without its "}".
 */
package kd.hr.hbp.common.econtract;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.poi.openxml4j.exceptions.NotOfficeXmlFileException;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;

public class HRWordUtils {

    /** The document at url, or null when it is not a .docx. */
    public static XWPFDocument getXWPFDocumentFromUrl(String url, boolean isTempFile) throws IOException {
        try (InputStream in = url.contains(":") && !url.matches("^[A-Za-z]:\\\\.*")
                ? new URL(url).openStream() : Files.newInputStream(Paths.get(url))) {
            return new XWPFDocument(in);
        } catch (NotOfficeXmlFileException e) {
            return null;
        }
    }

    public static StringBuffer getStringFormWord(XWPFDocument document) {
        StringBuffer text = new StringBuffer();
        for (XWPFParagraph paragraph : document.getParagraphs()) {
            text.append(paragraph.getText()).append('\n');
        }
        for (XWPFTable table : document.getTables()) {
            text.append(table.getText()).append('\n');
        }
        return text;
    }

    public static Set<String> getAllKeywords(StringBuffer text) {
        Set<String> keywords = new LinkedHashSet<>();
        String content = text.toString();
        int start = content.indexOf("${");
        while (start >= 0) {
            int next = content.indexOf("${", start + 2);
            int end = content.indexOf('}', start + 2);
            if (end >= 0 && (next < 0 || end < next)) {
                keywords.add(content.substring(start, end + 1));
            } else {
                keywords.add(content.substring(start, next < 0 ? content.length() : next).trim());
            }
            start = next;
        }
        return keywords;
    }
}
