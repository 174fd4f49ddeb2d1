// Stand-in for the app's server (YAChatManage): one clientAPI endpoint, params + uploaded files -> JSON reply.
package server;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public interface Api {
	JSONObject call(Map<String, String> p, Map<String, Upload> files) throws Exception;

	record Upload(String filename, byte[] data) {}

	// An error reply {"result":code,"msg":msg}, thrown from anywhere inside a handler.
	class Fail extends RuntimeException {
		final String result;

		Fail(String result, String msg) {
			super(msg);
			this.result = result;
		}
	}

	static JSONObject ok() {
		JSONObject o = new JSONObject(true);
		o.put("result", "1");
		o.put("msg", "");
		return o;
	}

	static Fail fail(String result, String msg) {
		return new Fail(result, msg);
	}
}
