// Stand-in for the host platform: the file service, over a local folder.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import kd.bos.stub.Host;

public class FileService {

    /** The local file of a service path: under the folder of system property kd.fileservice.root (default: tmp/pmm-files). */
    public static Path local(String path) {
        String root = System.getProperty("kd.fileservice.root", Paths.get(System.getProperty("java.io.tmpdir"), "pmm-files").toString());
        return Paths.get(root, path.replaceFirst("^/+", "")).normalize();
    }

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(local(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void delete(String path) {
        try {
            if (Files.deleteIfExists(local(path))) {
                Host.print("file deleted " + path);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
