/*
 * Holds the scanner settings and round-trips them as one line of JSON text. toString builds that
 * text by hand from the keys in strParamsName. fromString parses it with json-smart and passes
 * each key it finds through the validating setters. toFile and fromFile write that text to a file
 * and read it back. The param* constants index strParamsName, and pixelType indexes strPixelType.
 */
package ru.gardetra.webscan.scanner;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public class ScannerParams 
{
	private double resolution = 100;//разрешение
	private boolean showUserInterface = true;//показать диалог настройек
	private boolean autoFeed = false;//автоподаватель
	/**
	 * -1 is the size stored whenever setAutoFeed is called with no size.
	 */
	private int autoFeedSize = -1; //размер АПД
	private boolean duplex = false; //дуплекс
	private int pixelType = 1; //тип пикселей
	private String deviceName = ""; //последнее используемое устройство сканирования
	/**
	 * Each entry already carries its quotes, so toString can append it directly as a JSON string
	 * value; there are 9 entries for pixel types 0..8.
	 */
	public static final String[] strPixelType = {"\"Black_White\"", "\"Gray\"", "\"RGB\"", "\"Palette\"", "\"CMY\"", "\"CMYK\"", "\"YUV\"", "\"YUVK\"", "\"CIEXYZ\""}; 
	/**
	 * PixelTypeStr is written by toString but is never read back by fromString.
	 */
	public static final String[] strParamsName = {"Resolution","ShowUserInterface","AutoFeed", "AutoFeedSize", "Duplex","PixelType","LastUsedDevice", 
		"PixelTypeStr"};
	public static final int paramResolution = 0;
	public static final int paramShowUserInterface = 1;
	public static final int paramAutoFeed = 2;
	public static final int paramAutoFeedSize = 3;
	public static final int paramDuplex = 4;
	public static final int paramPixelType = 5;
	public static final int paramLastUsedDevice = 6;
	public static final int paramPixelTypeStr = 7;
	
	public ScannerParams()
	{
		
	}
	
	/**
	 * Every field is a primitive or a String, so the two instances share nothing mutable
	 * afterwards.
	 */
	public void copy(ScannerParams sets)
	{
		resolution = sets.resolution;
		showUserInterface = sets.showUserInterface;
		autoFeed = sets.autoFeed;
		autoFeedSize = sets.autoFeedSize;
		duplex = sets.duplex;
		pixelType = sets.pixelType;
		deviceName = sets.deviceName;
	}
	
	public void setResolution(double res)
	{
		// An out-of-range value only prints a message and keeps the previous value; for example,
		// 60 leaves the resolution at 100.
		if ((res <75)||(res>1200))
			System.out.println("Bad resolution!");
		else
			resolution = res;
	}
	
	public void setShowUserInterface(boolean showIF)
	{
		showUserInterface = showIF;
	}
	
	public void setAutoFeed(boolean autoFrd, int autoFrdSize)
	{
		autoFeed = autoFrd;
		autoFeedSize = autoFrdSize;
	}
	
	public void setAutoFeed(boolean autoFrd)
	{
		// Calling this also resets the feeder size to -1.
		this.setAutoFeed(autoFrd, -1);
	}
	
	public void setAutoFeedSize(int autoFrdSize)
	{
		// Keeps the current feeder flag and changes only the size.
		this.setAutoFeed(this.getAutoFeed(), autoFrdSize);
	}
	
	public void setDuplex(boolean duplex)
	{
		this.duplex = duplex;
	}
	
	public void setPixelType(int pixType)
	{
		// This range check, together with the default of 1, keeps strPixelType[pixelType] in
		// toString within bounds.
		if ((pixType<0)||(pixType>8))
			System.out.println("Bad pixel type!");
		else
			pixelType = pixType;
	}
	
	public void setDeviceName(String device)
	{
		// Null is mapped to an empty string, so getDeviceName never returns null.
		if ((device==null)||(device.equals("")))
			deviceName = "";
		else
			deviceName = device;	
		
	}
	
	public double getResolution()
	{
		return resolution;
	}
	
	public boolean getShowUserInterface()
	{
		return showUserInterface;
	}

	public boolean getAutoFeed()
	{
		return autoFeed;
	}
	
	public int getAutoFeedSize()
	{
		return autoFeedSize;
	}
	
	public boolean getDuplex()
	{
		return duplex;
	}
	
	public int getPixelType()
	{
		return pixelType;
	}
	
	public String getDeviceName()
	{
		return deviceName;
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("{ \"").append(strParamsName[paramResolution]).append("\":").append(resolution);
		sb.append(", \"").append(strParamsName[paramShowUserInterface]).append("\":").append(showUserInterface);
		sb.append(", \"").append(strParamsName[paramAutoFeed]).append("\":").append(autoFeed);
		sb.append(", \"").append(strParamsName[paramAutoFeedSize]).append("\":").append(autoFeedSize);
		sb.append(", \"").append(strParamsName[paramDuplex]).append("\":").append(duplex);
		sb.append(", \"").append(strParamsName[paramPixelType]).append("\":").append(pixelType);
		// The device name is free text, so it is escaped; all the other values are numbers or
		// booleans written raw.
		sb.append(", \"").append(strParamsName[paramLastUsedDevice]).append("\":\"").append(JSONValue.escape(deviceName)).append("\"");
		sb.append(", \"").append(strParamsName[paramPixelTypeStr]).append("\":").append(strPixelType[pixelType]);
		sb.append("}");
		return sb.toString();
	}
	
	public void fromString(String params)
	{
		try
		{
			// If the text is not a JSON object, the cast or the first get throws, and the catch
			// below handles it.
			JSONObject jsonObj = (JSONObject)JSONValue.parse(params);
			// A missing key leaves that field unchanged.
			if ((jsonObj.get(strParamsName[paramResolution]))!=null)
				this.setResolution(Double.valueOf(jsonObj.get(strParamsName[paramResolution]).toString()));
			if ((jsonObj.get(strParamsName[paramShowUserInterface]))!=null)
				this.setShowUserInterface(Boolean.valueOf(jsonObj.get(strParamsName[paramShowUserInterface]).toString()));
			if ((jsonObj.get(strParamsName[paramAutoFeed]))!=null)
				this.setAutoFeed(Boolean.valueOf(jsonObj.get(strParamsName[paramAutoFeed]).toString()));
			// This must run after AutoFeed, because setAutoFeed(boolean) resets the size to -1.
			if ((jsonObj.get(strParamsName[paramAutoFeedSize]))!=null)
				this.setAutoFeedSize(Integer.valueOf(jsonObj.get(strParamsName[paramAutoFeedSize]).toString()));
			if ((jsonObj.get(strParamsName[paramDuplex]))!=null)
				this.setDuplex(Boolean.valueOf(jsonObj.get(strParamsName[paramDuplex]).toString()));
			if ((jsonObj.get(strParamsName[paramPixelType]))!=null)
				this.setPixelType(Integer.valueOf(jsonObj.get(strParamsName[paramPixelType]).toString()));
			if ((jsonObj.get(strParamsName[paramLastUsedDevice]))!=null)
				this.setDeviceName(jsonObj.get(strParamsName[paramLastUsedDevice]).toString());
		}
		catch(Exception ex)
		{
			// On any failure the whole input becomes the device name, so "Scanner1" sets
			// deviceName to "Scanner1"; fields set before the failure keep their new values.
			this.setDeviceName(params);
			System.out.println("Не удалось прочитать файл с настройками");
		}
		
	}
	
	public void toFile(String fileName)
	{
	  File file = new File(fileName);	
	  try
	  {
		  // FileWriter truncates any existing file, and no newline is written, so the single line
		  // is exactly what fromFile reads back.
		  file.createNewFile();
		  try (BufferedWriter writer = new BufferedWriter(new FileWriter(file)))
		  {
			  writer.write(this.toString());
		  }
	  }
	  catch (IOException e)
	  {
		  e.printStackTrace();
	  }

    }
	
	public void fromFile(String fileName)
	{
		String str = "";
		  File file = new File(fileName);
		  // A missing file leaves every field unchanged.
		  if (file.exists())
		  {
		  try (DataInputStream in = new DataInputStream(new FileInputStream(file)))
		  {
			  BufferedReader br = new BufferedReader(new InputStreamReader(in)); 
			  // only the first line holds the settings
			  if ((str=br.readLine())!=null)
			  {
				  // An empty file makes readLine return null, so nothing is changed.
				  this.fromString(str);
			  }
	      }
	      catch (IOException e)
	      {
		    e.printStackTrace();
		  }
		  
		  }
	}

}
