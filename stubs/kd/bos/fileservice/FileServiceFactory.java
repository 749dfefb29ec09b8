// Stand-in for the host platform: hands out the file services (all over the same local folder).
package kd.bos.fileservice;

public class FileServiceFactory {
    public static FileService getAttachmentFileService() {
        return new FileService();
    }
}
