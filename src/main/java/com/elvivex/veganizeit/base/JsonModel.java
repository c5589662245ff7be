/*
 * Copies data between JSON and the non-static, non-final fields of whatever subclass is
 * instantiated, using reflection to choose a conversion from each field's declared type. Each
 * constructor first resets fields to type defaults with initialize(), then overlays values from a
 * JSON string, a JSONObject or a Map through the matching initialize overload. When a present
 * value fails to convert, that overload logs the error, resets the whole object to defaults and
 * stops. toJSON walks the same fields in reverse, recursing into nested models, and toString and
 * the static serialize helpers build on it.
 */
package com.elvivex.veganizeit.base;

import android.util.Log;
import android.util.SparseArray;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for data objects whose fields are read from and written to
 * JSON through reflection.
 *
 * Data formats defined in classes inheriting from this class support
 * the instantiation with JSON (represented as {@link JSONObject}) and
 * a JSON compatible map (represented as a
 * {@link java.util.Map<String, Object>}).
 *
 * Data formats may be serialized into JSON format by calling the
 * {@code toJSON} method or be rendered into a JSON {@link String} by
 * calling the {@code toString()} method.
 */

public class JsonModel {

	/**
	 * Default constructor
	 *
	 * Leaves the instance variables untouched.
	 */
	public JsonModel() {}

	/**
	 * Constructor allowing for creation of object from JSON in
	 * {@link String} form.
	 *
	 *
	 * @param jsonData
	 *            String representation of JSON data.
	 */
	public JsonModel(String jsonData) {
		// Defaults are set before parsing so every supported field holds a non-null value even if
		// parsing fails. Because getClass() already names the subclass here, subclass fields are
		// filled, but any field initializers written in the subclass run after this constructor
		// and overwrite them.
		initialize();

		try {
			// A malformed string makes the JSONObject constructor throw before any field is
			// touched.
			initialize(new JSONObject(jsonData));

		} catch (JSONException e) {
			// Resets again so a parse failure leaves the object in the same default state as a
			// fresh instance.
			initialize();
		}
	}

	/**
	 * Constructor allowing for creation of object from a
	 * {@link java.util.Map<String,Object>} representation.
	 *
	 * This can be used to convert a JSON compatible Map to some
	 * JsonModel instance.
	 *
	 * @param data
	 *            ${@link java.util.Map} representation of the object
	 *            data.
	 *
	 */
	public JsonModel(Map<String, Object> data) {
		// The first pass matters for field types the Map overload has no branch for when the key
		// is present, such as ArrayList and SparseArray: they keep the empty collection created
		// here.
		initialize();
		initialize(data);
	}

	/**
	 * Constructor for {@link JSONObject} instantiation
	 *
	 * If reading the passed {@link JSONObject} fails, the object will be
	 * initialized to a default state.
	 *
	 * @param data
	 *            {@link JSONObject} containing data.
	 */
	public JsonModel(JSONObject data) {
		// The default pass runs first so that field types the JSON overload does not match keep a
		// defined value.
		initialize();
		initialize(data);
	}

	/**
	 * Constructor for the purpose of manually selecting to initialize fields.
	 * @param bool boolean value of true will initialize the fields.
	 */

	public JsonModel(boolean bool){
		// With false nothing is assigned, so subclass fields keep plain Java defaults: null
		// references, zero numbers and false booleans.
		if (bool){
			initialize();
		}
	}

	/**
	 * Helper serializer method that takes in a List of type JsonModel,
	 * and returns a JSONArray representation of the List.
	 * @param list list of JsonModel value.
	 * @return 	   JSONArray containing the serialized elements.
	 */
	public static JSONArray serializeArray(List<?> list){
		try {
			JSONArray serialized = new JSONArray();

			// Output positions follow input positions, so a skipped element leaves a gap; for
			// example [modelA, "x", modelB] puts modelA at 0 and modelB at 2, and JSONArray pads
			// index 1 with null.
			for (int i = 0; i < list.size(); i++) {
				Object obj = list.get(i);

				// Only JsonModel elements are serialized; other elements, including nulls, produce
				// no value of their own.
				if (obj instanceof JsonModel) {
					serialized.put(i, ((JsonModel) obj).toJSON());
				}
			}

			return serialized;
		} catch (JSONException e) {
			// Any JSONException discards the partly built array and returns an empty one.
			return new JSONArray();
		}
	}

	/**
	 * Helper serializer method that takes in a List of type JsonModel,
	 * and returns a String representation of the List.
	 * @param list list of JsonModel value.
	 * @return 	   JSON formatted string containing serialized Array.
	 */

	public static String serializeArrayToString(List<?> list){
		// An empty or all-non-model list yields "[]".
		return serializeArray(list).toString();
	}

	/**
	 * Helper serializer method that takes in map of type JsonModel,
	 * and returns a JSONObject representation of the Map.
	 *
	 * @param map 		map of JsonModel value.
	 * @return    		JSONObject containing the serialized values
	 */

	public static JSONObject serializeMap(Map<String,?> map){
		try {
			JSONObject serialized = new JSONObject();
			// Iterates the keys and looks each value up again, so a key mapped to null is handled
			// like any other non-model value.
			Iterator<String> iterator = map.keySet().iterator();
			while(iterator.hasNext()){
				String key = iterator.next();
				Object obj = map.get(key);
				// Non-JsonModel values are dropped, so their keys are absent from the result
				// rather than written as null.
				if (obj instanceof JsonModel){
					serialized.put(key, ((JsonModel) obj).toJSON());
				}
			}

			return serialized;
		} catch (JSONException e) {
			// A failure while putting any entry returns an empty object instead of a partial one.
			return new JSONObject();
		}
	}

	/**
	 * Helper serializer method that takes in map of type JsonModel,
	 * and returns a String representation of the Map.
	 * @param map containing a unique tag and value pair
	 * @return	  JSON formatted string containing serialized Map
	 */
	public static String serializeMapToString(Map<String,?> map){
		return serializeMap(map).toString();
	}

	/**
	 * Initialization of instance variables to a default state
	 *
	 * initialize() must be called in order to ensure that if there is an
	 * exception raised while initializing from some given data source (like a
	 * {@link String}, {@link Map<String,Object>} or {@link JSONObject}, then it
	 * is important to fall back on the initialize() method to ensure that they
	 * are in a valid default state.
	 */
	protected void initialize() {
		// Instantiate accessible fields.
		Field[] fields = getClass().getDeclaredFields();
		// getDeclaredFields returns only fields declared on the runtime class itself, so fields
		// inherited from an intermediate subclass are not reset here.
		for (Field field : fields) {
			// Final or static fields are skipped.
			if (Modifier.isFinal(field.getModifiers())
					|| Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			// Needed because subclass fields are usually private; without it the set calls throw
			// IllegalAccessException.
			field.setAccessible(true);
			try {
				// Types are compared exactly, so a field declared as HashMap, List or Integer
				// matches no branch and is left as it was.
				if (field.getType().equals(boolean.class)) {
					field.setBoolean(this, false);
				} else if (field.getType().equals(int.class)) {
					field.setInt(this, 0);
				} else if (field.getType().equals(long.class)) {
					field.setLong(this, (long) 0);
				} else if (field.getType().equals(double.class)) {
					field.setDouble(this, 0.0);
				} else if (field.getType().equals(String.class)) {
					field.set(this, "");
				} else if (field.getType().equals(JSONObject.class)) {
					field.set(this, new JSONObject());
				} else if (field.getType().equals(Map.class)) {
					// A field declared as Map always receives a new empty HashMap.
					Constructor<?> c;
					c = HashMap.class.getConstructor();
					field.set(this, c.newInstance());
				} else if (field.getType().equals(ArrayList.class)){
                    // ArrayList and SparseArray fields get a fresh empty instance through their
                    // public no-argument constructors.
                    Constructor<?> c = field.getType().getConstructor();
                    field.set(this, c.newInstance());
				} else if (field.getType().equals(SparseArray.class)){
					Constructor<?> c = field.getType().getConstructor();
					field.set(this, c.newInstance());
				}else if (JsonModel.class.isAssignableFrom(field.getType())) {
					// Reached for JsonModel itself and for any class below it. The nested
					// type needs a public (boolean) constructor, and passing true makes it default
					// its own fields in turn.
					Constructor<?> c = field.getType().getConstructor(boolean.class);
					// Nested models are built recursively, so a chain of model fields is defaulted
					// all the way down.
					field.set(this, c.newInstance(true));

				}
			} catch (NoSuchMethodException e) {
				// Errors are logged per field and the loop continues, so one unbuildable field
				// does not stop the others from being defaulted.
				Log.e(getClass().getSimpleName(), e.toString());
			} catch (InstantiationException e) {
				Log.e(getClass().getSimpleName(), e.toString());
			} catch (IllegalAccessException e) {
				Log.e(getClass().getSimpleName(), e.toString());
			} catch (InvocationTargetException e) {
				Log.e(getClass().getSimpleName(), field.getName() + "::" + e.toString());
			}
		}
	}

	/**
	 * Initializes the subclass from a {@link Map<String,Object>}
	 * representation of the JSON data.
	 *
	 * @param data
	 *            {@link java.util.Map} containing the deserialized data.
	 */
	protected void initialize(Map<String, Object> data) {
		// Instantiate accessible fields.
		Field[] fields = getClass().getDeclaredFields();
		// Same field set and type dispatch as initialize(), but each value is taken from the map
		// when its key is present.
		for (Field field : fields) {
			// Final or static fields are skipped.
			if (Modifier.isFinal(field.getModifiers())
					|| Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			Constructor<?> c;
			// This tests key presence, not the value, so a key mapped to null still enters the
			// typed branch below.
			if (data.containsKey(field.getName())) {

				// Set accessor for private accessors.
				field.setAccessible(true);
				try {
					if (field.getType().equals(boolean.class)) {
						Object toCheck = data.get(field.getName());
						// A boolean field accepts only a Boolean value; anything else, including
						// null or the string "true", is stored as false.
						if (toCheck != null && toCheck instanceof Boolean){
							field.set(this, toCheck);
						} else {
							field.setBoolean(this, false);
						}
					} else if (field.getType().equals(int.class)) {
						// The int branch requires the value to be a Long, which is then narrowed
						// with intValue; for example 42L becomes 42.
						field.set(this, ((Long) data.get(field.getName())).intValue());
					} else if (field.getType().equals(long.class)) {
						// field.set unboxes the value, so for a long field the map must hold a
						// Long.
						field.set(this, data.get(field.getName()));
					} else if (field.getType().equals(double.class)) {
						Object valueCheck = data.get(field.getName());
						// A whole number read as Long is widened for a double field; for example
						// 3L becomes 3.0, while a Double value is stored as is.
						if (valueCheck instanceof Long) {
							Double rdubs = ((Long) valueCheck).doubleValue();
							field.set(this, rdubs);
						} else {
							field.set(this, data.get(field.getName()));
						}
					} else if (field.getType().equals(String.class)) {
						field.set(this, data.get(field.getName()));
					} else if (field.getType().equals(JSONObject.class)) {
						field.set(this, data.get(field.getName()));
					} else if (field.getType().equals(Map.class)) {
						// The value type is read from the field's generic declaration, index 1 of
						// Map<K,V>; keys are treated as strings.
						ParameterizedType stringListType = (ParameterizedType) field
								.getGenericType();
						Type type = stringListType.getActualTypeArguments()[1];
						if (type.equals(String.class)) {
							// String, Long and Boolean maps are stored as the very map object
							// found in the input, so later changes to either one are seen by both.
							field.set(this, data.get(field.getName()));
						} else if (type.equals(Long.class)) {
							field.set(this, data.get(field.getName()));
						} else if (type.equals(Integer.class)) {
							// Integer maps are rebuilt by narrowing each Long value; for example
							// {"a": 7L} becomes {"a": 7}.
							Map<String, Long> toConvert = new HashMap<>((HashMap<String, Long>) data
									.get(field.getName()));
							Map<String,Integer> finalMap = new HashMap<>();
							for (String s : toConvert.keySet()){
								finalMap.put(s,toConvert.get(s).intValue());
							}
							field.set(this, finalMap);
						} else if (type.equals(Double.class)) {
							Map<String, Object> toCheck = new HashMap<>((HashMap<String, Object>) data
									.get(field.getName()));
							Map<String,Double> finalMap = new HashMap<>();

							for (String s: toCheck.keySet()){
								Object valueCheck = toCheck.get(s);
								// Each Long is widened to Double so the resulting map holds Double
								// values only; for example {"w": 2L} becomes {"w": 2.0}.
								if (valueCheck instanceof Long){
									Double rdubs = ((Long)toCheck.get(s)).doubleValue();
									finalMap.put(s,rdubs);
								}else if (valueCheck instanceof Double){
									finalMap.put(s,(Double) toCheck.get(s));
								} else {
									finalMap.put(s,(Double)toCheck.get(s));
								}
							}
							field.set(this, finalMap);
						} else if (type.equals(Boolean.class)) {
							field.set(this, data.get(field.getName()));
						} else {
							// Other value types are built through their Map constructor.
							Map<String, Object> m = new HashMap<>();
							Map<String, Object> d = (Map<String, Object>) data.get(field.getName());
							// Type.toString() of a class reads "class pkg.Name", so splitting on
							// the space and taking the second token yields the name for
							// Class.forName.
							Constructor<?> d_ctor = Class.forName(
									type.toString().split(" ")[1]).getConstructor(Map.class);

							for (String k : d.keySet()) {
								m.put(k, d_ctor.newInstance(d.get(k)));
							}
							field.set(this, m);
						}
					} else if (JsonModel.class.isAssignableFrom(field.getType())) {
						// A nested model needs a public (Map) constructor and receives the sub-map
						// stored under the field's name.
						c = field.getType().getConstructor(Map.class);
						field.set(this,
								c.newInstance((Map) data.get(field.getName())));
					}
				} catch (IllegalAccessException e) {
					// A reflection failure resets every field with initialize() and returns,
					// discarding values already copied from earlier fields.
					Log.e(getClass().toString(), e.toString());
					initialize();
					return;
				} catch (NoSuchMethodException e) {
					Log.e(getClass().toString(), e.toString());
					initialize();
					return;
				} catch (InvocationTargetException e) {
					Log.e(getClass().getSimpleName(), field.getName() + "::" + e.toString());
					initialize();
					return;
				} catch (InstantiationException e) {
					Log.e(getClass().toString(), e.toString());
					initialize();
					return;
				} catch (ClassNotFoundException e) {
					Log.e(getClass().toString(), e.toString());
					initialize();
				}

			} else {
				// Set accessor for private accessors.
				field.setAccessible(true);
				try {
					if (field.getType().equals(boolean.class)) {
						field.setBoolean(this, false);
					} else if (field.getType().equals(int.class)) {
						field.setInt(this, 0);
					} else if (field.getType().equals(long.class)) {
						field.setLong(this, (long) 0);
					} else if (field.getType().equals(double.class)) {
						field.setDouble(this, 0.0);
					} else if (field.getType().equals(String.class)) {
						field.set(this, "");
					} else if (field.getType().equals(JSONObject.class)) {
						field.set(this, new JSONObject());
					} else if (field.getType().equals(Map.class)) {
						c = HashMap.class.getConstructor();
						field.set(this, c.newInstance());
					} else if (field.getType().equals(ArrayList.class)){
                        c = field.getType().getConstructor();
                        field.set(this, c.newInstance());
					} else if (field.getType().equals(SparseArray.class)){
						c = field.getType().getConstructor();
						field.set(this, c.newInstance());
					}else if (JsonModel.class.isAssignableFrom(field.getType())) {
						c = field.getType().getConstructor(boolean.class);
						field.set(this, c.newInstance(true));

					}
				} catch (NoSuchMethodException e) {
					// As in initialize(), failures while defaulting are only logged and the loop
					// moves on to the next field.
					Log.e(getClass().getSimpleName(), e.toString());
				} catch (InstantiationException e) {
					Log.e(getClass().getSimpleName(), e.toString());
				} catch (IllegalAccessException e) {
					Log.e(getClass().getSimpleName(), e.toString());
				} catch (InvocationTargetException e) {
					Log.e(getClass().getSimpleName(), field.getName() + "::" + e.toString());
				}
			}
		}
	}

	/**
	 * Loads data from a supplied {@link JSONObject}
	 *
	 *
	 * @param data
	 *            {@link JSONObject} containing the JSON data.
	 */
	protected void initialize(JSONObject data) {

		/**
		 * Instantiate accessible fields from the {@link JsonModel} inheriting
		 * class.
		 */
		Field[] fields = getClass().getDeclaredFields();
		// Mirrors the Map overload, but values are read through JSONObject's typed getters, which
		// throw JSONException when a value cannot be converted.
		for (Field field : fields) {
			// Final or static fields are skipped.
			if (Modifier.isFinal(field.getModifiers())
					|| Modifier.isStatic(field.getModifiers())) {
				continue;
			}

			Constructor<?> c;

			// isNull is true both for a missing key and for an explicit JSON null, so either case
			// takes the default branch below.
			if (!data.isNull(field.getName())) {

				// Set accessor for private accessors.
				field.setAccessible(true);
				try {

					/**
					 * Cycle through combinatorials accessibly initializing the
					 * DTO.
					 */
					if (field.getType().equals(boolean.class)) {
						field.setBoolean(this, data.getBoolean(field.getName()));
					} else if (field.getType().equals(int.class)) {
						// The typed getters throw JSONException for values they cannot convert,
						// which the catch below turns into a full reset.
						field.setInt(this, data.getInt(field.getName()));
					} else if (field.getType().equals(long.class)) {
						field.setLong(this, data.getLong(field.getName()));
					} else if (field.getType().equals(double.class)) {
						field.setDouble(this, data.getDouble(field.getName()));
					} else if (field.getType().equals(String.class)) {
						field.set(this, data.getString(field.getName()));
					} else if (field.getType().equals(JSONObject.class)) {
						field.set(this, data.getJSONObject(field.getName()));
					} else if (field.getType().equals(Map.class)) {
						// A Map field requires a nested JSON object under its name; any other
						// value throws JSONException and resets the object.
						Object toCheck = data.getJSONObject(field.getName());
						JSONObject obj = (JSONObject) toCheck;
						ParameterizedType stringListType = (ParameterizedType) field
								.getGenericType();
						Type type = stringListType.getActualTypeArguments()[1];
						// Known value types are copied entry by entry into a new HashMap using the
						// matching typed getter.
						if (type.equals(String.class)) {
							Map<String,String> temp = new HashMap<>();
							Iterator<String> i = obj.keys();
							String key;
							while(i.hasNext()){
								key = i.next();
								temp.put(key,obj.getString(key));
							}
							field.set(this, temp);
						} else {
							if (type.equals(Long.class)) {
								Map<String,Long> temp = new HashMap<>();
								Iterator<String> i = obj.keys();
								String key;
								while(i.hasNext()){
									key = i.next();
									temp.put(key,obj.getLong(key));
								}
								field.set(this, temp);
							} else if (type.equals(Integer.class)) {
								Map<String,Integer> temp = new HashMap<>();
								Iterator<String> i = obj.keys();
								String key;
								while(i.hasNext()){
									key = i.next();
									temp.put(key,obj.getInt(key));
								}
								field.set(this, temp);
							} else if (type.equals(Double.class)) {
								Map<String,Double> temp = new HashMap<>();
								Iterator<String> i = obj.keys();
								String key;
								while(i.hasNext()){
									key = i.next();
									temp.put(key,obj.getDouble(key));
								}
								field.set(this, temp);
							} else if (type.equals(Boolean.class)) {
								Map<String,Boolean> temp = new HashMap<>();
								Iterator<String> i = obj.keys();
								String key;
								while(i.hasNext()){
									key = i.next();
									temp.put(key,obj.getBoolean(key));
								}
								field.set(this, temp);
							} else {
								Map<String, Object> m = new HashMap<>();
								// Other value types must offer a public (JSONObject) constructor;
								// each entry must itself be a JSON object and becomes one
								// instance.
								Constructor<?> d_ctor = Class.forName(
										type.toString().split(" ")[1]).getConstructor(
										JSONObject.class);
								Iterator<String> i = obj.keys();
								while (i.hasNext()) {
									String key = i.next();
									m.put(key, d_ctor.newInstance(obj
											.getJSONObject(key)));
								}
								field.set(this, m);
							}
						}
					/**
					 * Deserializing an ArrayList field.
					 */
					} else if (field.getType().equals(ArrayList.class)){
						// An ArrayList field requires a JSON array, and its element type is read
						// from index 0 of the generic declaration.
						JSONArray array = data.getJSONArray(field.getName());
						ParameterizedType stringListType = (ParameterizedType) field
								.getGenericType();
						Type type = stringListType.getActualTypeArguments()[0];
						// Elements keep their array order; for Integer, each element goes through
						// getInt, so [1, 2] becomes a list of 1 and 2.
						if (type.equals(String.class)) {
							ArrayList<String> temp = new ArrayList<String>();
							for (int i =0; i < array.length(); i++) {
								temp.add(array.getString(i));
							}
							field.set(this, temp);
						} else if (type.equals(Long.class)) {
							ArrayList<Long> temp = new ArrayList<Long>();
							for (int i =0; i < array.length(); i++) {
								temp.add(array.getLong(i));
							}
							field.set(this, temp);
						} else if (type.equals(Integer.class)) {
							ArrayList<Integer> temp = new ArrayList<Integer>();
							for (int i =0; i < array.length(); i++) {
								temp.add(array.getInt(i));
							}
							field.set(this, temp);
						} else if (type.equals(Double.class)) {
							ArrayList<Double> temp = new ArrayList<Double>();
							for (int i =0; i < array.length(); i++) {
								temp.add(array.getDouble(i));
							}
							field.set(this, temp);
						} else if (type.equals(Boolean.class)) {
							ArrayList<Boolean> temp = new ArrayList<Boolean>();
							for (int i =0; i < array.length(); i++) {
								temp.add(array.getBoolean(i));
							}
							field.set(this, temp);
						} else {
							ArrayList<Object> m = new ArrayList<Object>();
							// Unknown element types are treated as model classes and built from
							// each array element through a (JSONObject) constructor.
							Constructor<?> d_ctor = Class.forName(
									type.toString().split(" ")[1]).getConstructor(
									JSONObject.class);
							for (int i =0; i < array.length(); i++) {
								m.add(d_ctor.newInstance(array.getJSONObject(i)));
							}
							field.set(this, m);
						}
					} else if (field.getType().equals(SparseArray.class)){
						// A SparseArray field is read from a JSON object whose keys are decimal
						// integers, the shape toJSON writes.
						ParameterizedType stringListType = (ParameterizedType) field
								.getGenericType();
						Type type = stringListType.getActualTypeArguments()[0];
						JSONObject object = data.getJSONObject(field.getName());
						Iterator<String> i = object.keys();
						String key;
						if (type.equals(String.class)) {
							SparseArray<String> sparseArray = new SparseArray<>();
							while(i.hasNext()){
								key = i.next();
								// Each key string is parsed to the sparse index; for example
								// {"12": "x"} stores "x" at index 12.
								int index = Integer.valueOf(key);
								sparseArray.put(index,object.getString(key));
							}
							field.set(this, sparseArray);
						} else if (type.equals(Long.class)) {
							SparseArray<Long> sparseArray = new SparseArray<>();
							while(i.hasNext()){
								key = i.next();
								int index = Integer.valueOf(key);
								sparseArray.put(index,object.getLong(key));
							}
							field.set(this, sparseArray);
						} else if (type.equals(Integer.class)) {
							SparseArray<Integer> sparseArray = new SparseArray<>();
							while(i.hasNext()){
								key = i.next();
								int index = Integer.valueOf(key);
								sparseArray.put(index,object.getInt(key));
							}
							field.set(this, sparseArray);
						} else if (type.equals(Double.class)) {
							SparseArray<Double> sparseArray = new SparseArray<>();
							while(i.hasNext()){
								key = i.next();
								int index = Integer.valueOf(key);
								sparseArray.put(index,object.getDouble(key));
							}
							field.set(this, sparseArray);
						} else if (type.equals(Boolean.class)) {
							SparseArray<Boolean> sparseArray = new SparseArray<>();
							while(i.hasNext()){
								key = i.next();
								int index = Integer.valueOf(key);
								sparseArray.put(index,object.getBoolean(key));
							}
							field.set(this, sparseArray);
						} else {
							// For other value types each entry must be a JSON object, passed to
							// the value class's (JSONObject) constructor.
							SparseArray<Object> m = new SparseArray<>();
							Constructor<?> d_ctor = Class.forName(
									type.toString().split(" ")[1]).getConstructor(
									JSONObject.class);
							while(i.hasNext()){
								key = i.next();
								int index = Integer.valueOf(key);
								m.put(index, d_ctor.newInstance(object.getJSONObject(key)));
							}
							field.set(this, m);
						}

					} else if (JsonModel.class.isAssignableFrom(field.getType())) {
						// A nested model needs a public (JSONObject) constructor and receives the
						// sub-object under the field's name.
						c = field.getType().getConstructor(JSONObject.class);
						field.set(this, c.newInstance(data.getJSONObject(field
								.getName())));
					}
				} catch (IllegalAccessException e) {
					// Any failure here, including a JSONException from a typed getter, wipes the
					// whole object back to defaults and stops processing fields.
					Log.e(getClass().toString(), e.toString());
					initialize();
					return;
				} catch (JSONException e) {
					Log.e(getClass().toString(), e.toString());
					initialize();
					return;
				} catch (NoSuchMethodException e) {
					Log.e(getClass().toString(), e.toString());
					initialize();
					return;
				} catch (InvocationTargetException e) {
					Log.e(getClass().getSimpleName(), field.getName() + "::" + e.toString());
					initialize();
					return;
				} catch (InstantiationException e) {
					Log.e(getClass().toString(), e.toString());
					initialize();
					return;
				} catch (ClassNotFoundException e) {
					Log.e(getClass().toString(), e.toString());
					initialize();
				}
			} else {
				// Set accessor for private accessors.
				field.setAccessible(true);
				try {
					if (field.getType().equals(boolean.class)) {
						field.setBoolean(this, false);
					} else if (field.getType().equals(int.class)) {
						field.setInt(this, 0);
					} else if (field.getType().equals(long.class)) {
						field.setLong(this, (long) 0);
					} else if (field.getType().equals(double.class)) {
						field.setDouble(this, 0.0);
					} else if (field.getType().equals(String.class)) {
						field.set(this, "");
					} else if (field.getType().equals(JSONObject.class)) {
						field.set(this, new JSONObject());
					} else if (field.getType().equals(Map.class)) {
						c = HashMap.class.getConstructor();
						field.set(this, c.newInstance());
					} else if (field.getType().equals(ArrayList.class)) {
						c = field.getType().getConstructor();
						field.set(this, c.newInstance());
					} else if (field.getType().equals(SparseArray.class)){
						c = field.getType().getConstructor();
						field.set(this, c.newInstance());
					}else if (JsonModel.class.isAssignableFrom(field.getType())) {
						c = field.getType().getConstructor(boolean.class);
						field.set(this, c.newInstance(true));

					}
				} catch (NoSuchMethodException e) {
					Log.e(getClass().getSimpleName(), e.toString());
				} catch (InstantiationException e) {
					Log.e(getClass().getSimpleName(), field.getName() + "::" + e.toString());
				} catch (IllegalAccessException e) {
					Log.e(getClass().getSimpleName(), e.toString());
				} catch (InvocationTargetException e) {
					Log.e(getClass().getSimpleName(), e.toString());
				}
			}
		}
	}


	/**
	 * Builds a JSONObject keyed by field name from the same declared fields the initialize methods
	 * read, using a branch per declared type; any exception yields an empty object.
	 */
	public JSONObject toJSON() {

		JSONObject result = new JSONObject();
		try {
			Field[] fields = getClass().getDeclaredFields();
			for (Field field : fields) {
				// Final or static fields are skipped.
				if (Modifier.isFinal(field.getModifiers())
						|| Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				field.setAccessible(true);
				// Map fields are written as nested JSON objects, with the value type again taken
				// from the field's generic declaration.
				if (field.getType().equals(Map.class)) {
					JSONObject inner = new JSONObject();
					ParameterizedType stringListType = (ParameterizedType) field
							.getGenericType();
					Type type = stringListType.getActualTypeArguments()[1];
					Object inner_data = field.get(this);
					// The map is copied before iteration, so the loop reads a snapshot of the
					// entries.
					if (type.equals(String.class) && inner_data != null) {
						Map<String, String> temp =
                                new HashMap<>((Map<String, String>) field.get
                                        (this));
						Iterator<String> iterator = temp.keySet().iterator();
						while (iterator.hasNext()) {
							String key = iterator.next();
							inner.put(key, temp.get(key));
						}
					} else if (type.equals(Long.class) && inner_data != null) {
						Map<String, Long> temp = new HashMap<>((Map<String,
								Long>) field.get(this));
						Iterator<String> iterator = temp.keySet().iterator();
						while (iterator.hasNext()) {
							String key = iterator.next();
							inner.put(key, temp.get(key));
						}
					} else if (type.equals(Integer.class) && inner_data != null) {
						Map<String, Integer> temp =
                                new HashMap<>((Map<String,
								Integer>) field.get(this));
						Iterator<String> iterator = temp.keySet().iterator();
						while (iterator.hasNext()) {
							String key = iterator.next();
							inner.put(key, temp.get(key));
						}
					} else if (type.equals(Double.class) && inner_data != null) {
						Map<String, Double> temp =
                                new HashMap<>((Map<String,
								Double>) field.get(this));
						Iterator<String> iterator = temp.keySet().iterator();
						while (iterator.hasNext()) {
							String key = iterator.next();
							inner.put(key, temp.get(key));
						}
					} else if (type.equals(Boolean.class) && inner_data != null) {
						Map<String, Boolean> temp =
                                new HashMap<>((Map<String,
								Boolean>) field.get(this));
						Iterator<String> iterator = temp.keySet().iterator();
						while (iterator.hasNext()) {
							String key = iterator.next();
							inner.put(key, temp.get(key));
						}
					} else if (inner_data != null) {
						Map<String, Object> temp =
                                new HashMap<>((Map<String,
								Object>) field.get(this));
						Iterator<String> iterator = temp.keySet().iterator();
						while (iterator.hasNext()) {
							String key = iterator.next();
							Object obj = temp.get(key);
							if (obj instanceof JsonModel) {
								inner.put(key, ((JsonModel) obj).toJSON());
							}
						}
					}

					// The key is written even when the map field is null, as an empty object {}.
					result.put(field.getName(), inner);

                    /**
                     * Serialize ArrayList
                     */
				}else if (field.getType().equals(ArrayList.class)){
					// ArrayList fields become JSON arrays in list order, with the element type
					// read from index 0 of the generic declaration.
					ParameterizedType stringListType = (ParameterizedType) field
							.getGenericType();
					Type type = stringListType.getActualTypeArguments()[0];
					JSONArray inner = new JSONArray();
					Object inner_data = field.get(this);
					if (type.equals(String.class) && inner_data != null) {
						ArrayList<String> temp =
                                new ArrayList<>((ArrayList<String>) field
                                        .get(this));
						for (int i =0; i < temp.size(); i++) {
							inner.put(i,temp.get(i));
						}
					}else if (type.equals(Long.class) && inner_data != null) {
						ArrayList<Long> temp =
                                new ArrayList<>((ArrayList<Long>) field.get
                                        (this));
						for (int i =0; i < temp.size(); i++) {
							inner.put(i,temp.get(i));
						}
					} else if (type.equals(Integer.class) && inner_data != null) {
						ArrayList<Integer> temp =
                                new ArrayList<>((ArrayList<Integer>) field
										.get(this));
						for (int i =0; i < temp.size(); i++) {
							inner.put(i,temp.get(i));
						}
					} else if (type.equals(Double.class) && inner_data != null) {
						ArrayList<Double> temp =
                                new ArrayList<>((ArrayList<Double>) field
										.get(this));
						for (int i =0; i < temp.size(); i++) {
							inner.put(i,temp.get(i));
						}
					} else if (type.equals(Boolean.class) && inner_data != null) {
						ArrayList<Boolean> temp =
								new ArrayList<>((ArrayList<Boolean>) field
										.get(this));
						for (int i =0; i < temp.size(); i++) {
							inner.put(i,temp.get(i));
						}
					} else if (inner_data != null) {
						// Non-model elements in a model list are skipped but keep their index, so
						// JSONArray pads the gaps with null.
						ArrayList<JsonModel> temp =
                                new ArrayList<>((ArrayList<JsonModel>) field.get
                                        (this));
						for (int i = 0; i < temp.size(); i++ ){
							Object obj = temp.get(i);
							if (obj instanceof JsonModel) {
								inner.put(i,((JsonModel) obj).toJSON());
							}
						}
					}
					// A null ArrayList field is still written, as an empty array [].
					result.put(field.getName(), inner);
				} else if (field.getType().equals(SparseArray.class)){
					// SparseArray fields become JSON objects keyed by the decimal form of each
					// index; for example index 7 holding "v" is written as {"7": "v"}, which the
					// JSON overload parses back to index 7.
					ParameterizedType stringListType = (ParameterizedType) field
							.getGenericType();
					Type type = stringListType.getActualTypeArguments()[0];
					JSONObject inner = new JSONObject();
					Object inner_data = field.get(this);
					if (type.equals(String.class) && inner_data != null) {
						SparseArray<String> temp =
                                (SparseArray<String>) field.get(this);
						// keyAt and valueAt walk the stored entries by position, so only occupied
						// indices are written.
						for (int i = 0; i < temp.size(); i++) {
							int key = temp.keyAt(i);
							inner.put(String.valueOf(key),temp.valueAt(i));
						}
					}else if (type.equals(Long.class) && inner_data != null) {
						SparseArray<Long> temp =
								(SparseArray<Long>) inner_data;
						for (int i = 0; i < temp.size(); i++) {
							int key = temp.keyAt(i);
							inner.put(String.valueOf(key),temp.valueAt(i));
						}
					} else if (type.equals(Integer.class) && inner_data != null) {
						SparseArray<Integer> temp =
								(SparseArray<Integer>) inner_data;
						for (int i = 0; i < temp.size(); i++) {
							int key = temp.keyAt(i);
							inner.put(String.valueOf(key),temp.valueAt(i));
						}
					} else if (type.equals(Double.class) && inner_data != null) {
						SparseArray<Double> temp =
								(SparseArray<Double>) inner_data;
						for (int i = 0; i < temp.size(); i++) {
							int key = temp.keyAt(i);
							inner.put(String.valueOf(key),temp.valueAt(i));
						}
					} else if (type.equals(Boolean.class) && inner_data != null) {
						SparseArray<Boolean> temp =
								(SparseArray<Boolean>) inner_data;
						for (int i = 0; i < temp.size(); i++) {
							int key = temp.keyAt(i);
							inner.put(String.valueOf(key),temp.valueAt(i));
						}
					} else if (inner_data != null){
						SparseArray<JsonModel> temp =
								(SparseArray<JsonModel>) inner_data;
						for (int i = 0; i < temp.size(); i++) {
							int key = temp.keyAt(i);
							Object obj = temp.valueAt(i);
							if (obj instanceof JsonModel) {
								inner.put(String.valueOf(key),((JsonModel) obj).toJSON());
							}
						}

					}
					result.put(field.getName(), inner);

					
				} else if (field.getType().equals(boolean.class)) {
					// Primitive fields are read back boxed through field.get and written as
					// Boolean, Integer, Long or Double.
					result.put(field.getName(), field.get(this));
				} else if (field.getType().equals(int.class)) {
					result.put(field.getName(), field.get(this));
				} else if (field.getType().equals(long.class)) {
					result.put(field.getName(), field.get(this));
				} else if (field.getType().equals(double.class)) {
					result.put(field.getName(), field.get(this));
				} else if (field.getType().equals(String.class)) {
					// JSONObject.put removes the key when the value is null, so a null String
					// field produces no entry.
					result.put(field.getName(), field.get(this));
				} else if (field.getType().equals(JSONObject.class)) {
					result.put(field.getName(), field.get(this));
				} else if (JsonModel.class.isAssignableFrom(field.getType())) {
					Object inner = field.get(this);
					// A null nested model is left out entirely instead of being written as null.
					if (inner != null) {
						result.put(field.getName(),((JsonModel) inner).toJSON());
					}
				} else {
					// Field types with no branch, such as Integer or List, are put as the raw
					// object, leaving JSONObject to decide how to represent them.
					result.put(field.getName(), field.get(this));
				}
			}
		} catch (JSONException e) {
			// Any failure discards the partial result and returns an empty JSONObject, so callers
			// get all fields or none.
			Log.e("JSON", e.toString());
			result = new JSONObject();
		} catch (IllegalAccessException e) {
			Log.e("JSON", e.toString());
			result = new JSONObject();
		}catch(Exception e){
			Log.e("JSON", e.toString());
			result = new JSONObject();
		}

		return result;
	}

	/**
	 * Converts the current instance to a JSON {@link String}
	 * representation.
	 *
	 * @return {@link String} representation of the data objects variables.
	 */
	@Override
	public String toString() {
		// Uses the same field walk as toJSON, so a failing conversion renders as "{}".
		return toJSON().toString();
	}
}
