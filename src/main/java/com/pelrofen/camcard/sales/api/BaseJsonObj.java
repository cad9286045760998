/*
 * Maps between JSON objects and the public fields of subclasses by reflection. The constructor
 * runs parse, which copies each JSON key into the public field of the same name according to the
 * field's type. For nested types it calls their public JSONObject constructor. toJSONObject walks
 * the public fields back into JSON in the same way. Subclasses therefore need public fields named
 * after the JSON keys and a public constructor that takes a JSONObject.
 */
package com.pelrofen.camcard.sales.api;

import android.util.Log;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseJsonObj implements Serializable {
	private static final long serialVersionUID = -2023318290351159040L;

	String tag = BaseJsonObj.class.getSimpleName();
	
	/**
	 * parse runs inside this constructor, before any subclass field initializers. An initializer
	 * on a mapped subclass field then replaces the parsed value.
	 */
	public BaseJsonObj(JSONObject object) {
		parse(object);
	}
	
	/**
	 * A null object leaves every field untouched. A key with no matching public field throws
	 * inside the try, so only that key is skipped.
	 */
	public void parse(JSONObject object) {
		if(object == null)
			return;
		Class<? extends BaseJsonObj> clazz = getClass();
		for (Iterator<String> iter = object.keys(); iter.hasNext();) {	
			try {
				String name = iter.next();
				// getField finds only public fields, inherited ones included. This is why the
				// package-private tag field is never mapped.
				Field field = clazz.getField(name);
				Class<?> typeClazz = field.getType();
				if(typeClazz.equals(String.class))			
					field.set(this, object.getString(name));
				else if(typeClazz.equals(int.class))
					field.setInt(this, object.getInt(name));
				else if(typeClazz.equals(long.class))
					field.setLong(this, object.getLong(name));	
				else if(typeClazz.equals(boolean.class))
					field.setBoolean(this, object.getBoolean(name));
				else if(typeClazz.equals(double.class))
					field.setDouble(this, object.getDouble(name));
				else if(typeClazz.equals(String[].class)) {
					// The cast requires the JSON value to be an array, and each element is read
					// with getString.
					JSONArray array = (JSONArray) object.get(name);
					String[] items = new String[array.length()];
					for(int k = 0; k < array.length(); k++)
						items[k] = array.getString(k);
					field.set(this, items);
				} else if(typeClazz.equals(long[].class)) {
					JSONArray array = (JSONArray) object.get(name);
					long[] items = new long[array.length()];
					for(int k = 0; k < array.length(); k++)
						items[k] = array.optLong(k);
					field.set(this, items);
				} else if(typeClazz.isArray()) {
					JSONArray array = (JSONArray) object.get(name);
					Class<?> fielTempClazz = typeClazz.getComponentType();
					Object value = Array.newInstance(fielTempClazz, array.length());
					for(int k = 0; k < array.length(); k++) {
						Constructor<?> constructor = fielTempClazz.getConstructor(JSONObject.class);
						Array.set(value, k, constructor.newInstance(array.getJSONObject(k)));
					}
					field.set(this, value);
				} else {
					Log.i(tag, typeClazz.isInterface() + "");
					Log.i(tag, "fc " + typeClazz.getSimpleName());
					// A value that is not the argument type the constructor expects makes
					// newInstance fail, and the key is skipped.
					Constructor<?> constructor = typeClazz.getConstructor(JSONObject.class);
					field.set(this, constructor.newInstance(object.get(name)));
				}
			} catch (Exception e) {
				// Errors are caught per key, so one malformed value never stops the remaining keys
				// from being parsed.
				e.printStackTrace();
			}
		}
	}
	
	public JSONObject toJSONObject() throws JSONException {
		JSONObject jsonobj = new JSONObject();
		// getFields returns public fields only, inherited ones included, so the output mirrors
		// what parse can read back.
		Field[] fields = this.getClass().getFields();
		for (Field field : fields) {
			try {
				String name = field.getName();
				Class<?> typeClazz = field.getType();
				// Final fields, such as public static final constants, are left out of the output.
				if (Modifier.isFinal(field.getModifiers())) {
					continue;
				}
				if(typeClazz.equals(String[].class)) {
					JSONArray array = new JSONArray();
					String[] value = (String[]) field.get(this);
					if(value != null) {
						for(String val : value)
							array.put(val);
						jsonobj.put(name, array);
					}
				} else if(typeClazz.equals(long[].class)){
					JSONArray array = new JSONArray();
					long[] value = (long[]) field.get(this);
					if(value != null) {
						for(long val : value)
							array.put(val);
						jsonobj.put(name, array);
					}
				} else if(typeClazz.isArray()) {
					JSONArray array = new JSONArray();
					// Arrays other than String[] and long[] are written only when their runtime
					// value is a BaseJsonObj[]. Null arrays and arrays of other types are left
					// out.
					if(field.get(this) instanceof BaseJsonObj[] == false)
						continue;
					BaseJsonObj[] value = (BaseJsonObj[]) field.get(this);
					if(value != null) {
						for(BaseJsonObj val : value)
							array.put(val.toJSONObject());
						jsonobj.put(name, array);
					}
				} else if(field.get(this) instanceof BaseJsonObj) {
					jsonobj.put(name, ((BaseJsonObj)field.get(this)).toJSONObject());
				} else
					jsonobj.put(name, field.get(this));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return jsonobj;
	}
}
