/*
 * Turns a JSON response string into a ResponseObject that holds a tree of DataObjectRefactored
 * nodes. The public entry parses the text, takes its "data" object and hands it to the private
 * recursive transform. That transform reads a type from the node's first key, then builds content,
 * children from "items" or "rows", and meta for each node. Content and meta are filled by the
 * nested Deserializer, which copies same-named keys into fields; extra passes then add the
 * external data, string lists, badge maps and layout positions that plain field copying cannot
 * carry. Parsing is lenient: most missing or wrongly typed parts are left unset instead of raising
 * an error.
 */
package elnevo.interred.de.apppublishing.utils;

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

public class JSONParser
{
	/**
	 * The rename hits every occurrence, inside values and longer words too, so "defaults" becomes
	 * "_defaults"; it lets a key spelled default match a field name, which Java cannot spell as
	 * default.
	 */
	public static ResponseObject transformJsonToDataObject(String json)
	{
		// every occurrence of "default" is renamed to "_default" before parsing
		json = json.replace("default", "_default");

		JSONObject j;
		ResponseObject resO = new ResponseObject();
		resO.setDataObject(new DataObjectRefactored());

		try
		{
			j = new JSONObject(json);
		}
		catch (JSONException e)
		{
			j = null;
			// A parse failure returns null instead of an empty response, so callers must check the
			// result for null.
			resO = null;
		}

		if (j != null)
		{
			JSONObject data = null;

			try
			{
				data = j.getJSONObject("data");
			}
			catch (JSONException e)
			{
				data = null;
			}

			if (data != null)
			{
				// Without a "data" object, the response keeps the empty DataObjectRefactored
				// created before parsing.
				resO.setDataObject(transformJsonToDataObject(data));
			}
		}

		return resO;
	}

	/**
	 * Builds one node: the first key names the type, and unless the object has "rows", the value
	 * under that key is the body holding content, items and meta. For example
	 * {"article":{"content":{...}}} reads type "article" and body {"content":{...}}, while an
	 * object with "rows" is its own body.
	 */
	private static DataObjectRefactored transformJsonToDataObject(JSONObject json)
	{
		JSONArray itemsArray = null;
		DataObjectRefactored data = new DataObjectRefactored();

		// get type string first
		String typeString = "";
		Iterator<String> keys = json.keys();

		// For an empty object the type string stays empty and the body lookup below fails, so the
		// node keeps only its type.
		if (keys.hasNext())
			typeString = keys.next();

		// set type
		data.setType(getTypeOfDataObject(typeString));

		// step into the typed object unless this is a plain row list
		if (!json.has("rows"))
		{
			try
			{
				json = json.getJSONObject(typeString);
			}
			catch (JSONException e)
			{
				// If the value under the type key is not an object, the node is returned with its
				// type only and no content, children or meta.
				json = null;
			}
		}

		if (json != null)
		{
			// add content
			if (json.has("content"))
			{
				JSONObject contentJson = null;

				try
				{
					contentJson = json.getJSONObject("content");
				}
				catch (JSONException e)
				{
					// Even with null, transformJsonToContentObject returns an empty content
					// instance, because the Deserializer skips field copying for null input.
					contentJson = null;
				}

				// content object
				DataObjectContentRefactored content = transformJsonToContentObject(contentJson);

				// add content meta object
				if (contentJson != null && contentJson.has("meta"))
				{
					JSONObject contentMetaJson = null;

					try
					{
						contentMetaJson = contentJson.getJSONObject("meta");
					}
					catch (JSONException e)
					{
						contentMetaJson = null;
					}

					if (contentMetaJson != null && content != null)
					{
						// Content meta goes through the same transform as node meta, so it gets
						// the same list, badge and layout handling.
						DataObjectMetaRefactored contentMeta = transformJsonToMetaObject(contentMetaJson);
						content.setMeta(contentMeta);
					}
				}

				// add content object
				data.setContent(content);
			}

			// add children
			if (json.has("items") || json.has("rows"))
			{
				try
				{
					// "items" wins, and "rows" is read only when "items" is absent or not an
					// array.
					itemsArray = json.getJSONArray("items");
				}
				catch (JSONException e)
				{
					try
					{
						itemsArray = json.getJSONArray("rows");
					}
					catch (JSONException e1)
					{
						itemsArray = null;
					}
				}

				if (itemsArray != null)
				{
					for (int i = 0; i < itemsArray.length(); i++)
					{
						JSONObject item = null;

						try
						{
							item = itemsArray.getJSONObject(i);
						}
						catch (JSONException e)
						{
							// Elements that are not objects are skipped without stopping the loop.
							item = null;
						}

						// finally add item to child-arraylist
						if (item != null)
						{
							// Each child recurses, so it must itself have the {type:{...}} shape
							// or carry a "rows" list.
							DataObjectRefactored child = transformJsonToDataObject(item);
							data.addChild(child);
						}
					}
				}
			}

			// add meta
			if (json.has("meta"))
			{
				JSONObject metaJson = null;

				try
				{
					metaJson = json.getJSONObject("meta");
				}
				catch (JSONException e)
				{
					metaJson = null;
				}

				if (metaJson != null)
				{
					DataObjectMetaRefactored meta = transformJsonToMetaObject(metaJson);
					data.setMeta(meta);
				}
			}
		}

		return data;
	}

	/**
	 * Linear search for the first entry equal to the name, giving its index or -1 when there is no
	 * match; with types {"a","b"}, "b" gives 1.
	 */
	private static int getTypeOfDataObject(String type)
	{
		int result = -1;

		for (int i = 0; i < DataObjectRefactored.types.length; i++)
		{
			if (DataObjectRefactored.types[i].equals(type))
			{
				result = i;
				break;
			}
		}

		return result;
	}

	private static DataObjectContentRefactored transformJsonToContentObject(JSONObject json)
	{
		DataObjectContentRefactored dataContent = null;

		// deserialize reflectively
		try
		{
			// Deserialization errors leave dataContent null, and a null content skips all external
			// data below.
			dataContent = new Deserializer<DataObjectContentRefactored>().deserializeObjectToSuperClass(json, DataObjectContentRefactored.class);

		}
		catch (IllegalAccessException | InstantiationException | JSONException e)
		{
			// handle error -> do nothing
		}

		// add external data to content
		if (json != null && json.has("external"))
		{
			JSONObject external = null;

			try
			{
				external = json.getJSONObject("external");
			}
			catch (JSONException e)
			{
				// handle error -> do nothing
			}

			if (external != null)
			{
				Iterator<String> keys = external.keys();

				while (keys.hasNext())
				{
					String key = keys.next();
					String value = null;

					try
					{
						value = external.getString(key);
					}
					catch (JSONException e)
					{
						// handle error -> do nothing
					}

					// Values that getString cannot return stay null and are skipped.
					if (key != null && value != null && dataContent != null)
						dataContent.addExternalData(key, value);
				}
			}
		}

		// return
		return dataContent;
	}

	/**
	 * The json argument must not be null, since has() is called on it directly; both callers check
	 * this first.
	 */
	private static DataObjectMetaRefactored transformJsonToMetaObject(JSONObject json)
	{
		DataObjectMetaRefactored meta = null;

		// first deserialize the plain fields
		try
		{
			meta = new Deserializer<DataObjectMetaRefactored>().deserializeObjectToSuperClass(json, DataObjectMetaRefactored.class);

		}
		catch (IllegalAccessException | InstantiationException | JSONException e)
		{
			// handle error -> do nothing
		}

		// parse arrays (i.e. access_groups)
		String[] arrays =
				{
						"keywords",
						"access_groups",
						"region_names",
						"region_ids",
						"badges",
				};

		for (String arrayName : arrays)
		{
			if (json.has(arrayName))
			{
				JSONArray array = null;

				try
				{
					array = json.getJSONArray(arrayName);
				}
				catch (JSONException e)
				{
					// handle error -> do nothing
				}

				if (array != null)
				{
					for (int i = 0; i < array.length(); i++)
					{
						// detect if string or jsonobject
						Object obj = null;

						try
						{
							obj = array.get(i);
						}
						catch (JSONException e)
						{
							// handle error -> do nothing
						}

						// A null meta means deserialization failed, so every array element is
						// dropped.
						if (obj == null || meta == null)
							continue;

						// String elements go to the list named by the array; "badges" has no
						// string case, so string badges are ignored.
						if (obj instanceof String)
						{
							switch (arrayName)
							{
								case "keywords":
									meta.addKeyword((String) obj);
									break;
								case "access_groups":
									meta.addAccess_Group((String) obj);
									break;
								case "region_names":
									meta.addRegion_name((String) obj);
									break;
								case "region_ids":
									meta.addRegion_id((String) obj);
									break;
							}
						}
						else if (obj instanceof JSONObject)
						{
							// Object elements are used only for "badges"; objects in the other
							// arrays are ignored.
							switch (arrayName)
							{
								case "badges":
									JSONObject jsonObject = (JSONObject) obj;
									Iterator<String> keys = jsonObject.keys();
									// One map is built per badge element:
									// {"new":{"label":"x","color":"y"}} becomes new → {label → x,
									// color → y}, and addBadge is called once per element.
									HashMap<String, HashMap<String, String>> hashMapOfBadges = new HashMap<>();

									while (keys.hasNext())
									{
										String key = keys.next();
										Object foundObject = null;

										try
										{
											foundObject = jsonObject.get(key);
										}
										catch (JSONException e)
										{
											// On failure foundObject stays null, fails the
											// instanceof test and the key is skipped.
											e.printStackTrace();
										}

										// detect if JSONObject
										if (foundObject instanceof JSONObject)
										{
											HashMap<String, String> hashMap = new HashMap<>();
											JSONObject jo = (JSONObject) foundObject;
											Iterator<String> keysInternal = jo.keys();

											// find strings
											while (keysInternal.hasNext())
											{
												String keyInternal = keysInternal.next();
												String foundString = null;

												try
												{
													foundString = jo.getString(keyInternal);
												}
												catch (JSONException e)
												{
													e.printStackTrace();
												}

												if (foundString != null)
													hashMap.put(keyInternal, foundString);
											}

											// add key and values to HashMap
											if (!hashMap.isEmpty())
												hashMapOfBadges.put(key, hashMap);
										}
									}

									// finally add value
									if (!hashMapOfBadges.isEmpty())
										meta.addBadge(hashMapOfBadges);
									break;
							}
						}
					}
				}
			}
		}

		// layout position
		if (json.has("layout_position"))
		{
			JSONObject layout_position = null;

			try
			{
				// A layout_position that is not an object leaves the value null and no positions
				// are added.
				layout_position = json.getJSONObject("layout_position");
			}
			catch (JSONException e)
			{
			}

			if (layout_position != null)
			{
				Iterator<String> keys = layout_position.keys();

				while (keys.hasNext())
				{
					String key = keys.next();
					String value = null;

					try
					{
						value = layout_position.getString(key);
					}
					catch (JSONException e)
					{
					}

					if (value != null && meta != null)
						meta.addLayoutPosition(key, value);
				}
			}
		}

		return meta;
	}

	private static class Deserializer<T>
	{
		/**
		 * Creates the instance with newInstance, so T needs an accessible no-argument constructor;
		 * with null JSON an unfilled instance is returned.
		 */
		T  deserializeObjectToSuperClass(JSONObject jsonObject, Class<T> extendableObject) throws IllegalAccessException, InstantiationException, JSONException
		{
			T returnObject = extendableObject.newInstance();

			Field[] allFields;

			// Only one class's declared fields are read: the direct superclass's when it is not
			// Object, otherwise the class's own. Fields declared in the class itself are not
			// filled when it has such a superclass.
			if (extendableObject.getSuperclass() != null && !extendableObject.getSuperclass().equals(Object.class))
				allFields = extendableObject.getSuperclass().getDeclaredFields();
			else
				allFields = extendableObject.getDeclaredFields();

			for (Field field : allFields)
			{
				String name = field.getName();

				// all fields are assumed to be strings
				if (jsonObject != null && jsonObject.has(name))
				{
					boolean access = field.isAccessible();
					field.setAccessible(true);

					// JSON null
					if (jsonObject.isNull(name))
						field.set(returnObject, null);
					else
						field.set(returnObject, jsonObject.getString(name));

					// set accessible to previous value
					field.setAccessible(access);
				}

			}

			return returnObject;
		}
	}
}
