/*
 * Wraps fastjson parsing and encoding and adds accessors that tolerate null arguments and wrong
 * container types. Reads first fetch the raw value, by index from a JSONArray or ArrayList or by
 * key from a JSONObject or HashMap, then convert it by runtime type in a parse helper; a missing
 * value or one of an unhandled type gives the caller's default. Writes touch only a JSONArray slot
 * already in range or a JSONObject key, and do nothing for any other container.
 */
package com.bralalin.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class JsonUtils {
	/**
	 * Its charset gives each Parse(byte[]) call a decoder of its own, as a decoder holds state
	 * while it decodes.
	 */
	private static final CharsetDecoder utf8 = Charset.forName("UTF-8").newDecoder();

	/**
	 * Codes returned by getType; TYPE_UNKNOW covers null and any value outside the listed classes.
	 */
	public final static int TYPE_UNKNOW = 0;
	public final static int TYPE_INTEGER = 1;
	public final static int TYPE_FLOAT = 2;
	public final static int TYPE_JSON = 3;
	public final static int TYPE_STRING = 4;

	/**
	 * 解析一个json字符串到对象，需要对象
	 * @param text : json字符串
	 * @return 得到后的对象类型，若出现异常返回null，不需要处理try catch
	 */
	public static Object Parse(String text) {
		if (text == null)
			return null;
		try {
			// Any syntax error is caught below, so callers see null both for bad text and for null
			// input.
			Object obj= JSON.parse(text);
			return obj;
		} catch (Exception e) {
			e.printStackTrace();
			return null;   //json格式错误，不能解析,返回空
		}
	}
	/**
	 * 解析一个json字符串到对象，需要对象
	 * @param bytes : json字符串
	 * @return 得到后的对象类型，若出现异常返回null，不需要处理try catch
	 */
	public static Object Parse(byte[] bytes) {
		if (bytes == null)
			return null;
		try {
			Object obj = JSON.parse(bytes, 0, bytes.length, utf8.charset().newDecoder());
			return obj;
		} catch (Exception e) {
			e.printStackTrace();
			return null;   //json格式错误，不能解析,返回空
		}
	}

	/**
	 * 输入一个对象，返回其json字符串，若出现异常，返回null，不需要处理try catch
	 * @param obj
	 * @return
	 */
	public static String Encode(Object obj) {
		if (obj == null)
			return null;
		try {
			// Serialization failures are printed and turned into null, the same result as a null
			// argument.
			String s = JSON.toJSONString(obj);
			return s;
		} catch (Exception e) {
			e.printStackTrace();
			return null;   //对象格式错误，不能存储json字符串
		}
	}

	/**
	 * 创建新的json数组(bool为true)或json对象(bool为false)
	 */
	public static Object New(boolean bool) {
		if (bool)
			return new JSONArray();
		else 
			return new JSONObject();
	}


	/**
	 * 返回对象的长度，若obj为null或不是json对象返回0；
	 * @param obj : json对象
	 * @return ：obj的length属性
	 */
	public static int length(Object obj)  
	{
		if (obj == null)
			return 0;
		// instanceof also accepts subclasses, so a LinkedHashMap is sized like a HashMap, while a
		// LinkedList or any other Map kind gives 0.
		if (obj instanceof JSONArray) 
			return ((JSONArray)obj).size();
		else if (obj instanceof JSONObject)
			return ((JSONObject)obj).size();
		else if (obj instanceof ArrayList)
			return ((ArrayList)obj).size();
		else if (obj instanceof HashMap)
			return ((HashMap)obj).size();
		else
			return 0;
	}

	/**
	 * 对于json对象，返回第index位的key值;
	 * @param json : json对象, index:索引
	 * @return ：返回json对象的第index位的key；null，索引错误
	 */
	public static String GetKeyAtIndex(Object json, int index)
	{
		int i = index;
		Set<String> s = null;
		if (json == null)
			return null;
		if (json instanceof JSONObject) 
			s = ((JSONObject)json).keySet();
		else if (json instanceof HashMap)
			s = ((HashMap)json).keySet();
		if (s == null)
			return null;
		// Each call copies every key, and index i names the i-th key in the set's iteration order,
		// which the map class decides; looping i from 0 to length copies the key set once per
		// step.
		String[] ss = s.toArray(new String[0]);
		if (ss == null || i < 0 || i >= ss.length)
			return null;
		return ss[i]; 
	}

	/**    判断对象的类型
	 * @param obj : 待判断的对象
	 * @return : TYPE_UNKNOW、TYPE_INTEGER、TYPE_FLOAT、TYPE_JSON、TYPE_STRING等现有的几种类型
	 */
	static int getType(Object obj) 
	{
		// Boolean is grouped with the integer types, matching parseInt and parseLong, which turn
		// true into 1 and false into 0.
		if (obj == null)
			return TYPE_UNKNOW;
		else if ((obj instanceof JSONObject) 
				|| (obj instanceof JSONArray))
			return TYPE_JSON;
		else if ((obj instanceof Byte)
				|| (obj instanceof Short)
				|| (obj instanceof Boolean)
				|| (obj instanceof Integer)
				|| (obj instanceof Long)
				|| (obj instanceof BigInteger))
			return TYPE_INTEGER;
		else if ((obj instanceof Float)
				|| (obj instanceof Double)
				|| (obj instanceof BigDecimal))
			return TYPE_FLOAT;
		else if (obj instanceof String)
			return TYPE_STRING;
		else
			return TYPE_UNKNOW;
	}

	static Object objectAtIndex(Object json, int index)
	{
		if (json == null)
			return null;
		// Only JSONArray and ArrayList are indexable here; any other List, or an index outside
		// 0..size-1, gives null and so the caller's default.
		if (json instanceof JSONArray) {
			if (index < 0 || index >= ((JSONArray)json).size())
				return null;
			return ((JSONArray)json).get(index);
		} else if (json instanceof ArrayList) {
			if (index <0 || index >=((ArrayList)json).size())
				return null;
			return ((ArrayList)json).get(index);
		} else {
			return null;
		}
	}

	static Object get(Object json, String key)
	{
		if (json == null || key == null)
			return null;
		// A missing key and a key mapped to null both give null, which the getters turn into their
		// default.
		if (json instanceof JSONObject)  {
			return ((JSONObject)json).get(key);
		} else if (json instanceof HashMap) {
			return ((HashMap)json).get(key);
		} else {
			return null;
		}
	}

	/**
	 * Narrowing follows Java casts: Long and BigInteger keep their low 32 bits, so 4294967297
	 * becomes 1, and floating values truncate toward zero, so 2.9 gives 2 and -2.9 gives -2. A
	 * String must hold an integer literal: "1.5" makes Integer.valueOf throw
	 * NumberFormatException, which is not caught here and reaches the getInteger caller.
	 */
	static int parseInt(Object obj, int def) {
		int ret = def;
		if (obj instanceof Byte)
			ret = ((Byte)obj).byteValue();
		else if (obj instanceof Short)
			ret = ((Short)obj).shortValue();
		else if (obj instanceof Boolean) {
			boolean b = ((Boolean)obj).booleanValue();
			ret = b?1:0;
		} else if (obj instanceof Integer)
			ret = ((Integer)obj).intValue();
		else if (obj instanceof Long)
			ret = (int)((Long) obj).longValue();
		else if (obj instanceof BigInteger)
			ret = ((BigInteger) obj).intValue();
		else if (obj instanceof Float)
			ret = (int)((Float) obj).floatValue();
		else if (obj instanceof Double)
			ret = (int)((Double) obj).doubleValue();
		else if (obj instanceof BigDecimal)
			ret = (int)((BigDecimal) obj).doubleValue();
		else if (obj instanceof String)
			ret = Integer.valueOf((String)obj);
		return ret;
	}

	/**
	 * Same rules as parseInt at 64 bits; BigDecimal passes through double first, so digits beyond
	 * double precision are lost before the truncating cast.
	 */
	static long parseLong(Object obj, long def) {
		long ret = def;
		if (obj instanceof Byte)
			ret = ((Byte)obj).byteValue();
		else if (obj instanceof Short)
			ret = ((Short)obj).shortValue();
		else if (obj instanceof Boolean) {
			boolean b = ((Boolean)obj).booleanValue();
			ret = b?1:0;
		} else if (obj instanceof Integer)
			ret = ((Integer)obj).intValue();
		else if (obj instanceof Long)
			ret = ((Long) obj).longValue();
		else if (obj instanceof BigInteger)
			ret = ((BigInteger) obj).longValue();
		else if (obj instanceof Float)
			ret = (long)((Float) obj).floatValue();
		else if (obj instanceof Double)
			ret = (long)((Double) obj).doubleValue();
		else if (obj instanceof BigDecimal)
			ret = (long)((BigDecimal) obj).doubleValue();
		else if (obj instanceof String)
			ret = Long.valueOf((String)obj);
		return ret;
	}

	/**
	 * BigInteger goes through longValue, so a value beyond the long range wraps before it becomes
	 * a double; a String that Double.valueOf rejects throws NumberFormatException to the caller.
	 */
	static double parseDouble(Object obj, double def) {
		double ret = def;
		if (obj instanceof Byte)
			ret = ((Byte)obj).byteValue();
		else if (obj instanceof Short)
			ret = ((Short)obj).shortValue();
		else if (obj instanceof Boolean) {
			boolean b = ((Boolean)obj).booleanValue();
			ret = b?1.0:0.0;
		} else if (obj instanceof Integer)
			ret = ((Integer)obj).intValue();
		else if (obj instanceof Long)
			ret = ((Long) obj).longValue();
		else if (obj instanceof BigInteger)
			ret = ((BigInteger) obj).longValue();
		else if (obj instanceof Float)
			ret = ((Float) obj).floatValue();
		else if (obj instanceof Double)
			ret = ((Double) obj).doubleValue();
		else if (obj instanceof BigDecimal)
			ret = ((BigDecimal) obj).doubleValue();
		else if (obj instanceof String)
			ret = Double.valueOf((String)obj);
		return ret;
	}

	static Object parseObject(Object obj) {
		return obj;
	}

	/**
	 * Only real String values are returned; a number such as 5 is not turned into text and gives
	 * def.
	 */
	static String parseString(Object obj, String def) {
		String ret = def;
		if (obj instanceof String)
			ret = (String) obj;
		return ret;
	}

	/**     判断json中某个属性的类型，json : json对象; index/key : 属性的索引
	 */
	public static int getType(Object json, int index) 
	{ return getType(objectAtIndex(json, index)); }
	/**
	 * A null from the lookup maps to TYPE_UNKNOW, so a missing key and a stored null look the
	 * same.
	 */
	public static int getType(Object json, String key) 
	{ return getType(get(json, key)); }


	/**    返回对象中integer类型的值;
	 * @param param : json对象，index属性的索引或key对应的索引,def默认值
	 * @return ：返回对应的属性的值；若错误，返回def
	 */
	public static int getInteger(Object json, int index, int def)
	{ return parseInt(objectAtIndex(json, index), def); }
	/**
	 * def comes back when the container, key or value is missing, or when the value's type is not
	 * handled.
	 */
	public static int getInteger(Object json, String key, int def)
	{ return parseInt(get(json, key), def); }

	/**    返回对象中的long值;
	 * @param param : json对象，index属性的索引或key对应的索引，def默认值
	 * @return ：返回对应的属性的long值；若错误，返回def
	 */
	public static long getLong(Object json, int index, long def)
	{ return parseLong(objectAtIndex(json, index), def); }
	public static long getLong(Object json, String key, long def)
	{ return parseLong(get(json, key), def); }

	/**    返回对象中double类型的值;
	 * @params : json对象，index属性的索引或key对应的索引，def默认值
	 * @return ：返回对应的属性double类型的值；若错误，返回def
	 */
	public static double getDouble(Object json, int index, double def)
	{ return parseDouble(objectAtIndex(json, index), def); }
	/**
	 * A numeric string such as "2.5" is parsed, while an unparsable one throws instead of
	 * returning def.
	 */
	public static double getDouble(Object json, String key, double def)
	{ return parseDouble(get(json, key), def); }

	/**    返回对象中string类型的值;
	 * @param param : json对象，index属性的索引或key对应的索引，def默认值
	 * @return ：返回对应的属性string类型的值；若错误，返回def
	 */
	public static String getString(Object json, int index, String def)
	{ return parseString(objectAtIndex(json, index), def); }
	public static String getString(Object json, String key, String def)
	{ return parseString(get(json, key), def); }

	/**    返回对象中json对象;
	 * @param param : json对象，index属性的索引或key对应的索引
	 * @return ：返回对应的属性的值；若不存在，返回null
	 */
	public static Object getObject(Object json, int key) 
	{ return parseObject(objectAtIndex(json, key)); }
	/**
	 * The stored value is handed back as is, not copied, so changes made through it alter the
	 * container.
	 */
	public static Object getObject(Object json, String key)
	{ return parseObject(get(json, key)); }

	/**    若是Json对象，删除对应的key属性
	 * @param json：对象，key：对象的属性名
	 */
	public static void remove(Object json, String key) 
	{
		// Only JSONObject keys are removed; a HashMap is left untouched here, though get reads
		// HashMaps.
		if (json == null || key == null )
			return;
		if (json instanceof  JSONObject)
			((JSONObject)json).remove(key);
	}

	/**    若是数组，删除对应索引index的元素
	 * @param json：数组对象，index：索引
	 */
	public static void remove(Object json, int index) 
	{
		if (json == null) 
			return;
		// Removal is by position and shifts later elements down; out-of-range indices and non-List
		// objects are ignored.
		if (json instanceof JSONArray){
			if (index >= 0 && index < ((JSONArray)json).size())
				((JSONArray)json).remove(index);
		} else if (json instanceof List) {
			if (index >= 0 && index < ((List)json).size())
				((List)json).remove(index);

		}
	}

	/**    给json类型数组对象添加对象
	 * @param jarray：json类型数组对象，json ：添加的对象
	 */
	public static void add(Object json, Object jarray) 
	{
		// The value comes first and the container second; a null value is never appended.
		if (jarray == null || json == null)
			return;
		if (jarray instanceof JSONArray)
			((JSONArray)jarray).add(json);
		else if (jarray instanceof List)
			((List)jarray).add(json);
	}

	/**    给json类型数组对象添加jason对象列表
	 * @param jarray：json类型数组对象，jason ：添加的对象列表
	 */
	public static void addAll(Object json, Object jarray) 
	{
		// Copies the elements of json into jarray one by one through getObject, so the source must
		// be a JSONArray or ArrayList; a JSONObject source reports its size, but each index read
		// gives null, which add skips, so nothing is appended.
		if (jarray == null || json == null) return;
		int count = JsonUtils.length(json);
		for (int i=0; i<count; i++) {
			Object obj = JsonUtils.getObject(json, i);
			JsonUtils.add(obj, jarray);
		}
	}

	/**    在json类型数组对象的index位置插入对象
	 * @param json：json类型数组对象，obj ：插入的对象，index：插入位置
	 */
	public static void insert(Object json, Object obj, int index)
	{
		if (json == null || obj == null)
			return;
		// On an array of size 3, index 3 appends, 0 to 2 insert and shift later items, and 4 or -1
		// do nothing; other containers are ignored.
		if (json instanceof JSONArray) {
			if (index == ((JSONArray)json).size())
				((JSONArray)json).add(obj);
			else
			if (index >= 0 && index < ((JSONArray)json).size())
				((JSONArray)json).add(index, obj);
		}
	}
	/**   设置对象中field指定的属性为值;
	 * @param json : json对象，index属性的索引或key对应的索引
	 */  
	public static void setInteger(Object json, int index, int value)
	{
		if (json == null || !(json instanceof JSONArray))
			return;
		// set replaces an existing slot only; the array never grows, so indices at or past size
		// are dropped.
		if (index >= 0 && index < ((JSONArray)json).size())  {
            ((JSONArray)json).set(index, value);
		}
	}
	public static void setInteger(Object json, String key, int value)
	{
		if (json == null || key == null )
			return;
		// put boxes the int as Integer, so getType later reports TYPE_INTEGER; any earlier value
		// under the key is replaced.
		if (json instanceof JSONObject)
			((JSONObject)json).put(key, value);
	}

	/**   设置对象中field指定的属性为值;
	 * @param json : json对象，index属性的索引或key对应的索引
	 */  
	public static void setLong(Object json, int index, long value)
	{
		if (json == null || !(json instanceof JSONArray))
			return;
		if (index >= 0 && index < ((JSONArray)json).size()) 
            ((JSONArray)json).set(index, value);
	}
	public static void setLong(Object json, String key, long value)
	{
		if (json == null || key == null )
			return;
		if (json instanceof JSONObject)
			((JSONObject)json).put(key, value);
	}

	/**   设置对象中field指定的属性为值;
	 * @param json : json对象，index属性的索引或key对应的索引
	 */
	public static void setDouble(Object json, int index, double value)
	{
		if (json == null || !(json instanceof JSONArray))
			return;
		if (index >= 0 && index < ((JSONArray)json).size()) 
            ((JSONArray)json).set(index, value);
	}
	public static void setDouble(Object json, String key, double value)
	{
		if (json == null || key == null )
			return;
		if (json instanceof JSONObject)
			((JSONObject)json).put(key, value);
	}

	/**    设置对象中field指定的属性为值;
	 * @param json : json对象，index属性的索引或key对应的索引
	 */
	public static void setString(Object json, int index, String value)
	{
		// A null value is ignored here, whereas the key overload below removes the key on null.
		if (json == null || value == null || !(json instanceof JSONArray))
			return;
		if (index >= 0 && index < ((JSONArray)json).size()) 
            ((JSONArray)json).set(index, value);
	}
	public static void setString(Object json, String key, String value)
	{
		if (json == null || key == null)
			return;
		if (json instanceof JSONObject)
			if (value == null)
				((JSONObject)json).remove(key);
			else
				((JSONObject)json).put(key, value);
	}
	
	/**    设置对象中field指定的属性为值;
	 * @param json : json对象，index属性的索引或key对应的索引
	 */
	public static void setObject(Object json, int index, Object obj)
	{
		// As with setString, null is ignored by index but removes the entry by key.
		if (json == null || obj == null || !(json instanceof JSONArray))
			return;
		if (index >= 0 && index < ((JSONArray)json).size()) 
            ((JSONArray)json).set(index, obj);
	}
	public static void setObject(Object json, String key, Object obj) 
	{
		if (json == null || key == null)
			return;
		if (json instanceof JSONObject)
			if (obj == null)
				((JSONObject)json).remove(key);
			else
				((JSONObject)json).put(key, obj);
	}
}
