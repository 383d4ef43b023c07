/*
 * Runs the API calls for an entity whose metadata names one table and one key column.
 * handleAPICall checks authorization, dispatches on the operation and turns any exception into a
 * failure message. Reads go through search, which issues one select and converts each row with
 * toBean; column-less reference fields are then filled from child entities, either through their
 * module columns or through a link table. Writes build or update a Row, then call linkChildren and
 * drop the record's cached ETags. Filters are translated field by field into Criteria in each
 * column's stored type.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.etag.ETagStore;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles the calls on an entity stored in one table: get, list (paged, searched, sorted), add,
 * update and delete, each field read from and written to its column. Entities with more to do
 * extend it.
 */
public class DefaultEntityHandler implements APIHandler
{
    private static final Logger LOGGER = Logger.getLogger(DefaultEntityHandler.class.getName());
    /**
     * Its table, key column and fields drive every query and row this handler builds.
     */
    protected final Entity entity;

    public DefaultEntityHandler(Entity entity)
    {
        this.entity = entity;
    }

    /**
     * A failure is answered in the response's messages, not thrown.
     */
    @Override
    public void handleAPICall(APIRequest request) throws Exception
    {
        // Collects the failure, if there is one, so that success and failure both leave a response
        // on the request.
        EntityMessages messages = new EntityMessages();
        EntityOrRelationshipResponse er = null;
        try {
            checkAuthorization(request);
            // A convenience operation is checked first, so it takes precedence even when an
            // operation is also set.
            if (request.convenienceOperationName != null) {
                er = handleConvenienceOperation(request);
            } else if (request.operation == null) {
                throw new SDPAPIException(4007);
            } else {
                switch (request.operation) {
                    case GET:
                        // A GET without an id lists records, and a GET with an id fetches one.
                        er = request.entityId == null ? list(request) : get(request);
                        break;
                    case ADD:
                        er = response(add(request, getRecordInput(request)));
                        break;
                    case UPDATE:
                        er = response(update(request, requireId(request), getRecordInput(request)));
                        break;
                    // Every operation other than GET, ADD and UPDATE is treated as a delete, which
                    // still requires an id.
                    default:
                        delete(request, requireId(request));
                        er = new EntityOrRelationshipResponse(entity.getName());
                        break;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "API call on {0} failed: {1}", new Object[]{entity.getName(), e.toString()});// No I18N
            LOGGER.log(Level.FINE, "API call failure", e);// No I18N
            // If the failure happened before a response was built, a bare response for the entity
            // is made so the messages have somewhere to go.
            er = er != null ? er : new EntityOrRelationshipResponse(entity.getName());
            // Exceptions are recorded and not rethrown, so callers see failures only through the
            // response.
            messages.addFailure(e);
        }
        // Runs on both paths, so request.er and request.result are always set when no Error
        // escapes.
        er.addMessages(messages);
        request.er = er;
        request.result = new APIResult(er);
    }

    /**
     * Only administrators (SDAdmin) change the entities of the Admin group, unless the call skips
     * authorization.
     */
    protected void checkAuthorization(APIRequest request) throws Exception
    {
        // All four checks must hold before the call is refused. GETs always pass, and a call with
        // no user id on an Admin-group entity is refused.
        if (!request.requestPolicy.skipAuthorization && "Admin".equals(entity.getGroup()) && request.operation != EntityOperation.GET// No I18N
                && (request.userId == null || !MDHUsers.getInstance().getRolesForUser(request.userId).contains("SDAdmin"))) {// No I18N
            throw new SDPAPIException(4002);
        }
    }

    /**
     * No convenience operation unless a subclass has one.
     */
    protected EntityOrRelationshipResponse handleConvenienceOperation(APIRequest request) throws Exception
    {
        // A plain entity has no convenience operations, so any such call ends as a failure
        // message.
        throw new SDPAPIException(4007);
    }

    protected EntityOrRelationshipResponse response(Object data)
    {
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
        er.setData(data);
        return er;
    }

    protected Long requireId(APIRequest request) throws SDPAPIException
    {
        if (request.entityId == null) {
            throw new SDPAPIException(4007);
        }
        return request.entityId;
    }

    /**
     * The record sent as {"<entity>": {...}}, or the input itself.
     */
    protected JSONObject getRecordInput(APIRequest request)
    {
        // With input {"request": {"subject": "x"}} on the entity "request", the inner object is
        // used. Plain {"subject": "x"} is taken as it is. inputData must not be null.
        JSONObject record = request.inputData.optJSONObject(entity.getName());
        return record != null ? record : request.inputData;
    }

    protected EntityOrRelationshipResponse get(APIRequest request) throws Exception
    {
        EntityBeanObject bean = getBean(request.entityId);
        if (bean == null) {
            throw new SDPAPIException(4008);
        }
        EntityOrRelationshipResponse er = response(bean);
        // The tag is the quoted hex hashCode of the bean's string form, so unchanged content gives
        // the same tag. It is stored with no operation, which is the tag the three-argument
        // isETagValid checks.
        String eTag = "\"" + Integer.toHexString(bean.toString().hashCode()) + "\"";
        ETagStore.putETag(entity, request.entityId, null, eTag);
        er.setETag(eTag);
        return er;
    }

    /**
     * list_info: row_count (default 100), start_index (1-based), search_criteria, sort_field,
     * sort_order; any other input key naming a field is an equality filter.
     */
    protected ListResponse list(APIRequest request) throws Exception
    {
        JSONObject listInfo = request.inputData.optJSONObject("list_info");// No I18N
        listInfo = listInfo != null ? listInfo : new JSONObject();
        // A missing list_info behaves as an empty one, which gives 100 rows starting from row 1.
        int rowCount = listInfo.optInt("row_count", 100);// No I18N
        int startIndex = listInfo.optInt("start_index", 1);// No I18N
        Criteria criteria = listInfo.has("search_criteria") ? getCriteria(RuleParser.fromJSON(listInfo.get("search_criteria"))) : null;// No I18N
        // Every top-level input key that names a stored field adds an equality filter, ANDed onto
        // any search_criteria. Fields without a column are ignored here.
        for (String key : request.inputData.keySet()) {
            Field field = entity.getFieldByName(key);
            if (field != null && field.getColumn() != null) {
                Criteria filter = getCriteria(new Operation(key, Operation.Conditions.IS, request.inputData.get(key), false));
                criteria = criteria == null ? filter : criteria.and(filter);
            }
        }
        Field sortField = entity.getFieldByName(listInfo.optString("sort_field"));// No I18N
        // A sort_field naming no stored field falls back to the key column. Any sort_order other
        // than "desc", case-insensitive, sorts ascending.
        String sortColumn = sortField != null && sortField.getColumn() != null ? sortField.getColumn() : entity.getKeyColumn();
        boolean ascending = !"desc".equalsIgnoreCase(listInfo.optString("sort_order"));// No I18N
        // One extra row is fetched only to detect more pages. With row_count 10, 11 rows are asked
        // for; if 11 come back, 10 are returned and has_more_rows is true.
        List<EntityBeanObject> beans = search(criteria, sortColumn, ascending, startIndex, rowCount + 1);
        ListResponse response = new ListResponse(entity.getPluralName());
        for (int i = 0; i < beans.size() && i < rowCount; i++) {
            response.getRecords().put(beans.get(i));
        }
        JSONObject resultInfo = new JSONObject();
        resultInfo.put("has_more_rows", beans.size() > rowCount);// No I18N
        resultInfo.put("start_index", startIndex);// No I18N
        // Reports the number of rows actually returned, which is at most row_count.
        resultInfo.put("row_count", Math.min(beans.size(), rowCount));// No I18N
        response.setListInfo(resultInfo);
        return response;
    }

    protected EntityBeanObject add(APIRequest request, JSONObject record) throws Exception
    {
        // Writes every stored field except the key column. Input values go through toColumnValue,
        // and absent fields get their declared default if there is one.
        Row row = new Row(entity.getTable());
        for (Field field : entity.getFields()) {
            if (field.getColumn() != null && !field.getColumn().equals(entity.getKeyColumn())) {
                if (record.has(field.getName())) {
                    row.set(field.getColumn(), toColumnValue(field, record.get(field.getName())));
                } else if (field.getDefaultValue() != null) {
                    row.set(field.getColumn(), field.getDefaultValue());
                }
            }
        }
        DataObject dataObject = DataAccess.constructDataObject();
        dataObject.addRow(row);
        DataAccess.add(dataObject);
        // The new key is read back from the same row after it is added, and it is then used for
        // linking and for the final fetch.
        Long id = row.getLong(entity.getKeyColumn());
        // If linking children fails, the just-added row is deleted before the exception is
        // rethrown, so a failed add leaves no main record behind.
        try {
            linkChildren(id, record);
        } catch (Exception e) {
            DataAccess.delete(getKeyCriteria(id));
            throw e;
        }
        return getBean(id);
    }

    protected EntityBeanObject update(APIRequest request, Long id, JSONObject record) throws Exception
    {
        // Loads the current row first, so a missing record fails before anything is written.
        DataObject dataObject = DataAccess.get(entity.getTable(), getKeyCriteria(id));
        Row row = dataObject.getRow(entity.getTable());
        if (row == null) {
            throw new SDPAPIException(4008);
        }
        for (Field field : entity.getFields()) {
            // Only fields present in the input change, and the key column is never overwritten.
            if (field.getColumn() != null && record.has(field.getName()) && !field.getColumn().equals(entity.getKeyColumn())) {
                row.set(field.getColumn(), toColumnValue(field, record.get(field.getName())));
            }
        }
        dataObject.updateRow(row);
        DataAccess.update(dataObject);
        linkChildren(id, record);
        // Tags are dropped after both the row and the links are written, so an If-None-Match sent
        // earlier no longer matches.
        ETagStore.removeETags(entity, id);
        return getBean(id);
    }

    protected void delete(APIRequest request, Long id) throws Exception
    {
        // A delete that removes no rows is reported as not found, and tags are cleared only after
        // a delete that removed something.
        if (DataAccess.delete(getKeyCriteria(id)) == 0) {
            throw new SDPAPIException(4008);
        }
        ETagStore.removeETags(entity, id);
    }

    /**
     * The record with the id, or null when there is none.
     */
    public EntityBeanObject getBean(Long id) throws Exception
    {
        // Asks for one row starting at 1 by key equality, so there is at most one result.
        List<EntityBeanObject> beans = search(getKeyCriteria(id), entity.getKeyColumn(), true, 1, 1);
        return beans.isEmpty() ? null : beans.get(0);
    }

    /**
     * The first record the rule matches, or null.
     */
    public EntityBeanObject searchAndGet(Rule rule) throws Exception
    {
        List<EntityBeanObject> beans = search(getCriteria(rule.getExpression()), entity.getKeyColumn(), true, 1, 1);
        return beans.isEmpty() ? null : beans.get(0);
    }

    /**
     * An inline image of a record may be copied when the record and the image exist.
     */
    public boolean canCopyInlineMedia(String apiPath, EntityBeanObject parentBean, Long imageId, Map<String, String> imgSrcVsToken, NavigationInfo navigationInfo, Long userId) throws Exception
    {
        // With no bean given, the parent is loaded through its own handler, which then requires
        // navigationInfo. Both handlers must be DefaultEntityHandler instances for the casts to
        // succeed.
        if (parentBean == null) {
            parentBean = ((DefaultEntityHandler) navigationInfo.getParentEntity().getHandlerInstance()).getBean(navigationInfo.getParentId());
        }
        // Also requires a "media" entity to be declared, and the image id to exist as a media
        // record.
        return parentBean != null && ((DefaultEntityHandler) Entity.getByName("media").getHandlerInstance()).getBean(imageId) != null;// No I18N
    }

    /**
     * The records matching the criteria (all when null), sorted, from the 1-based start; a count of
     * -1 takes all of them.
     */
    public List<EntityBeanObject> search(Criteria criteria, String sortColumn, boolean ascending, int startIndex, int count) throws Exception
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable(entity.getTable()));
        // Selects all columns, so toBean can read any field's column.
        query.addSelectColumn(Column.getColumn(entity.getTable(), "*"));
        if (criteria != null) {
            query.setCriteria(criteria);
        }
        // A sort is always applied, which keeps paging by Range stable between calls.
        query.addSortColumn(new SortColumn(Column.getColumn(entity.getTable(), sortColumn), ascending));
        // Range takes the 1-based start and the count unchanged. Callers pass -1 for all rows.
        query.setRange(new Range(startIndex, count));
        DataObject dataObject = DataAccess.get(query);
        List<EntityBeanObject> beans = new ArrayList<>();
        Iterator rows = dataObject.getRows(entity.getTable());
        while (rows.hasNext()) {
            beans.add(toBean((Row) rows.next()));
        }
        return beans;
    }

    /**
     * The API form of a stored row: "id", each stored field, each reference as {"id"} and each
     * linked record (see Field).
     */
    protected EntityBeanObject toBean(Row row) throws Exception
    {
        EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
        Long id = row.getLong(entity.getKeyColumn());
        // The key is always sent as a string, so key 42 becomes "42".
        bean.put("id", String.valueOf(id));// No I18N
        for (Field field : entity.getFields()) {
            if (field.getColumn() != null) {
                Object value = row.get(field.getColumn());
                if (value == null) {
                    // A null column is sent as JSON null, so the key is still present in the bean.
                    bean.put(field.getName(), JSONObject.NULL);
                } else if (field.isReference()) {
                    // A reference stored in a column is sent only as its id, so 7 becomes {"id":
                    // "7"}, with no lookup of the referenced record.
                    bean.put(field.getName(), new JSONObject().put("id", String.valueOf(value)));// No I18N
                } else {
                    bean.put(field.getName(), field.fromColumnValue(value));
                }
            } else if (field.isReference()) {
                // Column-less reference fields are filled from child records. Column-less fields
                // that are not references are left out.
                putLinkedRecords(bean, field, id);
            }
        }
        return bean;
    }

    private void putLinkedRecords(EntityBeanObject bean, Field field, Long id) throws Exception
    {
        Entity child = Entity.getByName(field.getRefEntityName());
        // Child records are read only when the field has a link table or the child declares a
        // "module" field. Otherwise the key is left out.
        if (child == null || (field.getLink() == null && child.getFieldByName("module") == null)) {// No I18N
            return;
        }
        DefaultEntityHandler childHandler = (DefaultEntityHandler) child.getHandlerInstance();
        Criteria criteria = field.getLink() != null ? getLinkTableCriteria(child, field.getLink(), id) : getLinkCriteria(child, field, id);
        // A null criteria means the link table pairs nothing with this record. The field then gets
        // an empty array, even when it is single-valued.
        if (criteria == null) {
            bean.put(field.getName(), new JSONArray());
            return;
        }
        // A many-valued field takes every match, and a single one takes the match with the lowest
        // key.
        List<EntityBeanObject> children = childHandler.search(criteria, child.getKeyColumn(), true, 1, field.isMany() ? -1 : 1);
        if (field.isMany()) {
            bean.put(field.getName(), new JSONArray(children));
        } else if (!children.isEmpty()) {
            bean.put(field.getName(), children.get(0));
        } else if (field.getDefaultValue() != null) {
            // With no matching child, a single field with a default is sent as {"content-url":
            // default}. Without a default, the key is omitted.
            bean.put(field.getName(), new JSONObject().put("content-url", field.getDefaultValue()));// No I18N
        }
    }

    /**
     * The other entity's records the link table pairs with this record, or null when none.
     */
    private Criteria getLinkTableCriteria(Entity child, JSONObject link, Long id) throws Exception
    {
        List<Object> ids = new ArrayList<>();
        // Reads the link table rows whose column equals this record's id and collects their
        // ref_column values. For example, rows (5, 11) and (5, 12) give the child key IN (11, 12).
        Iterator rows = DataAccess.get(link.getString("table"), new Criteria(Column.getColumn(link.getString("table"), link.getString("column")), id, QueryConstants.EQUAL)).getRows(link.getString("table"));// No I18N
        while (rows.hasNext()) {
            ids.add(((Row) rows.next()).get(link.getString("ref_column")));// No I18N
        }
        return ids.isEmpty() ? null : new Criteria(Column.getColumn(child.getTable(), child.getKeyColumn()), ids.toArray(), QueryConstants.IN);
    }

    /**
     * The other entity's records pointing at this record (through the field, when they keep it).
     */
    private Criteria getLinkCriteria(Entity child, Field field, Long id)
    {
        // Matches children whose module is this entity's name and whose module_id is this id. A
        // child that declares "module" is expected to declare "module_id" too.
        Criteria criteria = new Criteria(Column.getColumn(child.getTable(), child.getFieldByName("module").getColumn()), entity.getName(), QueryConstants.EQUAL);// No I18N
        criteria = criteria.and(new Criteria(Column.getColumn(child.getTable(), child.getFieldByName("module_id").getColumn()), id, QueryConstants.EQUAL));// No I18N
        Field linkField = child.getFieldByName("field");// No I18N
        // When the child keeps a "field" column, the match is narrowed to this field, so two
        // fields linking the same child entity stay apart.
        return linkField == null ? criteria : criteria.and(new Criteria(Column.getColumn(child.getTable(), linkField.getColumn()), field.getName(), QueryConstants.EQUAL));
    }

    /**
     * Points the records named in the input's linked fields ([{"id"}] or {"id"}) at this record.
     */
    private void linkChildren(Long id, JSONObject record) throws Exception
    {
        for (Field field : entity.getFields()) {
            // Only column-less references can be linked. Reference fields that have a column are
            // written to that column in add and update instead.
            Entity child = field.isReference() && field.getColumn() == null ? Entity.getByName(field.getRefEntityName()) : null;
            if (child == null || !record.has(field.getName()) || (field.getLink() == null && child.getFieldByName("module") == null)) {// No I18N
                continue;
            }
            Object value = record.get(field.getName());
            // A single value is wrapped, so "docs": {"id": 11} and "docs": [{"id": 11}] are
            // handled the same way.
            JSONArray ids = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value);
            DefaultEntityHandler childHandler = (DefaultEntityHandler) child.getHandlerInstance();
            // The same module, module_id and field values that getLinkCriteria matches on are
            // written to each child.
            JSONObject link = new JSONObject().put("module", entity.getName()).put("module_id", id).put("field", field.getName());// No I18N
            DataObject linkRows = DataAccess.constructDataObject();
            for (int i = 0; i < ids.length(); i++) {
                // Each element may be {"id": ...} or a bare id, so [{"id": "11"}, 12] gives
                // children 11 and 12.
                Long childId = Long.valueOf((ids.get(i) instanceof JSONObject ? ids.getJSONObject(i).get("id") : ids.get(i)).toString());// No I18N
                // A missing child stops the whole call with an exception. Children handled earlier
                // in the loop keep their changes.
                if (childHandler.getBean(childId) == null) {
                    throw new SDPAPIException("No " + child.getName() + " " + childId, 4008);// No I18N
                }
                if (field.getLink() == null) {
                    // Goes through the child's own update, which writes only the fields the child
                    // declares and clears the child's ETags. Existing links are added to, never
                    // removed.
                    childHandler.update(null, childId, link);
                } else {
                    addLinkRow(linkRows, field.getLink(), id, childId);
                }
            }
            // Each field's new link-table rows are written together in one add, after every id in
            // it has been checked.
            if (!linkRows.isEmpty()) {
                DataAccess.add(linkRows);
            }
        }
    }

    private static void addLinkRow(DataObject linkRows, JSONObject link, Long id, Long childId) throws Exception
    {
        String table = link.getString("table");// No I18N
        Criteria pair = new Criteria(Column.getColumn(table, link.getString("column")), id, QueryConstants.EQUAL);// No I18N
        pair = pair.and(new Criteria(Column.getColumn(table, link.getString("ref_column")), childId, QueryConstants.EQUAL));// No I18N
        // Only a pair not already stored in the database is queued, so re-sending an existing link
        // adds no duplicate row.
        if (DataAccess.get(table, pair).isEmpty()) {
            Row row = new Row(table);
            row.set(link.getString("column"), id);// No I18N
            row.set(link.getString("ref_column"), childId);// No I18N
            linkRows.addRow(row);
        }
    }

    protected Criteria getKeyCriteria(Long id)
    {
        return new Criteria(Column.getColumn(entity.getTable(), entity.getKeyColumn()), id, QueryConstants.EQUAL);
    }

    /**
     * The stored value of an API value: a reference's id, a mapped value, or the value as is.
     */
    protected Object toColumnValue(Field field, Object value)
    {
        // Both Java null and JSON null are stored as null.
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            // An object gives its "id", or else its "name", so {"name": "High"} becomes "High"
            // before any values mapping.
            value = json.has("id") ? json.get("id") : json.opt("name");// No I18N
        }
        // A null field, as for a search on "id", leaves the value unmapped.
        return field == null ? value : field.toColumnValue(value);
    }

    /**
     * The query criteria of a search expression over this entity's fields.
     */
    protected Criteria getCriteria(Operation operation) throws SDPAPIException
    {
        Field field = entity.getFieldByName(operation.getField());
        // "id" always means the key column. An unknown field, or a field without a column, cannot
        // be searched.
        String columnName = "id".equals(operation.getField()) ? entity.getKeyColumn() : field != null ? field.getColumn() : null;// No I18N
        if (columnName == null) {
            throw new SDPAPIException("Field cannot be searched: " + operation.getField(), 4001);// No I18N
        }
        Column column = Column.getColumn(entity.getTable(), columnName);
        Criteria criteria;
        Object value = operation.getValue();
        switch (operation.getCondition()) {
            case IN:
            case NOTIN:
                // A single value is wrapped, and each element is mapped and converted to the
                // column's type.
                JSONArray array = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value);
                Object[] values = new Object[array.length()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = convert(columnName, toColumnValue(field, array.get(i)));
                }
                criteria = new Criteria(column, values, operation.getCondition() == Operation.Conditions.IN ? QueryConstants.IN : QueryConstants.NOT_IN);
                break;
            case BETWEEN:
                // The value must be an array of two bounds, both inclusive. The bounds are
                // converted but not mapped through "values".
                JSONArray range = (JSONArray) value;
                criteria = new Criteria(column, convert(columnName, range.get(0)), QueryConstants.GREATER_EQUAL).and(new Criteria(column, convert(columnName, range.get(1)), QueryConstants.LESS_EQUAL));
                break;
            case LIKE:
            case NOTLIKE:
            case SW:
            case EW:
                String text = String.valueOf(value instanceof JSONArray ? ((JSONArray) value).get(0) : value);
                // For the text "abc", SW gives "abc*", EW gives "*abc", and LIKE and NOTLIKE give
                // "*abc*". An array uses only its first element.
                String pattern = operation.getCondition() == Operation.Conditions.SW ? text + "*" : operation.getCondition() == Operation.Conditions.EW ? "*" + text : "*" + text + "*";
                criteria = new Criteria(column, pattern, operation.getCondition() == Operation.Conditions.NOTLIKE ? QueryConstants.NOT_LIKE : QueryConstants.LIKE, false);
                break;
            default:
                criteria = new Criteria(column, convert(columnName, toColumnValue(field, value)), getComparator(operation.getCondition()));
                break;
        }
        // Children are combined left to right, each by its own flag. A, then B marked OR, then C
        // gives ((A or B) and C).
        for (Operation child : operation.getChildren()) {
            Criteria childCriteria = getCriteria(child);
            criteria = child.isOrWithPrevious() ? criteria.or(childCriteria) : criteria.and(childCriteria);
        }
        return criteria;
    }

    private static int getComparator(Operation.Conditions condition)
    {
        switch (condition) {
            case IS_NOT:
                return QueryConstants.NOT_EQUAL;
            case LT:
                return QueryConstants.LESS_THAN;
            case LTE:
                return QueryConstants.LESS_EQUAL;
            case GT:
                return QueryConstants.GREATER_THAN;
            case GTE:
                return QueryConstants.GREATER_EQUAL;
            default:
                // IS, and any condition not listed, compares for equality.
                return QueryConstants.EQUAL;
        }
    }

    /**
     * A search value in its column's type, e.g. "true" for a boolean column.
     */
    private Object convert(String columnName, Object value)
    {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        // Uses the table metadata to coerce the value. With no table or column definition, the
        // value is used as it is.
        TableDefinition definition = MetaDataUtil.getTableDefinitionByName(entity.getTable());
        ColumnDefinition column = definition == null ? null : definition.getColumnDefinitionByName(columnName);
        return column == null ? value : column.convert(value);
    }
}
