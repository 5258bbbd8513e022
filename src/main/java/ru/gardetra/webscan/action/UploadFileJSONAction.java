package ru.gardetra.webscan.action;

import java.io.File;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import ru.gardetra.applet.TApplet;
import ru.gardetra.applet.service.Action;
import ru.gardetra.uploader.http.FileUpload;

/**
 * Класс для загрузки файлов в сервис Action
 * 
 * @see ru.gardetra.applet.service.Action
 *
 */
public class UploadFileJSONAction extends Action{

	private JSONObject json = null;
	
	/**
	 * конструктор Action для работы с файлами
	 * 
	 * @param handler обработчик
	 * @param fileName
	 * @param params параметры, первый из которых - JSON с идентификатором idControl
	 */
	
	public UploadFileJSONAction(String handler, String fileName, String... params) {
		json = (JSONObject)JSONValue.parse(params[0]);
		json.put("fileName", fileName);
		String controlId = (String)this.json.get("idControl");
		this.jsHandler = "$ws.single.ControlStorage.get('" + controlId + "').";
		this.jsHandler += handler;
		this.params = params;
	}

	@Override
	public void execute() {
		
		FileUpload fu = new FileUpload(this);
		try {
			String response = fu.upload(json);
			TApplet.JSCall(jsHandler, response);
		} catch(Exception e) {
			System.out.println("Error while uploading file");
			TApplet.JSCall(jsHandler, "undefined");
			e.printStackTrace();
		} finally {
			new File(json.get("fileName").toString()).delete();
		}
	}

}
