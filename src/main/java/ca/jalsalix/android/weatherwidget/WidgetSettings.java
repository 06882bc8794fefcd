package ca.jalsalix.android.weatherwidget;

import android.graphics.Color;

final class WidgetSettings 
{
	int forecastDays;
	int refreshMinutes;
	boolean autoRefresh;
	String location;
	boolean celsius;
	boolean showHumidity;
	boolean showGusts;
	boolean showDaily;
	boolean showTrend;
	int windowMode;
	int iconResource;
	int backgroundColor;
	int textColor;
	int fontSize;
	int layoutStyle;
	int speedUnit; // 0=mph, 1=km/h, 2=m/s
	
	int opacity;
	
	public WidgetSettings() 
	{
		forecastDays = 0;
		refreshMinutes = 5;
		location = "";
		celsius = true;
		windowMode = 0;
		showHumidity = true;
		speedUnit = 1;
		showGusts = false;
		backgroundColor = Color.BLACK;
		textColor = Color.WHITE;
		iconResource = 2130771712;
		fontSize = 6;
		showDaily = false;
		layoutStyle = 1;
		opacity = 255;
		autoRefresh = true;
		
	}
	
	/**
	 * Speeds are held in knots and speedUnit picks the output unit; any other value returns knots
	 * unchanged. Example: 10 kn gives 18.52 km/h.
	 */
	public float convertSpeed(float aValue)
	{
		if (speedUnit == 2) // knots to m/s
		{
			return aValue*0.51444444444444f;
		}
		else if (speedUnit == 1) // knots to km/h
		{
			return aValue*1.8520f;
		}
		else if (speedUnit == 0) // knots to mph
		{
			return aValue*1.15077945f;
		}
		return aValue;
	}
	
	/**
	 * Temperatures are held in Celsius. Example: 20 C gives 68 F.
	 */
	public float convertTemperature(float aValue)
	{
		if (celsius)
		{
			return aValue;
		}
		return (aValue*9f/5f + 32f); // C to F
	}
}
