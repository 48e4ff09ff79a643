/*
 * Turns a weather JSON string into a Weather. The first element of the "weather" array supplies
 * id, description, main and icon, and the "main" object supplies humidity, pressure and three
 * temperatures, converted from Kelvin to Fahrenheit. Any exception, such as a missing key, a wrong
 * type or an empty array, makes it return null instead of a partly filled object.
 */
package com.dorrevex.android.common.weather;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherJSONParser {

	public static Weather getWeather(String strJsonObjWeather) {
		Weather weather;
		JSONObject JSONWeather;
		JSONObject jObj;
		try {

			weather = new Weather();
			jObj = new JSONObject(strJsonObjWeather);
			JSONWeather = jObj.getJSONArray("weather").getJSONObject(0);
			weather.id = getInt("id", JSONWeather);
			weather.description = getString("description", JSONWeather);
			weather.main = getString("main", JSONWeather);
			weather.icon = getString("icon", JSONWeather);

			JSONObject mainObj = getObject("main", jObj);
			weather.humidity = getInt("humidity", mainObj);
			weather.pressure = getInt("pressure", mainObj);
			weather.tempMax = kelvinToFahrenheit(getFloat("temp_max", mainObj));
			weather.tempMin = kelvinToFahrenheit(getFloat("temp_min", mainObj));
			weather.temp = kelvinToFahrenheit(getFloat("temp", mainObj));
		} catch (Exception e) {
			weather = null;
			e.printStackTrace();
		}
		return weather;
	}

	private static float kelvinToFahrenheit(float k) {		
		// For example, 300 K gives 1.8 * 300 - 459.67 = 80.33 °F.
		return 1.8f * k - 459.67f;
	}
	
	private static JSONObject getObject(String tagName, JSONObject jObj)
			throws JSONException {
		return jObj.getJSONObject(tagName);
	}

	private static String getString(String tagName, JSONObject jObj)
			throws JSONException {
		return jObj.getString(tagName);
	}

	private static float getFloat(String tagName, JSONObject jObj)
			throws JSONException {
		// Reads a double and narrows it to float.
		return (float) jObj.getDouble(tagName);
	}

	private static int getInt(String tagName, JSONObject jObj)
			throws JSONException {
		return ((Integer)jObj.getInt(tagName)).intValue();
	}
}
