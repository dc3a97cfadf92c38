/*
 * Thin fastjson wrappers that serialize an object to JSON and parse JSON into the given class.
 */
package coin.core.util;

import com.alibaba.fastjson.JSON;

public class JsonUtil {

	public static String encode(Object obj){
		return JSON.toJSONString(obj);
	}
	
	public static Object decode(String str,Class toClass){
		return JSON.parseObject(str, toClass);
	}
}
