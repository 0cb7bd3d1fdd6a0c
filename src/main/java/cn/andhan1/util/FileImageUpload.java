package cn.andhan1.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/** Uploads to the server and returns its JSON answer; blocking, call from a worker thread. */
public class FileImageUpload {
	/** Sends the face picture as the raw JPEG body. */
	public static JSONObject saveFace(File file) throws Exception {
		return post(Dom.Path + "api/face.ashx?logintoken=" + Dom.UserToKen, "image/jpeg",
				StreamTool.read(new FileInputStream(file)));
	}

	/** Reports a fault on a bike. */
	public static JSONObject saveImage(String deviceId, String text) throws Exception {
		String body = "deviceid=" + URLEncoder.encode(deviceId, "UTF-8") + "&text="
				+ URLEncoder.encode(text, "UTF-8") + "&logintoken=" + URLEncoder.encode(Dom.UserToKen, "UTF-8");
		return post(Dom.Path + "api/fault.ashx", "application/x-www-form-urlencoded", body.getBytes("UTF-8"));
	}

	private static JSONObject post(String url, String type, byte[] body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(5000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", type);
		OutputStream out = conn.getOutputStream();
		out.write(body);
		out.close();
		return new JSONObject(new String(StreamTool.read(conn.getInputStream()), "UTF-8"));
	}
}
