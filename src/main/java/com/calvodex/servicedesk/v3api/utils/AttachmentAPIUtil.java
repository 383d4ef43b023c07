/*
 * Checks, links, retypes and removes uploaded attachments through DataAccess queries on three
 * kinds of table. SDeskAttachmentInfo records who uploaded an attachment and for which module,
 * SDeskAttachment holds the stored file path, and each entity's link table holds the records that
 * keep an attachment. checkAttachmentCriteria filters the ids a user may send, and
 * updateAttachmentModule stamps ids with a module. handleAttachments links ids to a record through
 * an API update in SDPAPIUtil, and deleteHTMLAttachment removes the ids that no link table holds.
 * File paths are resolved through InlineImageUtil.getAbsolutePath, so they follow the same
 * server.home rule as inline images.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Attachments: SDeskAttachment rows (the file under server.home at ATTACHMENTPATH), who uploaded
 * each and for which module (SDeskAttachmentInfo), and the link tables that pair them with records
 * (the "link" of the entities' attachment fields, e.g. Notify_Attachments).
 */
public class AttachmentAPIUtil
{
    /** The download URL of an attachment, e.g. /api/v3/notifications/5/attachments/12/download. */
    public static final Pattern ATTACHMENT_URL_PATTERN = Pattern.compile("(?:/[^/]+)*/api/v3/(?:[a-z_]+/\\d+/)*attachments/\\d+/download/?");// No I18N

    /**
     * The one shared instance, created on the first getInstance call; the class holds no other
     * state.
     */
    private static AttachmentAPIUtil instance = null;

    /**
     * Synchronized so that two concurrent first calls cannot create two instances.
     */
    public static synchronized AttachmentAPIUtil getInstance()
    {
        if (instance == null) {
            instance = new AttachmentAPIUtil();
        }
        return instance;
    }

    /**
     * The attachments of the list the user may send with a record of the module: those the user
     * uploaded for the module or, unless onlyForModule, for no module yet.
     */
    public ArrayList<Long> checkAttachmentCriteria(ArrayList<Long> attachmentIds, Long userId, String module, boolean onlyForModule) throws Exception
    {
        ArrayList<Long> allowed = new ArrayList<>();
        // A null or empty list returns an empty, mutable list without querying.
        if (attachmentIds == null || attachmentIds.isEmpty()) {
            return allowed;
        }
        Criteria criteria = getIdCriteria("SDeskAttachmentInfo", attachmentIds);// No I18N
        // Only rows whose CREATEDBY is the user pass, so ids uploaded by someone else are dropped
        // from the result rather than raising an error.
        criteria = criteria.and(new Criteria(Column.getColumn("SDeskAttachmentInfo", "CREATEDBY"), userId, QueryConstants.EQUAL));// No I18N
        Criteria moduleCriteria = new Criteria(Column.getColumn("SDeskAttachmentInfo", "MODULE"), module, QueryConstants.EQUAL);// No I18N
        // With onlyForModule false, the module test becomes MODULE equal to the module or MODULE
        // null, which admits uploads not yet claimed by any module.
        if (!onlyForModule) {
            moduleCriteria = moduleCriteria.or(new Criteria(Column.getColumn("SDeskAttachmentInfo", "MODULE"), null, QueryConstants.EQUAL));// No I18N
        }
        Iterator rows = DataAccess.get("SDeskAttachmentInfo", criteria.and(moduleCriteria)).getRows("SDeskAttachmentInfo");// No I18N
        while (rows.hasNext()) {
            allowed.add(((Row) rows.next()).getLong("ATTACHMENTID"));// No I18N
        }
        // Rows come back in database order, so they are re-sorted by their position in the input.
        // For input [7, 3, 9] where only 9 and 3 pass, the result is [3, 9].
        allowed.sort((a, b) -> attachmentIds.indexOf(a) - attachmentIds.indexOf(b));
        return allowed;
    }

    /**
     * Deletes the attachments of the list that no record keeps (they were only sent with a mail),
     * rows and files.
     */
    public void deleteHTMLAttachment(ArrayList<Long> attachmentIds) throws Exception
    {
        if (attachmentIds == null || attachmentIds.isEmpty()) {
            return;
        }
        // Works on a copy so the caller's list is untouched; every id found in any link table is
        // struck from the copy.
        ArrayList<Long> unused = new ArrayList<>(attachmentIds);
        for (Entity entity : Entity.getEntities()) {
            for (Field field : entity.getFields()) {
                JSONObject link = field.getLink();
                // Every field of every entity that refers to the attachment entity through a link
                // table is searched, so an id kept by any record of any module survives.
                if (link != null && "attachment".equals(field.getRefEntityName())) {// No I18N
                    Iterator rows = DataAccess.get(link.getString("table"), new Criteria(Column.getColumn(link.getString("table"), link.getString("ref_column")), attachmentIds.toArray(), QueryConstants.IN)).getRows(link.getString("table"));// No I18N
                    while (rows.hasNext()) {
                        // One occurrence is removed per link row: input [4, 5] with only 4 in a
                        // link table leaves [5] to delete.
                        unused.remove(((Row) rows.next()).getLong(link.getString("ref_column")));// No I18N
                    }
                }
            }
        }
        if (unused.isEmpty()) {
            return;
        }
        // The rows are read before they are deleted because their ATTACHMENTPATH is needed to find
        // each file; the files go first, then the rows by the same id criteria.
        DataObject attachments = DataAccess.get("SDeskAttachment", getIdCriteria("SDeskAttachment", unused));// No I18N
        Iterator rows = attachments.getRows("SDeskAttachment");// No I18N
        while (rows.hasNext()) {
            new File(InlineImageUtil.getAbsolutePath(((Row) rows.next()).getString("ATTACHMENTPATH"))).delete();// No I18N
        }
        DataAccess.delete(getIdCriteria("SDeskAttachment", unused));// No I18N
    }

    /**
     * Links the attachments to the record through the API: an update of the record's attachment
     * field (at the URL when given).
     */
    public APIResult handleAttachments(ArrayList<Long> attachmentIds, String url, String entityName, Long entityId, Long userId, String fieldName) throws Exception
    {
        // For ids [12, 13] this builds {fieldName: [{"id": 12}, {"id": 13}]} as the update input.
        JSONArray attachments = new JSONArray();
        for (Long id : attachmentIds) {
            attachments.put(new JSONObject().put("id", id));// No I18N
        }
        JSONObject input = new JSONObject().put(fieldName, attachments);
        // Authorization is skipped (the true after userId), and a null url is built from the
        // entity name and id. The result of the returned APIRequest is passed back, and an
        // exception from the handler reaches the caller.
        return SDPAPIUtil.invokeUpdateAPI(entityName, entityId, url, input, userId, true, false, false, false, null, false, true).result;
    }

    /**
     * Records the attachments as the module's (and, when not known yet, as uploaded by the user).
     */
    public void updateAttachmentModule(ArrayList<Long> attachmentIds, String module, Long userId) throws Exception
    {
        if (attachmentIds == null || attachmentIds.isEmpty()) {
            return;
        }
        // All existing info rows are fetched in one query, then each id is looked up in that
        // DataObject in memory.
        DataObject infos = DataAccess.get("SDeskAttachmentInfo", getIdCriteria("SDeskAttachmentInfo", attachmentIds));// No I18N
        DataObject added = DataAccess.constructDataObject();
        for (Long id : attachmentIds) {
            Row row = infos.getRow("SDeskAttachmentInfo", new Criteria(Column.getColumn("SDeskAttachmentInfo", "ATTACHMENTID"), id, QueryConstants.EQUAL));// No I18N
            // An id with no info row gets a new row owned by the given user; an existing row keeps
            // its creator and only its module changes. For ids [1, 2] with a row only for 1, row 1
            // is updated and row 2 is added under userId.
            if (row == null) {
                row = new Row("SDeskAttachmentInfo");// No I18N
                row.set("ATTACHMENTID", id);// No I18N
                row.set("CREATEDBY", userId);// No I18N
                row.set("CREATEDTIME", System.currentTimeMillis());// No I18N
                row.set("MODULE", module);// No I18N
                added.addRow(row);
            } else {
                row.set("MODULE", module);// No I18N
                infos.updateRow(row);
            }
        }
        // Updates are written first, and new rows are added only when there are any.
        DataAccess.update(infos);
        if (!added.isEmpty()) {
            DataAccess.add(added);
        }
    }

    public BufferedInputStream getBufferedInputStreamForResponse(FileResponse fileResponse, File file) throws Exception
    {
        // The caller owns the stream and must close it; FileInputStream throws when the file is
        // missing or unreadable.
        return new BufferedInputStream(new FileInputStream(file));
    }

    private static Criteria getIdCriteria(String table, ArrayList<Long> attachmentIds)
    {
        // Matches the ATTACHMENTID column of the named table against every id of the list.
        return new Criteria(Column.getColumn(table, "ATTACHMENTID"), attachmentIds.toArray(), QueryConstants.IN);// No I18N
    }
}
