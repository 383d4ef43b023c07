package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.FileResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Attachments: files uploaded by a user (FileInfo rows, the files under the file store) that are
 * linked to a record through their MODULE and MODULEID.
 */
public class AttachmentAPIUtil
{
    /** The download URL of an attachment, e.g. /api/v3/requests/5/attachments/12/download. */
    public static final Pattern ATTACHMENT_URL_PATTERN = Pattern.compile("(?:/[^/]+)*/api/v3/(?:[a-z_]+/\\d+/)*attachments/\\d+/download/?");// No I18N

    private static AttachmentAPIUtil instance = null;

    public static synchronized AttachmentAPIUtil getInstance()
    {
        if (instance == null) {
            instance = new AttachmentAPIUtil();
        }
        return instance;
    }

    /**
     * The attachments of the list the user may send with a record of the module: the ones the user
     * uploaded that are linked to the module's records, or (unless onlyLinked) not linked yet.
     */
    public ArrayList<Long> checkAttachmentCriteria(ArrayList<Long> attachmentIds, Long userId, String module, boolean onlyLinked) throws Exception
    {
        ArrayList<Long> allowed = new ArrayList<>();
        if (attachmentIds == null || attachmentIds.isEmpty()) {
            return allowed;
        }
        Criteria criteria = new Criteria(Column.getColumn("FileInfo", "FILEID"), attachmentIds.toArray(), QueryConstants.IN);// No I18N
        criteria = criteria.and(new Criteria(Column.getColumn("FileInfo", "CREATEDBY"), userId, QueryConstants.EQUAL));// No I18N
        Criteria moduleCriteria = new Criteria(Column.getColumn("FileInfo", "MODULE"), module, QueryConstants.EQUAL);// No I18N
        if (!onlyLinked) {
            moduleCriteria = moduleCriteria.or(new Criteria(Column.getColumn("FileInfo", "MODULE"), null, QueryConstants.EQUAL));// No I18N
        }
        Iterator rows = DataAccess.get("FileInfo", criteria.and(moduleCriteria)).getRows("FileInfo");// No I18N
        while (rows.hasNext()) {
            Long id = ((Row) rows.next()).getLong("FILEID");// No I18N
            if (attachmentIds.contains(id)) {
                allowed.add(id);
            }
        }
        return allowed;
    }

    /**
     * Deletes the uploads of the list that were only sent with a mail (never linked to a record),
     * rows and files.
     */
    public void deleteHTMLAttachment(ArrayList<Long> attachmentIds) throws Exception
    {
        if (attachmentIds == null || attachmentIds.isEmpty()) {
            return;
        }
        Criteria criteria = new Criteria(Column.getColumn("FileInfo", "FILEID"), attachmentIds.toArray(), QueryConstants.IN);// No I18N
        criteria = criteria.and(new Criteria(Column.getColumn("FileInfo", "MODULEID"), null, QueryConstants.EQUAL));// No I18N
        DataObject files = DataAccess.get("FileInfo", criteria);// No I18N
        Iterator rows = files.getRows("FileInfo");// No I18N
        while (rows.hasNext()) {
            new File(InlineImageUtil.getAbsolutePath(((Row) rows.next()).getString("PATH"))).delete();// No I18N
        }
        DataAccess.delete(criteria);
    }

    /**
     * Links the attachments to the record through the API: an update of the record's attachment
     * field (at the URL when given).
     */
    public APIResult handleAttachments(ArrayList<Long> attachmentIds, String url, String entityName, Long entityId, Long userId, String fieldName) throws Exception
    {
        JSONArray attachments = new JSONArray();
        for (Long id : attachmentIds) {
            attachments.put(new JSONObject().put("id", id));// No I18N
        }
        JSONObject input = new JSONObject().put(fieldName, attachments);
        return SDPAPIUtil.invokeUpdateAPI(entityName, entityId, url, input, userId, true, false, false, false, null, false, true).result;
    }

    /**
     * Marks the user's attachments of the list (or those with no uploader) as belonging to the
     * module, before they are linked to a record of it.
     */
    public void updateAttachmentModule(ArrayList<Long> attachmentIds, String module, Long userId) throws Exception
    {
        if (attachmentIds == null || attachmentIds.isEmpty()) {
            return;
        }
        Criteria criteria = new Criteria(Column.getColumn("FileInfo", "FILEID"), attachmentIds.toArray(), QueryConstants.IN);// No I18N
        criteria = criteria.and(new Criteria(Column.getColumn("FileInfo", "CREATEDBY"), userId, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("FileInfo", "CREATEDBY"), null, QueryConstants.EQUAL)));// No I18N
        DataObject files = DataAccess.get("FileInfo", criteria);// No I18N
        Iterator rows = files.getRows("FileInfo");// No I18N
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            row.set("MODULE", module);// No I18N
            files.updateRow(row);
        }
        DataAccess.update(files);
    }

    public BufferedInputStream getBufferedInputStreamForResponse(FileResponse fileResponse, File file) throws Exception
    {
        return new BufferedInputStream(new FileInputStream(file));
    }
}
