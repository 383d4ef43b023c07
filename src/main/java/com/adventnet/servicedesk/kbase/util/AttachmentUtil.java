/*
 * Reads attachments kept in password-protected zips beside their original path, using zip4j. A
 * caller checks that the encrypted zip exists, then extracts the file into a fresh temporary
 * folder with the authentication id as the password. The returned file must later go to
 * deleteUnzippedFile, which removes the copy and its folder.
 */
package com.adventnet.servicedesk.kbase.util;

import java.io.File;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lingala.zip4j.ZipFile;

/**
 * Attachments kept as password-protected zips: the zip of a file stands beside it as FILE.zip and
 * opens with the attachment's authentication id.
 */
public class AttachmentUtil {

    private static Logger logger = Logger.getLogger(AttachmentUtil.class.getName());

    private static AttachmentUtil attachmentUtil = null;

    public static synchronized AttachmentUtil getInstance() {
        if (attachmentUtil == null) {
            attachmentUtil = new AttachmentUtil();
        }
        return attachmentUtil;
    }

    private static File getZipFile(String path) {
        return new File(path + ".zip"); // No I18N
    }

    public static boolean isPasswordProtectedZipFileExist(String path) {
        try {
            File zip = getZipFile(path);
            // An unreadable or broken zip throws inside the try and is reported as false, logged
            // at INFO.
            return zip.exists() && new ZipFile(zip).isEncrypted();
        } catch (Exception e) {
            logger.log(Level.INFO, "Not a readable zip: {0}", path); // No I18N
            return false;
        }
    }

    /** Unzips the file from the zip into a new temporary folder and returns it. */
    public File unzipEncryptedFile(String path, String authenticationId, String fileName) throws Exception {
        File folder = Files.createTempDirectory("attachment").toFile(); // No I18N
        ZipFile zip = new ZipFile(getZipFile(path), authenticationId.toCharArray());
        // A zip with a single entry is extracted whatever that entry is called, while with several
        // entries the one named fileName is looked up; either way it is written out as fileName.
        String entry = zip.getFileHeaders().size() == 1 ? zip.getFileHeaders().get(0).getFileName() : fileName;
        zip.extractFile(entry, folder.getAbsolutePath(), fileName);
        return new File(folder, fileName);
    }

    /** Deletes an unzipped copy and the temporary folder it stands in. */
    public static void deleteUnzippedFile(File file) {
        File folder = file.getParentFile();
        file.delete();
        if (folder != null) {
            // File.delete removes only an empty directory, so the folder goes only if the file was
            // deleted first; both results are ignored.
            folder.delete();
        }
    }
}
