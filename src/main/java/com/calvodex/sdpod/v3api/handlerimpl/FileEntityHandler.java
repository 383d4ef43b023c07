/*
 * Serves the files of stored media and attachments and gives each record the URL its file is
 * fetched from. A GET of a media record, or the "download" GET of an attachment, goes through
 * getFile, which finds the record's bean and returns the file at the record's "path" under the
 * record's "name". Every bean built through toBean gets a "content-url" under the record it
 * belongs to, whenever the record names that owner.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

/**
 * Stored files (media and attachments): each record carries the "content-url" it is shown at
 * under the record it belongs to. A media record is read as its file; an attachment is read as its
 * file through ".../attachments/<id>/download".
 */
public class FileEntityHandler extends DefaultEntityHandler
{
    public FileEntityHandler(Entity entity)
    {
        super(entity);
    }

    @Override
    protected EntityOrRelationshipResponse get(APIRequest request) throws Exception
    {
        // A media record is answered with its file, not its JSON; every other entity gets the
        // default record response.
        return "media".equals(entity.getName()) ? getFile(request) : super.get(request);// No I18N
    }

    @Override
    protected EntityOrRelationshipResponse handleConvenienceOperation(APIRequest request) throws Exception
    {
        // A GET of ".../attachments/12/download" is parsed into the operation name "download_get",
        // so it reaches here with the attachment id 12.
        if ("download_get".equals(request.convenienceOperationName)) {// No I18N
            return getFile(request);
        }
        return super.handleConvenienceOperation(request);
    }

    private FileResponse getFile(APIRequest request) throws Exception
    {
        EntityBeanObject bean = getBean(requireId(request));
        // 4008 is the same code the path checks throw for an id with no record.
        if (bean == null) {
            throw new SDPAPIException(4008);
        }
        FileResponse response = new FileResponse(entity.getName(), InlineImageUtil.getAbsolutePath(bean.getString("path")), bean.getString("name"));// No I18N
        // A null content_type is passed on as null rather than read as a string.
        response.setContentType(bean.isNull("content_type") ? null : bean.getString("content_type"));// No I18N
        return response;
    }

    @Override
    protected EntityBeanObject toBean(Row row) throws Exception
    {
        EntityBeanObject bean = super.toBean(row);
        // Both "module" and "module_id" must be set, and the module must name a known entity, or
        // the bean gets no "content-url".
        Entity owner = bean.isNull("module") ? null : Entity.getByName(bean.getString("module"));// No I18N
        if (owner != null && !bean.isNull("module_id")) {// No I18N
            // For example, an owner with plural name P, module_id 7 and attachment id 12 give
            // "/api/v3/P/7/attachments/12/download"; a media record gets the same URL without
            // "/download".
            String url = "/api/v3/" + owner.getPluralName() + "/" + bean.get("module_id") + "/" + entity.getPluralName() + "/" + bean.getString("id");// No I18N
            bean.put("content-url", "attachment".equals(entity.getName()) ? url + "/download" : url);// No I18N
        }
        return bean;
    }
}
