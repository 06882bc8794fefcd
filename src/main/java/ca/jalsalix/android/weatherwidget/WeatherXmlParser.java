/*
 * Reads a weather XML stream with a SAX reader into the WeatherData held in weatherData. parse
 * sets up the reader. The inner handler writes into the enclosing parser's weatherData and acts
 * only on element starts, reading each recognised element's attributes. Fields whose elements
 * never appear keep their zero defaults.
 */
package ca.jalsalix.android.weatherwidget;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

final class WeatherXmlParser 
{
	public WeatherData weatherData;
	
	public WeatherXmlParser()
	{
		weatherData = new WeatherData();
	}
	
	public boolean parse(InputStream aIs)
	{
		boolean result = false;
		try 
		{
			XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			// Without namespaces some readers (the JDK's) leave localName empty
			reader.setFeature("http://xml.org/sax/features/namespaces", true);
			// Do not resolve external entities in downloaded XML; ignore parsers that lack these features
			try
			{
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			}
			catch (Exception ex)
			{
			}
			try
			{
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (Exception ex)
			{
			}
			reader.setContentHandler(new WeatherXmlHandler());
			reader.parse(new InputSource(aIs));
			// True is returned only when the whole document parsed without an exception; after a
			// failure, weatherData may still hold the values read before it.
			result = true;
		}
		catch (Exception ex) 
		{
		} 
		return result;
	}
	
	public final class WeatherXmlHandler extends DefaultHandler
	{

		@Override
		public void characters(char[] ch, int start, int length) 
		{
		}

		@Override
		public void endDocument() 
		{
		}

		@Override
		public void endElement(String uri, String localName, String name) 
		{
		}

		@Override
		public void startDocument() 
		{
		}

		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) 
		{
			// Elements are matched by local name alone, wherever they nest. Any exception, such as
			// an unparsable number, only skips the rest of this element, leaving earlier values in
			// place and the parse going.
			try
			{
				// XML format: <current value="42.5"/>, <humidity value="65"/>, etc.
				if (localName.equals("current"))
				{
					String val = attributes.getValue("value");
					if (val != null)
					{
						weatherData.temperature = Float.parseFloat(val);
					}
				}
				else if (localName.equals("feels_like"))
				{
					String val = attributes.getValue("value");
					if (val != null)
					{
						weatherData.feelsLike = Float.parseFloat(val);
						// A single feels-like value is copied into all three derived fields.
						weatherData.windChill = weatherData.feelsLike;
						weatherData.humidex = weatherData.feelsLike;
						weatherData.heatIndex = weatherData.feelsLike;
					}
				}
				else if (localName.equals("humidity"))
				{
					String val = attributes.getValue("value");
					if (val != null)
					{
						// Fractional values are truncated: "65.7" becomes 65.
						weatherData.humidity = (int) Float.parseFloat(val);
					}
				}
				else if (localName.equals("pressure"))
				{
					String val = attributes.getValue("value");
					if (val != null)
					{
						weatherData.pressure = Float.parseFloat(val);
					}
					String trend = attributes.getValue("trend");
					if (trend != null)
					{
						weatherData.pressureTrend = Float.parseFloat(trend);
					}
				}
				else if (localName.equals("speed"))
				{
					String val = attributes.getValue("value");
					if (val != null)
					{
						weatherData.windSpeed = Float.parseFloat(val);
					}
					// Converts m/s to knots, the unit WidgetSettings.convertSpeed takes: 10 m/s
					// becomes about 19.44 knots. With no value attribute, the speed already
					// stored, zero on a fresh reading, is scaled instead.
					weatherData.windSpeed = weatherData.windSpeed * 1.9438444f;
				}
				else if (localName.equals("direction"))
				{
					String val = attributes.getValue("value");
					if (val != null)
					{
						weatherData.windDirection = (int) Float.parseFloat(val);
					}
				}
				else if (localName.equals("gusts"))
				{
					String val = attributes.getValue("value");
					if (val != null)
					{
						weatherData.windGusts = Float.parseFloat(val);
					}
					// Same m/s to knots scaling as for wind speed.
					weatherData.windGusts = weatherData.windGusts * 1.9438444f;
				}
				else if (localName.equals("daily_total"))
				{
					String val = attributes.getValue("value");
					if (val != null)
					{
						weatherData.dailyRain = Float.parseFloat(val);
					}
				}
			}
			catch (Exception ex)
			{
			}
		}
		
	}
}
