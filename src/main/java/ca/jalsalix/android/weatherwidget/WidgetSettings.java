/*
 * Holds the widget's display and feed options with metric defaults, and converts stored readings
 * into the chosen units.
 */
package ca.jalsalix.android.weatherwidget;

import android.graphics.Color;

final class WidgetSettings 
{
	int refreshPeriod;
	int timeoutSeconds;
	boolean drawBorder;
	String feedUrl;
	boolean celsius;
	boolean useMillimeters;
	boolean useXmlFeed;
	boolean updateOnUnlock;
	boolean useHectopascals;
	int feelsLikeMode;
	int graphColor;
	int backgroundColor;
	int textColor;
	int fontSize;
	int iconMode;
	int speedUnit; // 0=mph, 1=km/h, 2=m/s
	
	int iconAlpha;
	
	public WidgetSettings() 
	{
		refreshPeriod = 0;
		timeoutSeconds = 5;
		feedUrl = "";
		celsius = true;
		feelsLikeMode = 0;
		useMillimeters = true;
		speedUnit = 1;
		useXmlFeed = false;
		backgroundColor = Color.BLACK;
		textColor = Color.WHITE;
		graphColor = 0x7F00FF00;
		fontSize = 6;
		updateOnUnlock = false;
		iconMode = 1;
		iconAlpha = 255;
		drawBorder = true;
		
	}
	
	/**
	 * Input is in knots; a speedUnit outside 0 to 2 returns it unchanged. Example: 10 knots at the
	 * default unit 1 gives 18.52 km/h.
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
	
	public float convertTemperature(float aValue)
	{
		if (celsius)
		{
			return aValue;
		}
		// Example: 20 °C gives 20*9/5+32 = 68 °F.
		return (aValue*9f/5f + 32f); // C to F
	}
}
