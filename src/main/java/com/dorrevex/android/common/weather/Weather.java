/*
 * Plain holder for one weather reading; the String constructor copies values from
 * WeatherJSONParser, which gives temperatures in Fahrenheit, and leaves default zeros and nulls
 * when parsing fails.
 */
package com.dorrevex.android.common.weather;

public class Weather {
	
	public int id;
    public int humidity;
    public int pressure;
    public float tempMin;
    public float tempMax;
    public float temp;
    public String description;
    public String main;
    public String icon;
	
	public Weather(){
		super();
	}
	
	public Weather(String jsonObjDataStr) {
		Weather w = WeatherJSONParser.getWeather(jsonObjDataStr);
		if (w != null) {
			id = w.id;
			humidity = w.humidity;
			pressure = w.pressure;
			tempMin = w.tempMin;
			tempMax = w.tempMax;
			temp = w.temp;
			description = w.description;
			main = w.main;
			icon = w.icon;
		}
	}
}
