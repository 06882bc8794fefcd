package ca.jalsalix.android.weatherwidget;

/**
 * Holder for one reading. Every field starts at zero and forecastValues starts at null until the
 * parser fills them.
 */
final class WeatherData
{
	float temperature, feelsLike, apparentTempC, apparentTempD, apparentTempE, pressure, pressureTrend, windSpeed, windGusts;
	float dailyRain;
	float[] forecastValues;
	int windDirection;
	int humidity;
	float dewPoint;
	int uvIndex;
	float precipitation;
	int visibility;
	
	public WeatherData()
	{
		dailyRain = 0f;
		windGusts = 0f;
		windSpeed = 0f;
		pressureTrend = 0f;
		pressure = 0f;
		apparentTempE = 0f;
		apparentTempD = 0f;
		apparentTempC = 0f;
		feelsLike = 0f;
		temperature = 0f;
		visibility = 0;
		uvIndex = 0;
		windDirection = 0;
		humidity = 0;
		dewPoint = 0f;
		precipitation = 0;
		forecastValues = null;
	}
	
	public WeatherData(WeatherData aData)
	{
		this.temperature = aData.temperature;
		this.feelsLike = aData.feelsLike;
		this.apparentTempC = aData.apparentTempC;
		this.apparentTempD = aData.apparentTempD;
		this.apparentTempE = aData.apparentTempE;
		this.pressure = aData.pressure;
		this.pressureTrend = aData.pressureTrend;
		this.windSpeed = aData.windSpeed;
		this.windGusts = aData.windGusts;
		this.dailyRain = aData.dailyRain;
		this.humidity = aData.humidity;
		this.windDirection = aData.windDirection;
		this.uvIndex = aData.uvIndex;
		this.visibility = aData.visibility;
		if (aData.forecastValues != null)
		{
			// The copy gets its own 10-element array, so changes to it never reach the source. A
			// non-null source array must hold at least 10 values.
			this.forecastValues = new float[10];
			for (int i = 0; i < this.forecastValues.length; i++)
			{
				this.forecastValues[i] = aData.forecastValues[i];
			}
		}
		else
		{
			this.forecastValues = null;
		}
		this.precipitation = aData.precipitation;
		this.dewPoint = aData.dewPoint;
	}
}
