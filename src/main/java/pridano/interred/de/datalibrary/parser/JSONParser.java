/*
 * Turns a JSON response string into a ResponseObject that holds a tree of DataObjectRefactored
 * nodes. The public entry point parses the text and passes its "data" object to a recursive
 * builder. For each node, the builder takes a type from the first key, steps into that key's
 * object, and then attaches content, child nodes from "items" or "rows", and meta. Content and
 * meta start as instances filled by the reflective Deserializer from matching string keys. The
 * meta builder then adds list, badge and layout values itself. JSON errors below the top level are
 * swallowed and leave fields or nodes unset.
 */
package pridano.interred.de.datalibrary.parser;

import pridano.interred.de.datalibrary.data.DataObjectContentRefactored;
import pridano.interred.de.datalibrary.data.DataObjectMetaRefactored;
import pridano.interred.de.datalibrary.data.DataObjectRefactored;
import pridano.interred.de.datalibrary.data.ResponseObject;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {
    public static ResponseObject transformJsonToDataObject(String json){
        // Every "default" substring is replaced, in keys and values alike, so "is_default" also
        // becomes "is__default". A key "default" can then match a field named "_default", since
        // "default" is a Java keyword and cannot be a field name. json must be non-null because
        // replace runs before any check.
        json = json.replace("default", "_default");

        ResponseObject response = new ResponseObject();
        // Starts with an empty data object, so a valid response without a usable "data" object
        // still returns a ResponseObject with an empty tree.
        response.setDataObject(new DataObjectRefactored());
        JSONObject data = null;
        JSONObject jsonObject= null;

        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            // Text that is not a JSON object makes the method return null, and the null jsonObject
            // skips every later step.
            response = null;
        }

        if (jsonObject != null)  {
            try {
                data = jsonObject.getJSONObject("data");
            } catch (JSONException ignored) {}

            if (data != null) {
                response.setDataObject(transformJsonToDataObject(data));
            }
        }

        return response;
    }
    /**
     * Builds one node. Child objects recurse through this same method, so each child goes through
     * the same type and "rows" rules.
     */
    private static DataObjectRefactored transformJsonToDataObject(JSONObject jsonObject){
        DataObjectRefactored dataObject = new DataObjectRefactored();
        String type = "";

        Iterator<String> keys = jsonObject.keys();
        if (keys.hasNext()) {
            // The type is the first key the iterator returns; other keys at this level are not
            // used to pick it.
            type = keys.next();
        }

        // An object with no keys gives an empty type, which matches no entry and is stored as -1.
        dataObject.setType(getTypeOfDataObject(type));


        // An object that holds "rows" is read at its own level. Otherwise the node's body sits
        // under the type key; for example, {"article":{"content":{…}}} gives type "article" and
        // the body is the inner object. A non-object value under that key leaves the node with
        // only its type.
        if (!jsonObject.has("rows")) {
            try { jsonObject = jsonObject.getJSONObject(type); } catch (JSONException ignored) { jsonObject = null; }
        }

        if (jsonObject != null) {
            // get content data
            if(jsonObject.has("content")) {
                JSONObject content = null;

                try { content = jsonObject.getJSONObject("content"); } catch (JSONException ignored) { }

                // Called even when content is null; the Deserializer then returns an empty
                // instance, so the node still gets a content object unless instantiation fails.
                DataObjectContentRefactored dataObjectContent = transformJsonToContentObject(content);

                // Meta nested inside "content" goes onto the content object, apart from the
                // node-level meta read further down.
                if (content != null && content.has("meta")) {
                    JSONObject meta = null;

                    try { meta = content.getJSONObject("meta"); } catch (JSONException ignored) { }

                    if (meta != null && dataObjectContent != null) {
                        dataObjectContent.setMeta(transformJsonToMetaObject(meta));
                    }

                }

                dataObject.setContent(dataObjectContent);
            }

            // get children from "items", falling back to "rows"

            if (jsonObject.has("items") || jsonObject.has("rows")) {
                JSONArray children = null;

                // When "items" is present and is an array, "rows" is ignored; "rows" is read only
                // when "items" is absent or not an array.
                try { children = jsonObject.getJSONArray("items"); } catch (JSONException ignored) {
                    try { children = jsonObject.getJSONArray("rows"); } catch (JSONException ignored1) {
                        children = null;
                    }
                }

                if (children != null) {
                    for (int i = 0; i < children.length(); i++) {
                        JSONObject child = null;

                        // Array elements that are not objects are skipped, so children.length()
                        // may exceed the number of children added.
                        try { child = children.getJSONObject(i); } catch (JSONException ignored) { }

                        if (child != null) {
                            dataObject.addChild(transformJsonToDataObject(child));
                        }
                    }
                }
            }

            // get meta data

            if(jsonObject.has("meta")) {
                JSONObject meta = null;

                try { meta = jsonObject.getJSONObject("meta"); } catch (JSONException ignored) { }

                if (meta != null) {
                    DataObjectMetaRefactored metaObject = transformJsonToMetaObject(meta);

                    dataObject.setMeta(metaObject);
                }
            }
        }
        return dataObject;

    }

    /**
     * Linear search through DataObjectRefactored.types that returns the index of the first equal
     * entry, or -1 when none matches. For example, if types were {"a","b"}, "b" would give 1 and
     * "c" would give -1.
     */
    private static int getTypeOfDataObject(String type) {
        int index = -1;
        for (int i = 0 ; i < DataObjectRefactored.types.length; i++ ) {
            if (DataObjectRefactored.types[i].equals(type)) {
                index = i;
                break;
            }
        }

        return index;
    }
    /**
     * If reflection fails, contentObject stays null, so the external entries are skipped and null
     * is returned.
     */
    private static DataObjectContentRefactored transformJsonToContentObject(JSONObject content) {
        DataObjectContentRefactored contentObject = null;

        Deserializer<DataObjectContentRefactored> deserializeHelper = new Deserializer<>();

        try { contentObject = deserializeHelper.deserializeObjectToSuperClass(content, DataObjectContentRefactored.class); }
        catch (IllegalAccessException | InstantiationException | JSONException ignored) {  }

        if (content != null) {
            if (content.has("external")) {
                JSONObject externalJsons = null;

                try { externalJsons = content.getJSONObject("external"); } catch (JSONException ignored) {  }

                if (externalJsons != null) {
                    // Each entry of "external" is added as a key and its string value; entries
                    // whose value cannot be read as a string are skipped.
                    Iterator<String> keys = externalJsons.keys();

                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = null;

                        try { value = externalJsons.getString(key); } catch (JSONException ignored) { }

                        if (key != null && value != null && contentObject != null) {
                            contentObject.addExternalData(key, value);
                        }
                    }
                }
            }
        }

        return contentObject;
    }

    private static DataObjectMetaRefactored transformJsonToMetaObject(JSONObject meta) {
        DataObjectMetaRefactored metaObject = null;

        Deserializer<DataObjectMetaRefactored> deserializeHelper = new Deserializer<>();

        try { metaObject = deserializeHelper.deserializeObjectToSuperClass(meta, DataObjectMetaRefactored.class); }
        catch (IllegalAccessException | InstantiationException | JSONException ignored) {  }

        // "badges" appears in this list but maps to no string case, so string items in it are
        // dropped. Object items count only for "badges", so objects in the other four arrays are
        // dropped.
        String[] checkArrays = { "keywords", "access_groups", "region_names", "region_ids", "badges" };

        for (String name: checkArrays) {
            if (meta.has(name)) {
                JSONArray objectList = null;
                try {
                    objectList = meta.getJSONArray(name);
                } catch (JSONException ignored) {}

                if (objectList != null) {
                    for (int i = 0; i < objectList.length(); i++) {
                        Object listItem = null;

                        try { listItem = objectList.get(i); } catch (JSONException ignored) { }

                        if (listItem != null && metaObject != null) {
                            if (listItem instanceof String) {
                                // The array name is first turned into a code, and the code then
                                // picks the adder; a code of -1 matches no case and the item is
                                // ignored.
                                int fieldCode = -1;

                                switch (name) {
                                    case "keywords":
                                        fieldCode = 0;
                                        break;
                                    case "access_groups":
                                        fieldCode = 1;
                                        break;
                                    case "region_names":
                                        fieldCode = 2;
                                        break;
                                    case "region_ids":
                                        fieldCode = 3;
                                        break;
                                }

                                switch (fieldCode) {
                                    case 0:
                                        metaObject.addKeyword((String)listItem);
                                        break;
                                    case 1:
                                        metaObject.addAccess_Group((String)listItem);
                                        break;
                                    case 2:
                                        metaObject.addRegion_name((String)listItem);
                                        break;
                                    case 3:
                                        metaObject.addRegion_id((String)listItem);
                                        break;
                                }
                            } else if (listItem instanceof JSONObject) {
                                int fieldCode = -1;

                                switch (name) {
                                    case "badges":
                                        fieldCode = 0;
                                        break;
                                }

                                 // items of MetaObject that consist of JSONObjects

                                switch (fieldCode) {
                                    case 0:
                                        // Each object in "badges" becomes one map from badge key
                                        // to that badge's string fields; for example,
                                        // {"gold":{"label":"Top"}} gives {gold → {label → Top}}.
                                        // Non-object badge values and badges with no readable
                                        // fields are left out, and addBadge is called only when at
                                        // least one badge remains.
                                        Iterator<String> badgeKeys = ((JSONObject) listItem).keys();
                                        HashMap<String, HashMap<String, String>> badges = new HashMap<>();

                                        while (badgeKeys.hasNext()) {
                                            String badgeKey = badgeKeys.next();
                                            Object badge = null;

                                            try {
                                                badge = ((JSONObject)listItem).get(badgeKey);
                                            } catch (JSONException e) {
                                                // A failed lookup is logged and leaves badge null,
                                                // so the instanceof check below skips it.
                                                e.printStackTrace();
                                            }

                                            if (badge instanceof JSONObject) {
                                                HashMap<String, String> badgeObject = new HashMap<>();

                                                Iterator<String> badgeObjectKeys = ((JSONObject) badge).keys();

                                                while (badgeObjectKeys.hasNext()) {
                                                    String badgeObjectKey = badgeObjectKeys.next();
                                                    String value = null;

                                                    try { value = ((JSONObject)badge).getString(badgeObjectKey); } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                    if (value != null) {
                                                        badgeObject.put(badgeObjectKey, value);
                                                    }
                                                }

                                                if (!badgeObject.isEmpty()) {
                                                    badges.put(badgeKey, badgeObject);
                                                }
                                            }

                                        }

                                        if (!badges.isEmpty()) {
                                            metaObject.addBadge(badges);
                                        }
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }


        // Each layout_position entry is added as a string key and value; entries whose value
        // cannot be read as a string are skipped.
        if (meta.has("layout_position")) {
            JSONObject layout_position_json = null;

            try { layout_position_json = meta.getJSONObject("layout_position"); } catch (JSONException ignored) { }

            if (layout_position_json != null) {
                Iterator<String> keys = layout_position_json.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = null;

                    try { value = layout_position_json.getString(key); } catch (JSONException ignored) { }

                    if (value != null && metaObject != null) {
                        metaObject.addLayoutPosition(key, value);
                    }
                }
            }
        }


        return metaObject;
    }

    /**
     * Creates an instance through the no-argument constructor and copies JSON values into the
     * declared fields of a single class. That class is the superclass when the target extends
     * anything other than Object, so fields declared on the target itself are then not filled.
     * With a null JSON object, the result is a bare new instance.
     */
    private static class Deserializer<T> {
        @SuppressWarnings("unchecked")
        T deserializeObjectToSuperClass(JSONObject jsonReference, Class<T> classReference) throws IllegalAccessException, InstantiationException, JSONException {
            T subClassObject = classReference.newInstance();
            final Class superClass;
            Field[] declaredFields = null;

            if (classReference.getSuperclass() != null && !classReference.getSuperclass().equals(Object.class)){
                superClass = classReference.getSuperclass();
                declaredFields = superClass.getDeclaredFields();
            } else {
                declaredFields = classReference.getDeclaredFields();
            }

            for (Field field: declaredFields) {
                String name = field.getName();

                // A field is set only when a key of exactly its name exists. It gets the key's
                // string value, or null for a JSON null, so any matched field must accept a
                // String.
                if (jsonReference != null && jsonReference.has(name)) {
                    // Private fields are opened for the assignment, and their previous
                    // accessibility is restored afterwards.
                    boolean wasAccessible = field.isAccessible();
                    field.setAccessible(true);

                    if (jsonReference.isNull(name))
                        field.set(subClassObject, null);
                    else
                        field.set(subClassObject, jsonReference.getString(name));

                    field.setAccessible(wasAccessible);
                }

            }

            return subClassObject;
        }
    }
}
