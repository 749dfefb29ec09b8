// Stand-in for the host platform: the temporary file cache, over a local folder (the run's context
// "files", else the system temp folder); a url is a path relative to that folder.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import kd.bos.stub.Host;
import kd.bos.url.UrlService;

public class TempFileCache {

    public static Path path(String url) {
        String domain = UrlService.getDomainContextUrl() + "/";
        String dir = Host.context.getString("files");
        Path root = Paths.get(dir != null ? dir : System.getProperty("java.io.tmpdir"));
        return root.resolve(url.startsWith(domain) ? url.substring(domain.length()) : url);
    }

    public InputStream getInputStream(String url) throws IOException {
        return Files.newInputStream(path(url));
    }

    /** Stores the stream for timeout seconds (kept for the run here) and returns its url. */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        String url = "tempfile/" + UUID.randomUUID() + "/" + name;
        try {
            Files.createDirectories(path(url).getParent());
            Files.copy(in, path(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return url;
    }
}
