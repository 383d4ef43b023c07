/*
 * Loads every API entity from a JSON resource once, in a static block, and indexes each one under
 * its name and under its plural, so either form can be resolved. Each Entity builds its Field
 * objects from its "fields" spec and makes one APIHandler on first use. All look-ups read maps
 * that are filled only while the class loads. An empty answer can mean the metadata failed to
 * load, so callers should check isInitialized.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * An API entity, declared in /v3api/entities.json: entity name -> {plural, table, key, group,
 * handler, fields: {field -> column | {column, ref, default, internal}}}. The metadata is read once,
 * when the class is loaded; until then (or if it cannot be read) the framework is not initialized.
 */
public class Entity
{
    private static final Logger LOGGER = Logger.getLogger(Entity.class.getName());
    private static final String METADATA = "/v3api/entities.json";// No I18N
    private static final Map<String, Entity> BY_NAME = new HashMap<>();
    /**
     * Keyed by plural. When two entities share a plural, the one met later while walking the JSON
     * keys replaces the earlier one here, but both stay in BY_NAME.
     */
    private static final Map<String, Entity> BY_PLURAL = new HashMap<>();
    /**
     * Set only after every entity has been read. If reading fails part way, the entities read so
     * far stay in both maps and this stays false.
     */
    private static boolean initialized = false;

    static {
        // A missing resource gives a null stream, so readAllBytes throws. The catch logs it, and
        // no exception escapes the static block.
        try (InputStream in = Entity.class.getResourceAsStream(METADATA)) {
            JSONObject all = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (String name : all.keySet()) {
                Entity entity = new Entity(name, all.getJSONObject(name));
                BY_NAME.put(name, entity);
                BY_PLURAL.put(entity.pluralName, entity);
            }
            initialized = true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot read the API entity metadata " + METADATA, e);// No I18N
        }
    }

    private final String name;
    private final String pluralName;
    private final String table;
    private final String keyColumn;
    private final String group;
    private final String handlerClass;
    private final Map<String, Field> fields = new LinkedHashMap<>();
    private APIHandler handler;

    private Entity(String name, JSONObject spec)
    {
        this.name = name;
        // Without "plural" the name gets an "s" added, so "request" becomes "requests".
        this.pluralName = spec.optString("plural", name + "s");// No I18N
        this.table = spec.optString("table", null);// No I18N
        this.keyColumn = spec.optString("key", null);// No I18N
        this.group = spec.optString("group", null);// No I18N
        // Absent keys stay null. A null handler class later means DefaultEntityHandler is used.
        this.handlerClass = spec.optString("handler", null);// No I18N
        JSONObject fieldSpecs = spec.optJSONObject("fields");// No I18N
        if (fieldSpecs != null) {
            // Fields keep the order in which the JSON object yields its keys. Each spec is either
            // a bare column name or an object of options.
            for (String fieldName : fieldSpecs.keySet()) {
                fields.put(fieldName, new Field(fieldName, fieldSpecs.get(fieldName)));
            }
        }
    }

    public static boolean isInitialized()
    {
        return initialized;
    }

    public static Entity getByName(String name)
    {
        return name == null ? null : BY_NAME.get(name);
    }

    public static Collection<Entity> getEntities()
    {
        return BY_NAME.values();
    }

    public static Entity getByPluralName(String pluralName)
    {
        return pluralName == null ? null : BY_PLURAL.get(pluralName);
    }

    public String getName()
    {
        return name;
    }

    public String getPluralName()
    {
        return pluralName;
    }

    public String getTable()
    {
        return table;
    }

    public String getKeyColumn()
    {
        return keyColumn;
    }

    public String getGroup()
    {
        return group;
    }

    public Field getFieldByName(String fieldName)
    {
        return fields.get(fieldName);
    }

    public Collection<Field> getFields()
    {
        return fields.values();
    }

    /**
     * The entity's handler (the declared class, else the default handler), made once.
     */
    public synchronized APIHandler getHandlerInstance() throws Exception
    {
        if (handler == null) {
            // A declared handler class needs a public constructor taking an Entity. If making it
            // throws, handler stays null and the next call tries again. The lock ensures that
            // concurrent first calls share one instance.
            handler = handlerClass == null ? new DefaultEntityHandler(this) : (APIHandler) Class.forName(handlerClass).getConstructor(Entity.class).newInstance(this);
        }
        return handler;
    }
}
