/*
 * Holds one parsed weather reading in package-visible fields that the parser writes directly. The
 * copy constructor builds a separate snapshot with its own hourly array, so later writes to the
 * source's fields or array do not reach the copy.
 */
package ca.jalsalix.android.weatherwidget;

/**
 * Holder for one reading. Every field starts at zero and hourlyTemps starts at null until the
 * parser fills them.
 */
final class WeatherData
{
	float temperature, feelsLike, windChill, humidex, heatIndex, pressure, pressureTrend, windSpeed, windGusts;
	float dailyRain;
	float[] hourlyTemps;
	int windDirection;
	int humidity;
	float tempMax;
	int forecastIcon;
	float tempMin;
	int currentIcon;
	
	public WeatherData()
	{
		dailyRain = 0f;
		windGusts = 0f;
		windSpeed = 0f;
		pressureTrend = 0f;
		pressure = 0f;
		heatIndex = 0f;
		humidex = 0f;
		windChill = 0f;
		feelsLike = 0f;
		temperature = 0f;
		currentIcon = 0;
		forecastIcon = 0;
		windDirection = 0;
		humidity = 0;
		tempMax = 0f;
		tempMin = 0;
		hourlyTemps = null;
	}
	
	public WeatherData(WeatherData aData)
	{
		this.temperature = aData.temperature;
		this.feelsLike = aData.feelsLike;
		this.windChill = aData.windChill;
		this.humidex = aData.humidex;
		this.heatIndex = aData.heatIndex;
		this.pressure = aData.pressure;
		this.pressureTrend = aData.pressureTrend;
		this.windSpeed = aData.windSpeed;
		this.windGusts = aData.windGusts;
		this.dailyRain = aData.dailyRain;
		this.humidity = aData.humidity;
		this.windDirection = aData.windDirection;
		this.forecastIcon = aData.forecastIcon;
		this.currentIcon = aData.currentIcon;
		// Precondition: a non-null source hourlyTemps must hold at least 10 entries, because
		// exactly 10 are copied. A longer array is cut to its first 10, and a null array stays
		// null.
		if (aData.hourlyTemps != null)
		{
			this.hourlyTemps = new float[10];
			for (int i = 0; i < this.hourlyTemps.length; i++)
			{
				this.hourlyTemps[i] = aData.hourlyTemps[i];
			}
		}
		else
		{
			this.hourlyTemps = null;
		}
		this.tempMin = aData.tempMin;
		this.tempMax = aData.tempMax;
	}
}
