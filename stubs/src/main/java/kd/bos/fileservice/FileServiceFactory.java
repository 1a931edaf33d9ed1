/* Stand-in for the host platform: the file services (one in-memory store each). */
package kd.bos.fileservice;

public class FileServiceFactory {

    private static final FileService IMAGE_FILE_SERVICE = new FileService();

    public static FileService getImageFileService() {
        return IMAGE_FILE_SERVICE;
    }
}
