/*
 * Sends one local file to a server as a multipart POST. upload reads the method, target URL, file
 * name, cookie and extra parameters from a JSON object, builds a JSON-RPC request string sent as
 * the form field "Запрос", and hands it to post. post writes the form fields, then streams the
 * file in 1 KB chunks, reporting percentage progress through the owning Action's state, and
 * returns the response body as one string. An interrupted thread stops the upload between chunks.
 */
package ru.gardetra.uploader.http;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;

import net.minidev.json.JSONObject;

import ru.gardetra.applet.service.Action;

/**
 * Класс для загрузки файла в поток Action
 * 
 * @see ru.gardetra.applet.service.Action
 *
 */
public class FileUpload {
	private Action action = null;
	/**
	 * Chunk size for reading the file; it also sets how often progress is reported.
	 */
	private int maxBufferSize = 1*1024;
	
	public FileUpload(Action a) {
		this.action = a;
	}
	
	/**
	 * Функция загрузки данных, указанных в объекте JSON (параметры пост запроса)
	 * 
	 * @param json
	 * @return результат выполнения post запроса
	 * @throws IOException
	 */
	public String upload(JSONObject json) throws IOException {
		String cookie = null;

		System.out.println("Request JSON params - > "+json.toJSONString());
		
		if(json.containsKey("cookie")) {
			Object object = json.get("cookie");
			if(object instanceof String) {
				cookie = (String)object;
			}
		}

		String method = (String)json.get("method");
		// Plus signs are swapped out before URL-decoding, which would otherwise turn them into
		// spaces: "a+b%20c" becomes "a>b c" and then "a+b c". A ">" already in the name also comes
		// back as "+". The decoded name is written back into json, where UploadFileJSONAction
		// reads it to delete the file afterwards.
		String fileName = URLDecoder.decode(((String)json.get("fileName")).replace("+", ">"), "utf-8").replace(">", "+"); //временное преобразование "+" на ">"
		json.put("fileName", fileName);
		String targetURL = (String)json.get("targetURL");
		String postName = (String)json.get("postName");
		JSONObject requestParams = (JSONObject)json.get("requestParams");
		
		JSONObject fileParams = (JSONObject)json.get("fileParams");
		
		JSONObject j_data = new JSONObject();
		JSONObject j_file = new JSONObject();
		JSONObject j_link = new JSONObject();
		JSONObject file = new JSONObject();
		file.put("jsonrpc", "2.0");
		file.put("protocol", "3");
		file.put("method",method);
		j_link.put("href",postName);
		j_file.put("Данные", j_link);
		
		j_data.put("Файл", j_file);
		file.put("params", j_data);
		file.put("id", "-1");
		
		// Merged after the fixed keys are placed, so requestParams adds entries beside "Файл" in
		// params, and fileParams adds entries beside "Данные" in the nested file object.
		j_data.merge(requestParams);
		j_file.merge(fileParams);

		Hashtable<String, String> formFields = new Hashtable<String, String>();
		formFields.put("Запрос", file.toString());
		
		return post(targetURL, formFields, new File(
				fileName), postName, cookie);
	}
	
	/**
	 * Функция загрузки файла в и пост запроса 
	 * 
	 * @param urlString
	 * @param formFields
	 * @param uploadFile
	 * @param name
	 * @param cookie
	 * @return ответ сервера
	 * @throws IOException
	 */
	
	public String post(String urlString, Hashtable<String, String> formFields,
			File uploadFile, String name, String cookie) throws IOException {

		String result = "";

		HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
		String boundary = "---------------------------"
				+ System.currentTimeMillis();

		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");

		
		if(cookie!= null && !"".equals(cookie))
			conn.setRequestProperty ("Cookie", cookie);
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; rv:2.0.1) Gecko/20100101 Firefox/4.0.1");
		conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		conn.setRequestProperty("Accept-Language", "ru-ru,ru;q=0.8,en-us;q=0.5,en;q=0.3");
		conn.setRequestProperty("Accept-Charset", "windows-1251,utf-8;q=0.7,*;q=0.7");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="
				+ boundary);

		String data = "";/* HEADERS */
		Enumeration<String> keys = formFields.keys();

		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			String value = formFields.get(key);
			data += "--" + boundary + "\r\n";
			data += "Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n";
			data += value + "\r\n";
		}

		/* FILE */
		data += "--" + boundary + "\r\n";

		data += "Content-Disposition: form-data; name=\"" + name
				+ "\"; filename=\"" + uploadFile.getName() + "\"\r\n";
		data += "Content-Type: application/octet-stream\r\n";
		data += "Content-Transfer-Encoding: binary\r\n";

		//Указываем длину файла на сервере и его имя
		String tail = "\r\n--" + boundary + "--\r\n";
		long uploadFileSize = uploadFile.length();
		
		// This length header of the file part counts the file bytes plus the closing boundary.
		data += "Content-length: " + (uploadFileSize + tail.length()) + "\r\n";
		
		data += "\r\n";

		// The total body length is the UTF-8 size of the header text plus the file size and the
		// tail; fixed-length streaming then expects exactly that many bytes to be written.
		long contentLength = uploadFileSize + tail.length() + data.getBytes("utf-8").length;	
		conn.setRequestProperty("Content-length", "" + contentLength);
		conn.setFixedLengthStreamingMode((int) contentLength);
		conn.connect();

		FileInputStream fis = new FileInputStream(uploadFile);
		DataOutputStream os = new DataOutputStream(conn.getOutputStream());
		os.write(data.getBytes("utf-8"));
		os.flush();

		int totalRead = 0;
		int bytesRead = 0;

		byte[] buf = new byte[maxBufferSize];

		BufferedInputStream bistream = new BufferedInputStream(
				new FileInputStream(uploadFile));

		while ((bytesRead = bistream.read(buf)) != -1) {

			// The interrupt flag, set when the task is cancelled with interruption, is checked
			// once per chunk; the method then returns an empty string without writing the closing
			// boundary.
			if (Thread.currentThread().isInterrupted()) {
				bistream.close();
				fis.close();
				os.close();
				return result;
			}

			os.write(buf, 0, bytesRead);
			os.flush();

			totalRead = totalRead + bytesRead;

			if(action != null) {
				// Progress is the percentage of file bytes sent: a 2048-byte file reaches 50 after
				// the first 1024-byte chunk and 100 after the second.
				double val = (100.0 / uploadFileSize);
				int progress = (int)(totalRead * val);
				action.setState(String.valueOf(progress));
			}
		}

		bistream.close();
		fis.close();

		os.writeBytes(tail); // Запись завершающей границы запроса

		os.flush();
		os.close();
		
		StringBuilder sb = new StringBuilder();
		// Responses with a 2xx status are read from the input stream and all others from the error
		// stream. If the error stream is null, building the reader throws a NullPointerException,
		// which is caught below and leaves result empty. Response lines are joined without
		// separators.
		try {
			// Ошибка читается в getErrorStream
			BufferedReader br = new BufferedReader(new InputStreamReader(
					(conn.getResponseCode() / 100 == 2 ? conn.getInputStream() : conn.getErrorStream()), "utf-8"));

			String line = "";
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			System.out.println("response row data - > "+sb.toString());
			result = sb.toString();

			br.close();
		} catch (NullPointerException npe) {
			System.out.println("Exception response row data - > "+sb.toString());
		}
		return result;
	}

}
