/* Stand-in for the host platform: gives a file name the extension its content's type calls for. */
package kd.bos.web.actions.utils;

import java.io.IOException;
import java.io.InputStream;

public class FileTypeUtil {

    public static String getFileRealName(String fileName, InputStream in) throws IOException {
        byte[] head = in.readNBytes(4);
        String ext = null;
        if (head.length >= 4 && (head[0] & 0xFF) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G') {
            ext = "png";
        } else if (head.length >= 3 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xD8 && (head[2] & 0xFF) == 0xFF) {
            ext = "jpg";
        } else if (head.length >= 3 && head[0] == 'G' && head[1] == 'I' && head[2] == 'F') {
            ext = "gif";
        }
        if (ext == null) {
            return fileName;
        }
        int dot = fileName.lastIndexOf('.');
        return (dot < 0 ? fileName : fileName.substring(0, dot)) + "." + ext;
    }
}
