/* Stand-in for the host platform: the file-server path of an exported or uploaded file. */
package kd.bos.util;

public class FileNameUtils {

    public static String getExportFileName(String tenantId, String accountId, String app, String name, String fileName) {
        return "/" + tenantId + "/" + accountId + "/" + app + "/" + name + "/" + fileName;
    }
}
