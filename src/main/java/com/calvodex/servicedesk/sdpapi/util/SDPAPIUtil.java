/*
 * Helpers for the v2 API. Executor class names are read from registry files, and each file is
 * cached in moduleFiles after its first read. Files are streamed as downloads, optionally from a
 * password-protected zip, and account lookup is passed to AuthDBUtil.
 */
package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Helpers of the v2 API: the module executor registry files, file answers, account lookup.
 */
public class SDPAPIUtil
{
    private static final Logger LOGGER = Logger.getLogger(SDPAPIUtil.class.getName());
    private static SDPAPIUtil instance = null;
    /** Registry files already read, by file name. */
    private final Map<String, Properties> moduleFiles = new ConcurrentHashMap<>();

    public static synchronized SDPAPIUtil getInstance()
    {
        if (instance == null)
        {
            instance = new SDPAPIUtil();
        }
        return instance;
    }

    /** The account of the login for the service and domain, with its password tables (empty when none). */
    public static DataObject getAccountDO(String loginName, String serviceName, String domainName) throws Exception
    {
        return AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
    }

    /**
     * The executor class the registry file (sdpapi/FILE on the class path, lines entity=class)
     * gives the entity, as {entity: class}; empty when the file does not name the entity.
     */
    public Map getModuleClassNamesMap(String entity, String fileName) throws Exception
    {
        // Each file name is read once. A missing or unreadable file is cached as empty Properties,
        // so every later lookup in it stays empty for the life of this instance.
        Properties modules = moduleFiles.computeIfAbsent(fileName, this::loadModuleFile);
        String className = entity == null ? null : modules.getProperty(entity);
        // The returned map is immutable, empty or holding exactly the one entity.
        return className == null ? Collections.emptyMap() : Collections.singletonMap(entity, className);
    }

    private Properties loadModuleFile(String fileName)
    {
        Properties modules = new Properties();
        // The leading slash resolves from the class path root. A missing resource leaves the
        // Properties empty.
        try (InputStream in = SDPAPIUtil.class.getResourceAsStream("/sdpapi/" + fileName)) // No I18N
        {
            if (in != null)
            {
                modules.load(in);
            }
        }
        catch (IOException e)
        {
            LOGGER.log(Level.WARNING, "Cannot read the API module file " + fileName, e); // No I18N
        }
        return modules;
    }

    public void sendAttachement(String filePath, HttpServletRequest request, HttpServletResponse response, String fileName, String contentType) throws Exception
    {
        // Without an authentication id, a zip file is sent as it is and never opened.
        sendAttachement(filePath, request, response, fileName, contentType, null);
    }

    /**
     * Streams the file as a download named fileName (content type from the name when none is
     * given). With an authentication id, a password-protected zip of the file is opened with it
     * and the unzipped copy sent, then deleted. A missing file answers 404.
     */
    public void sendAttachement(String filePath, HttpServletRequest request, HttpServletResponse response, String fileName, String contentType, Long authenticationID) throws Exception
    {
        File file = new File(filePath);
        boolean unzipped = false;
        // The zip is opened only when an id is given and a protected zip exists at the path. The
        // id's decimal text is passed to unzipEncryptedFile.
        if (authenticationID != null && AttachmentUtil.isPasswordProtectedZipFileExist(filePath))
        {
            file = AttachmentUtil.getInstance().unzipEncryptedFile(filePath, String.valueOf(authenticationID), fileName);
            unzipped = true;
        }
        try
        {
            // The check runs after any unzip, so an unzip that produced no file answers 404, and
            // the finally block still runs.
            if (!file.isFile())
            {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            response.setContentType(contentType != null ? contentType : com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.getContentTypeForFileResponse(request, fileName));
            response.setHeader("Content-Disposition", com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.getContentDispositionForFileResponse(request, fileName)); // No I18N
            // The length is set before copying so the client knows the download size in advance.
            response.setContentLengthLong(file.length());
            Files.copy(file.toPath(), response.getOutputStream());
            response.getOutputStream().flush();
        }
        finally
        {
            // The unzipped copy is deleted even when sending fails or answers 404.
            if (unzipped)
            {
                AttachmentUtil.deleteUnzippedFile(file);
            }
        }
    }
}
