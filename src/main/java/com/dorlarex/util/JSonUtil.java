/*
 * Builds JSON text by hand from maps, vectors of maps and single fields, and hands bean
 * serialization and lenient parsing to a Jackson 1.x ObjectMapper. MapToJsonBuf is the shared
 * core: MapToJson, MapToJsonNode, MapToSucJson and VectorToJson all wrap its braced output, and
 * VectorToJson chains its ",{" form to separate array elements. ObjToJson applies a property
 * filter and an optional date format, and ListToJson wraps that output with a total supplied by
 * the caller. Each Jackson method builds its own mapper per call, so no state is shared, and parse
 * or write errors are printed and replaced by a fallback value instead of being thrown.
 */
package com.dorlarex.util;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ser.FilterProvider;
import org.codehaus.jackson.map.ser.impl.SimpleBeanPropertyFilter;
import org.codehaus.jackson.map.ser.impl.SimpleFilterProvider;
import org.codehaus.jackson.type.TypeReference;

public class JSonUtil {

    /**
     * 生成单个 "字段":值 片段，字符串值自动加引号并转义，null 取默认值
     */
    public static String dataToJSon(String ItemName,Object ItemValue,boolean isString,boolean isEnd){
        String StrItemValue = "";
        // A null value becomes an empty string for string fields and 0 for others, so a null
        // numeric field still yields a value, as in "age":0.
        String NullString =isString?"":"0";
        if( isString )
            StrItemValue = ( ItemValue==null )? NullString:ItemValue.toString();
        else
            StrItemValue = ( ItemValue==null )? NullString:ItemValue.toString();
        return  dataToJSon( ItemName, StrItemValue, isString, isEnd);
    }
    public static String dataToJSon(String ItemName,String ItemValue,boolean isString,boolean isEnd){
        // Nulls go through the Object overload to pick the default, which calls back here with a
        // non-null string, so the recursion stops after one hop.
        if( ItemValue==null ) return dataToJSon( ItemName, (Object) null, isString, isEnd);// 取默认值
        StringBuffer jsonStr = new StringBuffer("\"");
        if( isString ){
            jsonStr.append(ItemName).append("\":\"");
            // Backslashes are escaped first so the backslashes added for quotes are not doubled;
            // only CRLF pairs are turned into escapes. Example: name a with value x"y gives
            // "a":"x\"y".
            jsonStr.append( ItemValue.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'").replace("\r\n", "\\r\\n") ).append("\"");
        }else{
            jsonStr.append(ItemName).append("\":").append(ItemValue);
        }
        // isEnd drops the trailing comma, so callers concatenate fields and mark only the last
        // one; ("age","18",false,false) gives "age":18, with the comma.
        jsonStr.append(isEnd?"":",");
        return jsonStr.toString();
    }
    
    
    /**
     * 把一个map转成kcjyjs格式的json
     * eg:{"name":"测试","age":"18"}
     * @param map
     */
    public static String MapToJson(final Map<?, ?> map) {
        return MapToJsonBuf(map, true, false).toString();
    }
    public static String MapToJsonNode(final Map<?, ?> map) {
        return MapToJsonBuf(map, true, true).toString();
    }
    
    public static String MapToSucJson(final Map<?, ?> map) {
        // The success and data keys are written without quotes, unlike the map's own keys.
        StringBuffer jsonStr = new StringBuffer("{success:true,data:");
        jsonStr.append(MapToJsonBuf(map, true,false));
        jsonStr.append("}");
        return jsonStr.toString();
    }
    
    private static StringBuffer MapToJsonBuf(final Map<?, ?> map, boolean isfirst, boolean treenode) {
        // With isfirst false the output starts with a comma, so VectorToJson can append maps one
        // after another, giving [{...},{...}] for two maps.
        StringBuffer jsonStr = new StringBuffer(isfirst?"{":",{");
        String value = "";
        for (final Object keyObj : map.keySet()) {
            // Keys are cast to String, so a map with non-String keys throws ClassCastException
            // here.
            String key = (String) keyObj;
            final Object obj = map.get(key);

            if (obj==null) value = ""; 
            else value = obj.toString();
            // In tree mode any casing of iconcls, such as ICONCLS, is rewritten to iconCls.
            if (treenode && key.toLowerCase().equals("iconcls")) key = "iconCls";
            
            // 对象串和布尔值不加引号
            if ( (value.startsWith("{") && value.endsWith("}")) || value.equals("true") || value.equals("false") ) {
            	// The check is textual: any string value wrapped in braces is written verbatim,
            	// while numbers take the quoted branch, so 18 becomes "18".
            	jsonStr.append("\"").append(key).append("\":").append(value).append(",");
            }else{
	            // Null values were turned into "" above, so they are written as empty strings, not
	            // null.
	            jsonStr.append("\"").append(key).append("\":\"").append( value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r\n", "\\r\\n") ).append(  "\",");
            }
        }
        // 去掉末尾多余的逗号
        if (map.size()>0) jsonStr = new StringBuffer( jsonStr.substring(0, jsonStr.length() - 1) );
        
        // For an empty map nothing was appended or trimmed, so the result is {} or ,{} when not
        // first.
        jsonStr.append("}");

        return jsonStr;
    }

    /**
     * 把一个vector中存放的数据转成kcjyjs格式的json
     * eg:{"list":[{"name":"测试","age":"18"},{"name":"测试2","age":"18"}]}
     * @param v
     */
    public static String VectorToJson(final Vector<?> v){
        return VectorToJson(v, true, false);
    }
    public static String VectorToJson(final Vector<?> v, boolean islist, boolean istree){
        StringBuffer jsonStr = new StringBuffer("");
        if (islist){
        	// islist wraps the array in an object under "list"; otherwise a bare array is
        	// returned.
        	jsonStr.append("{\"list\":[");
        }else{
        	jsonStr.append("[");
        }
        for (int i=0; i<v.size(); i++){
            // Each element must be a Map; any other element type fails with ClassCastException.
            @SuppressWarnings("unchecked")
            final Map<Object,Object> map = (Map<Object,Object>) v.get(i);
            // Only index 0 omits the leading comma, which keeps the separators right for any size;
            // an empty vector yields {"list":[]}.
            jsonStr.append( MapToJsonBuf(map, i==0 ,istree) );
        }
        if (islist){
        	jsonStr.append("]}");
        }else{
        	jsonStr.append("]");
        }
        return jsonStr.toString();
    }
    
    public static String ListToJson(int cnt,Object obj,String fields){
        StringBuffer jsonStr = new StringBuffer("{");
        // cnt is written as given, not counted from obj, so it can report the full total of a
        // paged result while obj holds one page.
        jsonStr.append("\"totalSize\":").append(cnt);
        jsonStr.append(",\"list\":");
        jsonStr.append( ObjToJson(obj,fields) );
        jsonStr.append("}");
        return jsonStr.toString();
    }
    
    public static String ListToJson(int cnt,Object obj,String fields,String dateformat){
        StringBuffer jsonStr = new StringBuffer("{");
        jsonStr.append("\"totalSize\":").append(cnt);
        jsonStr.append(",\"list\":");
        jsonStr.append( ObjToJson(obj,fields,dateformat) );
        jsonStr.append("}");
        return jsonStr.toString();
    }
    
    public static String ObjToJson(Object obj, String fields){
      return ObjToJson(obj, fields, "");
    }
    
	@SuppressWarnings("deprecation")
	public static String ObjToJson(Object obj,String fields,String dateformat){
	    // A fresh mapper per call keeps the filter and date format from carrying over between
	    // calls.
	    ObjectMapper mapper = new ObjectMapper();
	    FilterProvider filters;
	    if( !fields.equals("") ){
	      // The filter id piccFilter only affects classes bound to that id; for them a fields
	      // value such as "id,name" keeps just those properties. fields must not be null, since
	      // equals is called on it.
	      filters = new SimpleFilterProvider().addFilter("piccFilter", SimpleBeanPropertyFilter.filterOutAllExcept(  fields.split(",") ));
	    }else{
	      // With no field list every property except serialVersionUID is written.
	      filters = new SimpleFilterProvider().addFilter("piccFilter", SimpleBeanPropertyFilter.serializeAllExcept(new String[]{"serialVersionUID"}));
	    }
	    
	    if(dateformat!=null&&dateformat.length()>0){
	    	DateFormat df = new SimpleDateFormat(dateformat); 
	    	// The format set on the serialization config controls how Date values are written; a
	    	// null or empty dateformat leaves Jackson's default.
	    	mapper.getSerializationConfig().setDateFormat(df);
	    }
	    
	    mapper.setFilters(filters);
	    try {
	      return mapper.writeValueAsString(obj);
	    } catch (JsonGenerationException e) {
	      e.printStackTrace();
	    } catch (JsonMappingException e) {
	      e.printStackTrace();
	    } catch (IOException e) {
	      e.printStackTrace();
	    }
        // Reached only after one of the errors above, so callers receive an empty string.
        return "";
    }
    

    @SuppressWarnings("unchecked")
    public static List<?> JsontoList(String json,TypeReference<?> typeRef){
        List<Object> result = new ArrayList<Object>();
        ObjectMapper mapper = new ObjectMapper();
        // These features accept single quotes, unquoted field names and raw control characters, so
        // the unquoted keys from MapToSucJson can be read back.
        mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
        mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
        mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS,true);
        try {
            // typeRef must describe a List type, since the result is cast to List.
            result = (List<Object>) mapper.readValue(json, typeRef);
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // On failure the empty list created above is returned instead of null.
        return result;
    }

    /**
     * 根据json串转成一个对象
     */
    @SuppressWarnings("unchecked")
    public static Object JsontoObj(String json,TypeReference<?> typeRef){
        Object result = new Object();
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
        mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
        mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS,true);
        try {
            result = mapper.readValue(json, typeRef);
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // After a failure the initial new Object() is returned, not null.
        return result;
    }
}
