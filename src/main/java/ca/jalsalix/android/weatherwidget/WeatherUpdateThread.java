/*
 * Runs one refresh of every widget instance of WeatherProvider on a background thread. It loads
 * the user's preferences into a WidgetSettings object, then shows either a prompt to configure or
 * an in-progress status, and downloads and parses the weather feed with up to three attempts.
 * updateViews turns the resulting WeatherData into a RemoteViews layout: it draws the background,
 * the pressure needle, the temperature graph and the icon as bitmaps, and fills the text views.
 * The fields settings and statusText are shared by run, refreshWidget and updateViews, so settings
 * must be loaded before either helper runs; clearing running stops the retries and skips the final
 * update.
 */
package ca.jalsalix.android.weatherwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.SSLHandshakeException;

/**
 * Thread to retrieve weather update and update widget when done.
 */
final class WeatherUpdateThread extends Thread {
	
	/**
	 * Context used for resources, preferences, broadcasts and services; set once by the
	 * constructor.
	 */
	Context context;
	/**
	 * Optional broadcast result held by the caller; if set before the thread ends, run calls
	 * finish() on it, and while null nothing is finished.
	 */
	BroadcastReceiver.PendingResult pendingResult;
	/**
	 * Set true when run starts and checked between the network steps; if it is set false, the
	 * retry loop exits and refreshWidget skips the final widget update and the notification
	 * service handling.
	 */
	boolean running;
	
	/**
	 * Filled at the top of run and cleared at its end, so refreshWidget and updateViews may only
	 * be called from inside run.
	 */
	private WidgetSettings settings;
	/**
	 * Message that updateViews shows in the error text view; null hides that view.
	 */
	private String statusText;
	
	/** Constructor */
	public WeatherUpdateThread(Context context) {
		this.context = context;
		this.pendingResult = null;
	}
	
	/**
	 * Main entry point.
	 */
	@Override
	public final void run() {
		
		// Set before any work, because refreshWidget checks this flag between steps.
		running = true;

		Context context1 = context;
    	
    	// Access layout and widget list
    	AppWidgetManager awm = AppWidgetManager.getInstance(context1);
		// Every layout update and click intent below targets this same array, so all instances
		// show the same data.
		int[] widgetIds = awm.getAppWidgetIds(new ComponentName(context1, WeatherProvider.class));
    	// Used only for the status-only updates made in run; refreshWidget builds a fresh layout
    	// for the final result.
    	RemoteViews layout = new RemoteViews(context1.getPackageName(), R.layout.widget_layout);
		
		// Load widget configuration
		settings = new WidgetSettings();
		
    	// Read configuration with shared preferences API (SharedPreferences)
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context1);
		
		// YoWindow data source option
		if (sp.getString("YoWindow", "false").equals("0"))
			settings.useXmlFeed = false;
		else
			settings.useXmlFeed = true;
		
		// Read the feed address
		settings.feedUrl = sp.getString("Url", "");
		
		// Temperature units in Fahrenheit ?
		if (sp.getString("TempUnits", "true").equals("0"))
			settings.celsius = false;
		else
			settings.celsius = true;
		
		// Which temperature are we showing ?
		settings.feelsLikeMode = 0; // default
		try {
			// A non-numeric value keeps the default 0 and a negative one is clamped to 0 below;
			// values above 3 fall through the switch in updateViews, which then shows
			// weather.feelsLike.
			settings.feelsLikeMode = Integer.parseInt(sp.getString("FeelsMode", "0"));
		} catch(Exception ex) {}
		if (settings.feelsLikeMode < 0)
			settings.feelsLikeMode = 0;
		
		// Rainfall in inches ?
		if (sp.getString("RainUnits", "true").equals("0"))
			settings.useMillimeters = false;
		else
			settings.useMillimeters = true;
		
		try {
            // If parsing fails, the field keeps whatever the WidgetSettings constructor gave it,
            // because no default is assigned here first.
            settings.speedUnit = Integer.parseInt(sp.getString("SpeedUnits", "1"));
		} catch(Exception ex) {}

		// Barometer in in/Hg ?
		if (sp.getString("BarometerUnits", "true").equals("0"))
			settings.useHectopascals = false;
		else
			settings.useHectopascals = true;
		
		// Connection timeout in seconds (5 default)
		settings.timeoutSeconds = 5;
		try {
			// Not clamped here; refreshWidget raises anything under one second to 1000 ms.
			settings.timeoutSeconds = Integer.parseInt(sp.getString("Timeout", "5"));
		} catch(Exception ex) {}
		
		// Refresh period in minutes
		settings.refreshPeriod = 0;
		try {
			// A non-numeric value leaves 0, and negative values are clamped to 0 just below.
			settings.refreshPeriod = Integer.parseInt(sp.getString("Period", "0"));
		} catch(Exception ex) {}
		if (settings.refreshPeriod < 0)
			settings.refreshPeriod = 0;
		
		// Background color
		settings.backgroundColor = sp.getInt("BackColor", 0xFF000000);
		
		// Text color
		settings.textColor = sp.getInt("TextColor", 0xFFFFFFFF);
		
		// Graph color
		settings.graphColor = sp.getInt("GrfColor", 0x7F00FF00);
		
		// Font size (6 default)
		settings.fontSize = 6;
		try {
			// SharedPreferences.getInt throws ClassCastException when the key holds another type,
			// and the catch then keeps 6.
			settings.fontSize = sp.getInt("SizeInt", 6);
		} catch (Exception e) {}
		
		// Run notification service after refresh
		settings.updateOnUnlock = sp.getBoolean("UpdateOnLogin", false);
		
		// Icon selection
		settings.iconMode = 1;
		try {
			// In updateViews, 0 or less hides the icon, 1 shows the current icon and any other
			// positive value shows the forecast icon.
			settings.iconMode = Integer.parseInt(sp.getString("Icon", "1"));
		} catch(Exception ex) {}
		
		// Opacity
		settings.iconAlpha = 255;
		try {
			// Used as the paint alpha: 16 or less hides the icon, and 240 or more sends the
			// drawable unchanged.
			settings.iconAlpha = sp.getInt("IconAlpha", 255);
		} catch(Exception ex) {}

		// Draw frame around widget
		settings.drawBorder = sp.getBoolean("DrawFrame", true);
		
		// Check if a URL has been configured
		if (settings.feedUrl.equals("")) {
			// An empty WeatherData rather than null makes updateViews style and fill the text
			// views as well as the status line.
			statusText = context1.getString(R.string.StatusClickToConfig);
			updateViews(context1, layout, new WeatherData());
        	// A tap on the temperature sends the custom CLICK action to WeatherProvider along with
        	// all widget ids.
        	Intent selfintent = new Intent(context1, WeatherProvider.class);
    		selfintent.setAction("ca.jalsalix.android.weatherapp.CLICK");
    		selfintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per action and
			// refreshes its extras. CLICK and APPWIDGET_UPDATE have different actions, so they
			// stay separate intents.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context1, 0,
					selfintent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
			layout.setOnClickPendingIntent(R.id.textViewTempW, pendingIntent);
			layout.setOnClickPendingIntent(R.id.textViewDegre1W, pendingIntent);
	    	awm.updateAppWidget(widgetIds, layout);
		} else {
			
			// Show update in progress
			statusText = context1.getString(R.string.UpdateButton2);
			// A null weather makes updateViews set only the background and the status text.
			updateViews(context1, layout, null);
			
			// Register refresh action to retry on error
			Intent selfintent = new Intent(context1, WeatherProvider.class);
    		// A tap on the status text sends the standard update broadcast, which starts a new
    		// refresh.
    		selfintent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    		selfintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
    		PendingIntent pendingIntent = PendingIntent.getBroadcast(context1, 0,
					selfintent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    		layout.setOnClickPendingIntent(R.id.textViewErrorW, pendingIntent);
    		awm.updateAppWidget(widgetIds, layout);

			// Cleared so that refreshWidget starts with no message; each failed attempt sets its
			// own.
			statusText = null;
			refreshWidget(context1, widgetIds);
		}
		
		// Remove reference to settings
		settings = null;
		
		// Inform updater that we are done
		if (pendingResult!=null) pendingResult.finish();
		// Reached on both branches, after the pending result has been finished.
		WeatherUpdater.onThreadFinished(this);
	}
	
	/**
	 * Retrieves weather data from download location and updates widgets.
	 */
	private void refreshWidget(Context context1, int[] widgetIds) {
    	
		// Variables for network fetch retries
		HttpURLConnection conn;
		// Counts up to 3; setting it to 3 inside the loop ends the retries at once, because the
		// increment then makes it 4.
		int attempt;
		URL url;
		
		// Compute timeout milliseconds
		int timeout = settings.timeoutSeconds * 1000;
		// For example, a setting of 0 gives 0 ms, which is raised to 1000; a setting of 5 gives
		// 5000 ms, used for both the connect and the read timeout.
		if (timeout < 1000)
			timeout = 1000;
		
		// Create URL connection object with retry loop
		WeatherData weather = null;
		conn = null;
		attempt = 0;
		// On a malformed address, attempt is set to 3 so the loop body never runs, url stays null
		// and is never opened, and the invalid-URL message remains.
		try {
			url = new URL(settings.feedUrl);
		} catch (Exception e) {
			statusText = context1.getString(R.string.StatusInvalidUrl);
			attempt = 3;
			url = null;
		}
		// Stops on a successful parse, after the third attempt, or when running is cleared. For
		// example, three timeouts make three tries, with a one-second pause before the second and
		// the third, and leave the timeout message.
		for (; attempt<3 && weather==null && running; attempt++) {

			try {
				if (attempt>0) {
					Thread.sleep(1000);
					Log.d("debug", " retry");
				}
				
				// Reset at the start of each attempt so that only the last attempt's outcome is
				// shown.
				statusText = null;
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(timeout);
				conn.setReadTimeout(timeout);
				
				// Establish connection, which will cause exceptions if anything is wrong
				conn.connect();
				// A break here still runs the finally block, which disconnects.
				if (!running) break;
				
				// If we got redirected ?
				if (conn.getResponseCode()==HttpURLConnection.HTTP_MOVED_PERM ||
					conn.getResponseCode()==HttpURLConnection.HTTP_MOVED_TEMP) {
					String redirect = conn.getHeaderField("Location");
					url = new URL(redirect);
					
					// Close current connection and start new one
					conn.disconnect();
					// The old connection is closed first; the finally block disconnects only the
					// last one. The new connection is opened implicitly by getInputStream.
					conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(timeout);
					conn.setReadTimeout(timeout);
				}
				if (!running) break;
				
				// Get input stream and parse result
				InputStream stream = conn.getInputStream();
				if (settings.useXmlFeed) {
					WeatherXmlParser parser = new WeatherXmlParser();
					if (parser.parse(stream)) {
						// The parsed data is kept in weather, and the parser's references are
						// dropped afterwards.
						weather = new WeatherData(parser.weatherData);
						parser.weatherData.hourlyTemps = null;
						parser.weatherData = null;
						statusText = null;
					} else {
						// weather stays null, so the loop tries again while attempts remain.
						statusText = context1.getString(R.string.StatusParseError);
					}
				} else {
					WeatherParser parser = new WeatherParser();
					if (parser.parseStream(stream)) {
						weather = new WeatherData(parser.data);
						parser.data.hourlyTemps = null;
						statusText = null;
					} else {
						statusText = context1.getString(R.string.StatusParseError);
					}
				}
				// Closed only on the normal path; if an exception is thrown, the finally block
				// still disconnects the connection.
				if (stream!=null)
					stream.close();
			}
			catch (FileNotFoundException e) {
				// HttpURLConnection.getInputStream throws this for a missing resource such as a
				// 404, so the loop stops retrying.
				statusText = context1.getString(R.string.StatusInvalidUrl);
				attempt = 3;
			}
			catch (SocketTimeoutException e) {
				// Timeouts leave attempt unchanged, so the next pass retries.
				statusText = context1.getString(R.string.StatusTimeout);
			}
			catch (SSLHandshakeException e) {
				// Handshake failures end the retries and add an SSL suffix to the message.
				statusText = context1.getString(R.string.StatusConnectError) + " SSL";
				attempt = 3;
			}
			catch (Exception e) {
				// Other errors, such as I/O failures or a bad redirect address, are retried.
				statusText = context1.getString(R.string.StatusConnectError);
			}
			finally {
				
				if (conn!=null)
					conn.disconnect();
			}
		}
		
		// Update widget content
		if (running) {
			// Makes sure a failed refresh always shows the error view, instead of leaving it
			// hidden with no data.
			if (weather==null && statusText==null) statusText="error!";
			AppWidgetManager awm = AppWidgetManager.getInstance(context1);
			RemoteViews layout = new RemoteViews(context1.getPackageName(), R.layout.widget_layout);
			// Builds the final layout from the result; a null weather leaves only the background
			// and the error text.
			updateViews(context1, layout, weather);
    		
    		// Register click action to refresh
    		Intent selfintent = new Intent(context1, WeatherProvider.class);
    		selfintent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    		selfintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
    		PendingIntent pendingIntent = PendingIntent.getBroadcast(context1, 0,
					selfintent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        	// A tap anywhere on the background starts a new refresh.
        	layout.setOnClickPendingIntent(R.id.imageBackW, pendingIntent);
    		
        	// Register click action on temperature
    		selfintent = new Intent(context1, WeatherProvider.class);
    		// Same CLICK action and ids as the prompt to configure in run, so a temperature tap
    		// behaves the same in both states.
    		selfintent.setAction("ca.jalsalix.android.weatherapp.CLICK");
    		selfintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
    		pendingIntent = PendingIntent.getBroadcast(context1, 0,
					selfintent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        	layout.setOnClickPendingIntent(R.id.textViewTempW, pendingIntent);
        	layout.setOnClickPendingIntent(R.id.textViewDegre1W, pendingIntent);
        	
    		// Actually update the layout on screen, except if we were destroyed
			awm.updateAppWidget(widgetIds, layout);
			
			// Not needed anymore
			if (weather!=null)
				weather.hourlyTemps = null;
			
			// Start or stop notification service
			// (but only needed on Android 8.0+)
	    	if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
				if (settings.updateOnUnlock) {
					// A null receiver field on the service is taken to mean it is not running, so
					// it is started only once.
					if (WeatherNotificationService.receiver==null) {
				        final Intent serviceIntent = new Intent(
				        		context1, WeatherNotificationService.class);
				        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
				        try {
							// startForegroundService exists from API 26, which the version check
							// above guarantees; if it fails to start, the widget update still
							// stands.
							context1.startForegroundService(serviceIntent);
						} catch (Exception e) { /* Ignore if service fails to start */ }
					}
				}
				else
				{
					// When the option is off, the service is stopped only if it appears to be
					// running.
					if (WeatherNotificationService.receiver!=null)
						context1.stopService(new Intent(
				        		context1, WeatherNotificationService.class));
				}
		}
	}
	
	/**
	 * Updates widget bitmap images and text views.
	 */
	private void updateViews(Context context1, RemoteViews views, WeatherData weather) {
		
    	Bitmap bitmap;
    	Paint myPaint = new Paint();
    	Canvas g = new Canvas();
    	// The bitmap sizes below are in dp and are scaled to pixels; at density 2 the background
    	// is 360×120 px with 14 px corners.
    	final float scale = context1.getResources().getDisplayMetrics().density;
    	float textSize;
    	String format;
    	
    	int border;
    	int width = (int)(180f*scale), height = (int)(60f*scale); 
    	int corner = (int)(7f*scale);
		
		// Redraw background and border
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (bitmap != null) {
			g.setBitmap(bitmap);
			myPaint.setColor(settings.backgroundColor);
			myPaint.setStyle(Paint.Style.FILL);
			// When a frame is drawn, the fill is inset 2 px so that the stroke sits on its edge.
			border = 0;
			if (settings.drawBorder)
				border = 2;
			RectF rect = new RectF(border, border, width-border, height-border);
			g.drawRoundRect(rect, corner, corner, myPaint);
			
			if (settings.drawBorder) {
				// Eight values give the x and y radius of each of the four corners.
				float corners[] = new float[] {corner, corner, corner, corner, corner, corner, corner, corner};
				ShapeDrawable roundedRect = new ShapeDrawable(new RoundRectShape(corners, null, null));
				// From here on, myPaint is the drawable's paint; later drawing sets colour and
				// style again before using it.
				myPaint = roundedRect.getPaint();
				myPaint.setColor(settings.textColor);
				myPaint.setStyle(Paint.Style.STROKE);
				// Stroke is 3 px on screens denser than the baseline, else 2, and the bounds are
				// inset by the same width.
				if (scale > 1f)
					border = 3;
				else
					border = 2;
				myPaint.setStrokeWidth(border);
				roundedRect.setBounds(border, border, width-border, height-border);
				roundedRect.draw(g);
			}

			// Update image view
			views.setImageViewBitmap(R.id.imageBackW, bitmap);
        }
		
		// Update error message
		if (statusText != null) {
			// Padded with spaces so the text does not touch the edges of the view.
			views.setViewVisibility(R.id.textViewErrorW, View.VISIBLE);
			views.setTextViewText(R.id.textViewErrorW, " " + statusText + " ");
		} else {
			// INVISIBLE keeps the view's space in the layout, so other views do not shift.
			views.setViewVisibility(R.id.textViewErrorW, View.INVISIBLE);
		}
		
		// Update all gadgets if we have valid weather data
		if (weather!=null) {
			
	    	// Legends for wind speed units
			String[] speedUnits = {
					context1.getString(R.string.mph),
					context1.getString(R.string.kmh),
					context1.getString(R.string.mps),
					context1.getString(R.string.kts) };
			
	    	// Legends for rainfall units
			String[] rainUnits = {
					context1.getString(R.string.inche),
					context1.getString(R.string.milimeter)};
			
			// Compass directions in text
			String[] directions = context1.getResources().getStringArray(R.array.WindDirections);
			
			// Scale factor for text: fontSize 4 gives 1.0, 6 gives 1.16 and 0 gives 0.68.
			textSize = 1.0f - 0.08f * (5 - (settings.fontSize+1));
			
			// Apply new text color to all text views
			float size = 15.5f * textSize * 2.2f;
			// setFloat calls TextView.setTextSize, which takes sp; at textSize 1.0 the temperature
			// is 34.1 and details and labels are 13.2.
			for(int id : tempViewIds) {
				views.setTextColor(id, settings.textColor);
				views.setFloat(id, "setTextSize", size);
			}
			
			size = 6f * textSize * 2.2f;
			for(int id : detailViewIds) {
				views.setTextColor(id, settings.textColor);
				views.setFloat(id, "setTextSize", size);
			}
			
			// Make secondary text a little dimmer
			final int labelColor = dimColor(settings.textColor, 0x30);
			size = 6f * textSize * 2.2f;
			for(int id : labelViewIds) {
				views.setTextColor(id, labelColor);
				views.setFloat(id, "setTextSize", size);
			}
	        
			// Update temperature
	    	format = "%2.0f";
	    	// Fahrenheit is shown as a whole number padded to two characters, Celsius with one
	    	// decimal; feels-like below uses the same format.
	    	if (settings.celsius)
	    		format = "%.1f";
	        views.setTextViewText(R.id.textViewTempW, String.format(format, settings.convertTemperature(weather.temperature)) );
	        
	        // Update humidity and pressure
	        views.setTextViewText(R.id.textViewHumidityW, String.format("%d%%", weather.humidity));
	        
	        // Mode 0, or any value with no case, shows the feelsLike reading.
	        float feelsLikeValue = weather.feelsLike;
	        switch(settings.feelsLikeMode) {
	        case 1:
	        	feelsLikeValue = weather.windChill;
	        	break;
	        case 2:
	        	feelsLikeValue = weather.humidex;
	        	break;
	        case 3:
	        	feelsLikeValue = weather.heatIndex;
	        	break;
	        }
	        views.setTextViewText(R.id.textViewFeelsW, String.format(format, settings.convertTemperature(feelsLikeValue)) );
	        
	        // Pressure is held in hPa; multiplying by 0.029533373 gives inHg, so 1013.25 is shown
	        // as 29.92.
	        if (settings.useHectopascals) {
	        	format = "%.1f" + context1.getString(R.string.hPa);
	        }
	        else {
	        	format = "%.2f" + context1.getString(R.string.inHg);
	        }
	        views.setTextViewText(R.id.textViewPressureW, 
	        		String.format(format, !settings.useHectopascals ? 
	        				weather.pressure*0.029533373f : weather.pressure)
	        		);
	        
	        // Draw needle as bitmap on fly with rotation
	        float angle = weather.pressureTrend;
	        // The trend is clamped to ±2 and mapped to degrees: +2 gives -90, with the arrow
	        // pointing up, -2 gives +90, pointing down, and 1 gives -45.
	        if (angle>+2f) angle=+2f;
	        if (angle<-2f) angle=-2f;
	        angle = angle * -90 / 2;
	        // Side of the square needle bitmap; at textSize 1 and density 2 it is 22, so ineedle
	        // is 21 and the bitmap is 22×22.
	        float line = 11f*textSize*scale;
	        int width1, height1; 
	        int ineedle = (int)line-1;
	        width1 = height1 = ineedle+1;
	        bitmap = Bitmap.createBitmap(width1, height1, Bitmap.Config.ARGB_8888);
	        if (bitmap!=null) {
	        	g.setBitmap(bitmap);
	        	g.save();
	        	myPaint.setColor(settings.textColor);
	        	myPaint.setStyle(Paint.Style.STROKE);
	        	myPaint.setStrokeWidth(textSize * scale);
	        	// Rotates about the centre, then draws a horizontal shaft and two head strokes
	        	// that start a third of the width back from the tip.
	        	g.rotate(angle, ineedle/2f, ineedle/2f);
	        	g.drawLine(0, ineedle/2, ineedle, ineedle/2, myPaint);
	        	g.drawLine(ineedle-ineedle/3-1, ineedle/2-ineedle/3, ineedle-1, ineedle/2, myPaint);
	        	g.drawLine(ineedle-ineedle/3-1, ineedle/2+ineedle/3, ineedle-1, ineedle/2, myPaint);
	        	views.setImageViewBitmap(R.id.imageViewPressureW, bitmap);
	        	// Undoes the rotation on the shared canvas before it is reused for the graph and
	        	// the icon.
	        	g.restore();
	        }
	        
	        // Update rainfall
	        if (settings.useMillimeters) {
	        	// Rain is held in millimetres; 0.03937008 converts to inches, so 25.4 is shown as
	        	// 1.00.
	        	format = "%.1f" + rainUnits[1];
	        	views.setTextViewText(R.id.textViewRainW, String.format(format, weather.dailyRain));
	        }
	        else {
	        	format = "%.2f" + rainUnits[0];
	        	views.setTextViewText(R.id.textViewRainW, String.format(format, weather.dailyRain*0.03937008f));
	        }
	        
	        // Update wind direction icon
	        float windSpeed = weather.windSpeed;
	        // Adding 22 centres each 45° sector on a compass point, wrapping at 360; 350 gives 12,
	        // so 0; 30 gives 1; 337 gives 7. Directions 0 to 359 give indexes 0 to 7.
	        int index = (weather.windDirection + 22 >= 360 ? weather.windDirection + 22 - 360 : weather.windDirection+22) / 45;
	        
			// Convert wind speed as needed
	        windSpeed = settings.convertSpeed(windSpeed);
	        
	        String speedFormat;
	        // One decimal only strictly between 0 and 10: 4.26 shows as 4.3, while 12.7 shows as
	        // 13 and 0 as 0.
	        if (windSpeed > 0 && windSpeed < 10) {
	        	speedFormat = "%.1f%s %s";
	        } else {
	        	speedFormat = "%.0f%s %s";
	        }
	        // speedUnit indexes speedUnits, so it must be 0..3.
	        views.setTextViewText(R.id.textViewWindW, String.format(speedFormat, windSpeed, speedUnits[settings.speedUnit], directions[index]));
	        
	        // Update wind gust speed
	        windSpeed = settings.convertSpeed(weather.windGusts);
	        
	        String gustsText;
	        if (windSpeed > 0 && windSpeed < 10) {
	        	gustsText = String.format("%.1f", windSpeed);
	        } else {
	        	gustsText = String.format("%.0f", windSpeed);
	        }
	        // The unit is left off when the localized gusts label is longer than eight characters.
	        views.setTextViewText(R.id.textViewGustsW,  
	        		context1.getText(R.string.Gusts).length() > 8 ? gustsText : gustsText + speedUnits[settings.speedUnit]);
	        
        	// Update temperature graph as a bitmap
	        int nHours = 9;
	        // 128 pixels / 9 hours, so nine segments span the full 128-pixel bitmap.
	        float pixelsPerHour = 14.222222f;
            // The graph alpha is the top byte of graphColor; the default 0x7F is 127 and draws,
            // while 16 or less hides the graph.
            if (weather.hourlyTemps != null && ((settings.graphColor >> 24) & 0xFF) > 16) {
            	
            	// Calculate Y scale for graph
	        	float yScale = 31f / (weather.tempMax - weather.tempMin);
	        	// The plot spans rows 9 to 40: yScale maps tempMax to 9 and tempMin to 40, so with
	        	// a maximum of 20 and a minimum of 10, a reading of 15 sits at 24.5.
	        	bitmap = Bitmap.createBitmap(128, 42, Bitmap.Config.ARGB_8888);
	        	if (bitmap!=null) {
	        		g.setBitmap(bitmap);

                    // Draw grid
	        		myPaint.setColor(dimColor(settings.graphColor, 0x60));
	        		myPaint.setStyle(Paint.Style.STROKE);
	        		myPaint.setStrokeWidth(1);
	        		// Top and bottom rules at rows 9 and 41, a right edge at column 127, and one
	        		// vertical rule at the start of each hour.
	        		g.drawLine(0, 9, 127, 9, myPaint);
	        		g.drawLine(0, 41, 127, 41, myPaint);
	        		g.drawLine(127, 9, 127, 41, myPaint);
	        		float x = 0;
	        		for(int i=0; i<nHours; i++, x+=pixelsPerHour)
	        			g.drawLine(x, 9, x, 41, myPaint);

                    // Draw line chart
	        		myPaint.setColor(settings.graphColor);
	        		myPaint.setStrokeWidth(3);
	        		// Starts at the first sample; each pass below draws one segment from hour i to
	        		// hour i+1.
	        		float y1 = (weather.tempMax-weather.hourlyTemps[0])*yScale+9;
	        		x = 0;
	        		for(int i=0; i<nHours; i++, x+=pixelsPerHour) {
	        			// Reads index i+1, so hourlyTemps needs at least nHours+1 = 10 entries.
	        			float y2 = (weather.tempMax-weather.hourlyTemps[i+1])*yScale+9;
	        			g.drawLine(x, y1, x+pixelsPerHour, y2, myPaint);
	        			y1 = y2;
	        		}
	        		
		        	views.setImageViewBitmap(R.id.imageTempW, bitmap);
		        	views.setViewVisibility(R.id.imageTempW, View.VISIBLE);
	        	}
	        }
            else 
            	views.setViewVisibility(R.id.imageTempW, View.INVISIBLE);
        	
        	// Update temperature units at the end if needed
			if (settings.celsius) {
				// Both degree labels follow the same unit as the numbers formatted above.
				views.setTextViewText(R.id.textViewDegre1W, context1.getString(R.string.Celcius));
				views.setTextViewText(R.id.textViewDegre2W, context1.getString(R.string.Celcius));
			} else {
				views.setTextViewText(R.id.textViewDegre1W, context1.getString(R.string.Fahr));
				views.setTextViewText(R.id.textViewDegre2W, context1.getString(R.string.Fahr));
			}
			
			// Update weather icon bitmap
			if (settings.useXmlFeed || weather.currentIcon<=0 || settings.iconMode<=0 || settings.iconAlpha<=16) {
	        	// Hidden for the XML feed, when there is no icon number, when the mode is 0 or
	        	// less, or when the alpha is 16 or less.
	        	views.setViewVisibility(R.id.imageIcon, View.INVISIBLE);
			} else {
	        	// The icon number indexes iconResIds directly.
	        	int iconIndex = settings.iconMode==1 ? weather.currentIcon : weather.forecastIcon;
				
	        	// Below 240, the icon is drawn into a new bitmap through a paint with that alpha;
	        	// at 240 or above, the drawable is sent unchanged.
	        	if (settings.iconAlpha<240) {
	        		Bitmap icon = BitmapFactory.decodeResource(context1.getResources(), iconResIds[iconIndex]);
	        		if (icon!=null) {
		        		bitmap = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
		        		if (bitmap!=null) {
		        			g.setBitmap(bitmap);
		        			myPaint.setAlpha(settings.iconAlpha);
		        			myPaint.setStyle(Paint.Style.FILL);
		        			g.drawARGB(0, 0, 0, 0);
		        			g.drawBitmap(icon, 0, 0, myPaint);
		        			views.setImageViewBitmap(R.id.imageIcon, bitmap);
		        		}
		        		// The decoded source is recycled once it has been drawn into the new
		        		// bitmap.
		        		icon.recycle();
	        		}
	        	} else {
	        		views.setImageViewResource(R.id.imageIcon, iconResIds[iconIndex]);
	        	}
	        	views.setViewVisibility(R.id.imageIcon, View.VISIBLE);
			}
		}
	}


	// Darkens the red, green and blue channels of a color by delta
	private static int dimColor(int color, int delta) {
		// Alpha is kept and each channel is floored at 0; for example, 0x7F00FF00 with delta 0x60
		// becomes 0x7F009F00.
		int alpha = color & 0xFF000000;
		int red = (color>>16) & 0xFF;
		int green = (color>>8) & 0xFF;
		int blue = color & 0xFF;
		if (red>delta)
			red -= delta;
		else
			red = 0;
		if (green>delta)
			green -= delta;
		else
			green = 0;
		if (blue>delta)
			blue -= delta;
		else
			blue = 0;
		return alpha | (red << 16) | (green << 8) | (blue);
	}
	
	/**
	 * Identifiers of text views and weather icon resources.
	 */
	static final int[] tempViewIds = {
			R.id.textViewTempW,
			R.id.textViewDegre1W };
	/**
	 * Views given the smaller detail text size and the full text colour.
	 */
	static final int[] detailViewIds = {
			R.id.textViewFeelsW,
			R.id.textViewDegre2W,
			R.id.textViewHumidityW,
			R.id.textViewPressureW,
			R.id.textViewRainW,
			R.id.textViewWindW,
			R.id.textViewGustsW };
	/**
	 * Label views drawn in the dimmed colour, at the same size as the details.
	 */
	static final int[] labelViewIds = {
			R.id.textView1W,
			R.id.textView2W,
			R.id.textView3W,
			R.id.textView4W,
			R.id.textView5W,
			R.id.textView6W };
	/**
	 * Entry 0 is 0, not a drawable; the icon numbers that the parser stores start at 1.
	 */
	static final int[] iconResIds = { 
			0,
	        R.drawable.sunny,
	        R.drawable.sunny_n,
	        R.drawable.mostlysunny,
	        R.drawable.mostlysunny,
	        R.drawable.mostlysunny_n,
	        R.drawable.partlycloudy,
	        R.drawable.fog,
	        R.drawable.haze,
	        R.drawable.heavyrain,
	        R.drawable.partlycloudy,
	        R.drawable.lightrain,
	        R.drawable.fog,
	        R.drawable.heavyrain,
	        R.drawable.cloudy,
	        R.drawable.lightrain,
	        R.drawable.cloudyrain_n,
	        R.drawable.snow,
	        R.drawable.storm,
	        R.drawable.cloudy,
	        R.drawable.mostlysunny,
	        R.drawable.rain,
	        R.drawable.lightrain,
	        R.drawable.cloudyrain,
	        R.drawable.icyrain,
	        R.drawable.icyrain,
	        R.drawable.snow,
	        R.drawable.snow,
	        R.drawable.snow,
	        R.drawable.sunny,
	        R.drawable.storm,
	        R.drawable.storm,
	        R.drawable.storm,
	        R.drawable.sunny,
	        R.drawable.windy,
	        R.drawable.cloudy,
	        R.drawable.windy_rain,
	      };
	
}
