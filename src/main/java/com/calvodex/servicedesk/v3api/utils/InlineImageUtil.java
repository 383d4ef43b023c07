package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Inline images of HTML fields: each is a media file (a FileInfo row, the file under
 * <server.home>/fileAttachments/inline) linked to its record through MODULE, MODULEID and
 * FIELDNAME, and shown through the API at "<record path>/images/<id>".
 */
public class InlineImageUtil
{
    /** The URL of an inline image, e.g. /api/v3/users/5/images/12. */
    public static final Pattern INLINE_IMAGE_URL_PATTERN = Pattern.compile("(?:/[^/]+)*/api/v3/(?:[a-z_]+/\\d+/)*(?:[a-z_]+/)?images/\\d+/?");// No I18N
    private static final Pattern DATA_IMAGE = Pattern.compile("src=\"data:(image/[a-zA-Z0-9.+-]+);base64,([^\"]+)\"");// No I18N
    private static final Pattern API_IMAGE = Pattern.compile("src=\"[^\"]*/api/v3/[^\"]*?images/(\\d+)[^\"]*\"");// No I18N

    private static InlineImageUtil instance = null;

    public static synchronized InlineImageUtil getInstance()
    {
        if (instance == null) {
            instance = new InlineImageUtil();
        }
        return instance;
    }

    /**
     * Stores each embedded (base64) image of the HTML as a media file of the record, its row added
     * to the DataObject the caller saves, and points the image at its API URL under the path.
     */
    public static String handleHTMLContent(DataObject dataObject, String entityName, Long entityId, String fieldName, Long userId, String html, String path) throws Exception
    {
        if (html == null) {
            return null;
        }
        Matcher matcher = DATA_IMAGE.matcher(html);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String contentType = matcher.group(1);
            Row row = new Row("FileInfo");// No I18N
            Long fileId = row.getLong("FILEID");// No I18N
            String name = "inline_" + fileId + "." + contentType.substring(6).replaceAll("[^a-zA-Z0-9]", "");// No I18N
            String relativePath = "fileAttachments" + File.separator + "inline" + File.separator + name;// No I18N
            File file = new File(getAbsolutePath(relativePath));
            file.getParentFile().mkdirs();
            byte[] bytes = Base64.getMimeDecoder().decode(matcher.group(2));
            Files.write(file.toPath(), bytes);
            row.set("FILENAME", name);// No I18N
            row.set("PATH", relativePath);// No I18N
            row.set("CONTENTTYPE", contentType);// No I18N
            row.set("FILESIZE", (long) bytes.length);// No I18N
            row.set("MODULE", entityName);// No I18N
            row.set("MODULEID", entityId);// No I18N
            row.set("FIELDNAME", fieldName);// No I18N
            row.set("CREATEDBY", userId);// No I18N
            row.set("CREATEDTIME", System.currentTimeMillis());// No I18N
            dataObject.addRow(row);
            matcher.appendReplacement(result, Matcher.quoteReplacement("src=\"" + getImageURL(path, fileId) + "\""));// No I18N
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Points the user's inline images of the HTML (API image URLs) at the path of the record they
     * now belong to.
     */
    public String updateInlineMediaModule(String html, String path, long userId) throws Exception
    {
        if (html == null) {
            return null;
        }
        Matcher matcher = API_IMAGE.matcher(html);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            Long fileId = Long.valueOf(matcher.group(1));
            Criteria criteria = new Criteria(Column.getColumn("FileInfo", "FILEID"), fileId, QueryConstants.EQUAL);// No I18N
            criteria = criteria.and(new Criteria(Column.getColumn("FileInfo", "CREATEDBY"), userId, QueryConstants.EQUAL));// No I18N
            String replacement = DataAccess.get("FileInfo", criteria).isEmpty() ? matcher.group() : "src=\"" + getImageURL(path, fileId) + "\"";// No I18N
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private static String getImageURL(String path, Long fileId)
    {
        return "/api/v3" + path + (path.endsWith("/") ? "" : "/") + "images/" + fileId;// No I18N
    }

    /**
     * The FileInfo rows of the media files.
     */
    public DataObject getImageDO(List<Long> mediaIds) throws Exception
    {
        return DataAccess.get("FileInfo", new Criteria(Column.getColumn("FileInfo", "FILEID"), mediaIds.toArray(), QueryConstants.IN));// No I18N
    }

    /**
     * The file of a stored path, which is relative to the server home unless absolute.
     */
    public static String getAbsolutePath(String path)
    {
        File file = new File(path);
        return (file.isAbsolute() ? file : new File(System.getProperty("server.home", "."), path)).getAbsolutePath();// No I18N
    }

    /**
     * The current time as an HTTP date (RFC 1123), e.g. for Last-Modified.
     */
    public static String getMStoRFC()
    {
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
    }

    /**
     * An inline image of a notification may be copied when it exists and belongs to the
     * notification the path names, or was added by the user.
     */
    public boolean canCopyInlineMediaForNotification(String apiPath, DataObject notificationDO, Long imageId, Map<String, String> imgSrcVsToken, NavigationInfo navigationInfo, Long userId) throws Exception
    {
        Iterator rows = getImageDO(List.of(imageId)).getRows("FileInfo");// No I18N
        if (!rows.hasNext()) {
            return false;
        }
        Row row = (Row) rows.next();
        return (navigationInfo != null && navigationInfo.getParentId() != null && navigationInfo.getParentId().equals(row.getLong("MODULEID")) && navigationInfo.getParentEntity().getName().equals(row.get("MODULE"))) || (userId != null && userId.equals(row.getLong("CREATEDBY")));// No I18N
    }
}
