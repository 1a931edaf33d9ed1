/*
 * Stand-in for the host platform's file server (a whole other program): keeps uploaded files in
 * memory by path; upload answers the path under which the file can be read back.
 */
package kd.bos.fileservice;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileService {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public String upload(FileItem item) throws IOException {
        files.put(item.getPath(), item.getInputStream().readAllBytes());
        return item.getPath();
    }

    public byte[] getBytes(String path) {
        return files.get(path);
    }
}
