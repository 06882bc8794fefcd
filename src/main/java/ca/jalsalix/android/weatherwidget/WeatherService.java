/*
 * Fetches a weather feed in a WorkManager worker and redraws every instance of the home-screen
 * widget through one RemoteViews. scheduleWork enqueues a one-time run, and doWork first pushes an
 * interim view: a setup prompt when no feed URL is set, or an updating message otherwise.
 * refreshWeather then downloads the feed with up to three attempts, parses it with the XML or the
 * legacy parser chosen by the settings, and hands the result to updateViews. updateViews draws the
 * background, the barometer arrow and the hourly graph into bitmaps, and sets texts, sizes and
 * colors from the settings. The settings object and errorMessage are instance state shared by
 * these methods, and errorMessage must be set before updateViews runs because it decides the error
 * banner.
 */
package ca.jalsalix.android.weatherwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.SSLHandshakeException;

/**
 * Worker runs doWork on a WorkManager background thread, so the blocking network calls and sleeps
 * in refreshWeather do not block the UI thread.
 */
public class WeatherService extends Worker {

	// ============================================================================
	private WeatherSettings		settings;
	/**
	 * When null, the banner is hidden. doWork and refreshWeather set it before each updateViews
	 * call, and updateViews reads it.
	 */
	private String				errorMessage;
	private final String		channelName;

	// ============================================================================
	final static int[] tempTextIds = {R.id.textViewTempW, R.id.textViewDegre1W};
	/**
	 * These seven views get the smaller detail text size and the plain text color.
	 */
	final static int[] detailTextIds = {R.id.textViewFeelsW, R.id.textViewDegre2W, R.id.textViewHumidityW, R.id.textViewPressureW, R.id.textViewRainW, R.id.textViewWindW, R.id.textViewGustsW};
	/**
	 * These six views share the detail size but use a color 48 steps darker per channel than the
	 * text color.
	 */
	final static int[] forecastTextIds = {R.id.textView1W, R.id.textView2W, R.id.textView3W, R.id.textView4W, R.id.textView5W, R.id.textView6W};
	/**
	 * Indexed by the feed's icon number. Entry 0 has no drawable, so updateViews only uses indices
	 * 1 to 36 of these 37 entries.
	 */
	final static int[] iconResIds = {0, R.drawable.sunny, R.drawable.sunny_n, R.drawable.mostlysunny, R.drawable.mostlysunny, R.drawable.mostlysunny_n, R.drawable.partlycloudy,
		R.drawable.fog, R.drawable.haze, R.drawable.heavyrain,
		R.drawable.partlycloudy, R.drawable.lightrain, R.drawable.fog, R.drawable.heavyrain, R.drawable.cloudy, R.drawable.lightrain, R.drawable.cloudyrain_n, R.drawable.snow, R.drawable.storm, R.drawable.cloudy,
		R.drawable.mostlysunny, R.drawable.rain, R.drawable.lightrain, R.drawable.cloudyrain, R.drawable.icyrain, R.drawable.icyrain, R.drawable.snow, R.drawable.snow, R.drawable.snow,
		R.drawable.sunny, R.drawable.storm, R.drawable.storm, R.drawable.storm, R.drawable.sunny, R.drawable.windy, R.drawable.cloudy, R.drawable.windy_rain};

	// ============================================================================
	// ============================================================================
	public WeatherService(Context ctx, WorkerParameters params) {
		super(ctx, params);
		channelName = "WidgetIUpdateChannel";
	}

	/**
	 * On API 31 and up, the request asks for expedited execution and falls back to ordinary work
	 * when the expedited quota is used up. Older versions get a plain one-time request.
	 */
	public static void scheduleWork(Context ctx) {

		WorkRequest wrkRequest = null;
		if (Build.VERSION.SDK_INT >= 31) {
			wrkRequest = new OneTimeWorkRequest.Builder(WeatherService.class)
				.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
				.build();
		} else {
			wrkRequest = new OneTimeWorkRequest.Builder(WeatherService.class)
				.build();
		}
		// No unique work name is given, so each call adds its own independent request.
		WorkManager.getInstance(ctx).enqueue(wrkRequest);
	}

	// ============================================================================
	// ============================================================================
	private void refreshWeather() {

		// ================================================================================
		Context ctx = getApplicationContext();
		// Settings are loaded once per worker instance and reused by updateViews.
		if (settings==null) {
			settings = new WeatherSettings();
			settings.load(ctx);
		}

		// ================================================================================
		int timeout = settings.timeoutSeconds * 1000;
		// A zero timeout means no timeout at all for HttpURLConnection, so values under one second
		// are raised to 1000 ms. For example, timeoutSeconds 0 becomes 1000.
		if (timeout < 1000) timeout = 1000;
		HttpURLConnection con = null;
		WeatherData result = null;
		// The loop stops at the first parsed result. Errors that retrying cannot cure (bad URL,
		// 404, SSL) break out early, while timeouts, parse failures and other exceptions use up
		// the three attempts.
		for (int retry = 0; retry < 3 && result == null; retry++) {

			// -------------------------------------------------------------------------
			try {
				// An interrupted sleep lands in the generic catch, which counts as a connect error
				// and moves on to the next attempt.
				if (retry > 0) Thread.sleep(1000);    // pause between retries
				// Clearing the message here keeps a failed earlier attempt from leaving a stale
				// banner on a later success.
				errorMessage = null;

				// ------------------------------------------------------------------------
				URL url = new URL(settings.feedUrl);
				// openConnection does not send anything yet. The first getResponseCode call
				// performs the request.
				con = (HttpURLConnection) url.openConnection();
				con.setConnectTimeout(timeout);
				con.setReadTimeout(timeout);

				// ------------------------------------------------------------------------
				// Follow a single redirect manually.
				if (con.getResponseCode()==HttpURLConnection.HTTP_MOVED_PERM || con.getResponseCode()==HttpURLConnection.HTTP_MOVED_TEMP) {
					// HttpURLConnection does not follow a redirect between http and https by
					// itself, hence this manual hop. A Location value without a protocol throws
					// MalformedURLException, which ends the retries with the invalid-URL message.
					url = new URL(con.getHeaderField("Location"));
					// The first connection is released before the redirected one is opened. Only
					// one hop is handled here.
					con.disconnect();
					con = (HttpURLConnection) url.openConnection();
					con.setConnectTimeout(timeout);
					con.setReadTimeout(timeout);
				}

				// ------------------------------------------------------------------------
				InputStream stream = con.getInputStream();

				// ------------------------------------------------------------------------
				if (settings.useXmlFeed) {
					// The XML path also drops parser.result once WeatherData has been built from
					// it.
					XmlForecastParser parser = new XmlForecastParser();
					if (!parser.parse(stream)) {
						// A parse failure leaves result null, so the loop tries again after a
						// pause.
						errorMessage = ctx.getString(R.string.StatusParseError);
					} else {
						// After WeatherData is built from the parser's result, that result's
						// hourlyTemps reference is cleared.
						result = new WeatherData(parser.result);
						parser.result.hourlyTemps = null;
						parser.result = null;
						errorMessage = null;
					}

				} else {
					// Same flow as the XML branch, but parser.result itself is kept.
					LegacyForecastParser parser = new LegacyForecastParser();
					if (!parser.parse(stream)) {
						errorMessage = ctx.getString(R.string.StatusParseError);
					} else {
						result = new WeatherData(parser.result);
						parser.result.hourlyTemps = null;
						errorMessage = null;
					}

				}
				// The stream is closed only when parsing returns normally. On an exception, the
				// finally block's disconnect is the only cleanup.
				if (stream!=null) stream.close();

			} catch (MalformedURLException e) {
				errorMessage = ctx.getString(R.string.StatusInvalidUrl);
				break;

			} catch (FileNotFoundException e) {
				// HttpURLConnection.getInputStream raises this for a not-found response, so it is
				// reported as a bad URL and not retried.
				errorMessage = ctx.getString(R.string.StatusInvalidUrl);
				break;

			} catch (SocketTimeoutException e) {
				// No break here, so a timeout is retried until the attempts run out.
				errorMessage = ctx.getString(R.string.StatusTimeout);

			} catch (SSLHandshakeException e) {
				// The " SSL" suffix tells a handshake failure apart from other connect errors, and
				// it is not retried.
				errorMessage = ctx.getString(R.string.StatusConnectError) + " SSL";
				break;

			} catch (Exception e) {
				// This covers I/O errors, interruptions and anything else, and each is retried.
				errorMessage = ctx.getString(R.string.StatusConnectError);

			} finally {
				// Close Download
				if (con !=null) con.disconnect();
			}
		}

		//============================================
		if (result == null && errorMessage == null) { 
			// This fallback ensures a failed refresh still shows a banner if no branch above set a
			// message.
			errorMessage = "error!"; 
		}

		AppWidgetManager widgetManager = AppWidgetManager.getInstance(ctx);
		// Every placed instance of WeatherProvider receives the same views.
		int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(ctx, WeatherProvider.class));

		// A fresh RemoteViews carries only what is applied to it here. Data, settings and both
		// click handlers must all be set before updateAppWidget.
		RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget_layout);

		// -------------------------------------------------------------------------------------
		// Update with data, also applies settings
		updateViews(views, result);

		// register the click handlers
		Intent clickIntentB = new Intent(ctx, WeatherProvider.class);
		// Tapping the background sends the standard update broadcast for all widget ids to the
		// provider.
		clickIntentB.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		clickIntentB.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
		// Both PendingIntents use request code 0, but their actions differ, so they stay distinct.
		// FLAG_UPDATE_CURRENT refreshes the id list on each run.
		PendingIntent pendingIntentB = PendingIntent.getBroadcast(ctx, 0, clickIntentB, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);
		views.setOnClickPendingIntent(R.id.imageBackW, pendingIntentB);

		Intent clickIntent = new Intent(ctx, WeatherProvider.class);
		// The custom action is bound to the temperature and its degree label.
		clickIntent.setAction("ca.jalsalix.android.weatherapp.CLICK");
		clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);    // Target all widgets
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);
		views.setOnClickPendingIntent(R.id.textViewTempW, pendingIntent);
		views.setOnClickPendingIntent(R.id.textViewDegre1W, pendingIntent);

		widgetManager.updateAppWidget(widgetIds, views);
		if (result != null) {
			// The hourly series is dropped once the bitmap has been built from it.
			result.hourlyTemps = null;
		}

		// startForegroundService exists from API 26. Below that, the notification service is
		// neither started nor stopped here.
		if (Build.VERSION.SDK_INT >= 26) {
			if (settings.showNotification) {
				// The static instance field decides whether the service runs. It is started only
				// when absent and stopped only when present.
				if (WeatherNotificationService.instance == null) {
					Intent i = new Intent(ctx, WeatherNotificationService.class);
					i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
					try {
						// Any exception from starting the service is swallowed, and the widget has
						// already been updated by this point.
						ctx.startForegroundService(i);
					} catch (Exception e) {}
				}
			} else {
				if (WeatherNotificationService.instance != null) {
					Intent intent = new Intent(ctx, WeatherNotificationService.class);
					getApplicationContext().stopService(intent);
				}
			}
		}
	}

	// ============================================================================
	@Override public final ListenableWorker.Result doWork() {

		// ================================================================================
		Context ctx = getApplicationContext();

		// doWork builds its own RemoteViews for the interim state, separate from the one
		// refreshWeather pushes afterward.
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(ctx);
		int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(ctx, WeatherProvider.class));
		RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget_layout);

		// Load settings on first use
		if (settings==null) {
			settings = new WeatherSettings();
			settings.load(ctx);
		}

		// No feed configured yet: show a prompt that opens the configuration.
		if (settings.feedUrl.equals("")) {
			// The setup prompt renders with a default WeatherData, so the text fields are
			// formatted from its default values.
			errorMessage = ctx.getString(R.string.StatusClickToConfig);
			updateViews(views, new WeatherData());

			// In this branch only the temperature texts get a click handler, and the background
			// gets none.
			Intent clickIntent = new Intent(ctx, WeatherProvider.class);
			clickIntent.setAction("ca.jalsalix.android.weatherapp.CLICK");
			clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);    // Target all widgets
			PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);
			views.setOnClickPendingIntent(R.id.textViewTempW, pendingIntent);
			views.setOnClickPendingIntent(R.id.textViewDegre1W, pendingIntent);
			widgetManager.updateAppWidget(widgetIds, views);

		} else {
			// With null data, updateViews only paints the background and this interim banner, and
			// leaves the data views as they were.
			errorMessage = ctx.getString(R.string.UpdateButton2);
			updateViews(views, null);
			widgetManager.updateAppWidget(widgetIds, views);

			// The interim message is cleared before the fetch replaces the view.
			errorMessage = null;
			refreshWeather();
		}
		// Success is returned even when the fetch failed, so WorkManager does not retry; the
		// failure shows in the widget's banner instead.
		return ListenableWorker.Result.success();
	}

	// ============================================================================
	// ============================================================================
	private void updateViews(RemoteViews views, WeatherData wxData) {

		Context ppContext = getApplicationContext();
		float densityRatio = ppContext.getResources().getDisplayMetrics().density;
		// Sizes are in dp scaled to pixels. At density 2.0, the background is 360×120 px with a 14
		// px corner radius.
		int i = 0, bmW = (int)((180) * densityRatio), bmH = (int)((60) * densityRatio), outline = (int)((7) * densityRatio);

		// -------------------------------------------------------------------------------------
		// Background; a rounded rectangle painted with a color.
		// -------------------------------------------------------------------------------------
		Paint paint = new Paint();
		Canvas canvas = new Canvas();
		Bitmap bmT = Bitmap.createBitmap(bmW, bmH, Bitmap.Config.ARGB_8888);
		if (bmT != null) {
			canvas.setBitmap(bmT);
			paint.setColor(settings.backgroundColor);
			paint.setStyle(Paint.Style.FILL);

			// With a border, the fill is inset 2 px so the stroke drawn over it covers the edge.
			int offset = settings.drawBorder ? 2 : 0;      // Main background with outline or not
			RectF rectf = new RectF(offset, offset, bmW - offset, bmH - offset);
			canvas.drawRoundRect(rectf, outline, outline, paint);
			if (settings.drawBorder) {
				float[] rs = new float[]{outline, outline, outline, outline, outline, outline, outline, outline};
				ShapeDrawable d = new ShapeDrawable(new RoundRectShape(rs, null, null));
				// From here on, paint is the drawable's paint, so the barometer, graph and icon
				// drawing below reuse it when a border is on.
				paint = d.getPaint();
				paint.setColor(settings.textColor);
				paint.setStyle(Paint.Style.STROKE);
				// The stroke is 3 px on screens denser than 1.0 and 2 px otherwise, and the
				// drawable is inset by the same amount.
				int off2 = densityRatio > 1 ? 3 : 2;
				paint.setStrokeWidth(off2);
				d.setBounds(off2, off2, bmW - off2, bmH - off2);
				d.draw(canvas);
			}
			views.setImageViewBitmap(R.id.imageBackW, bmT);
		}

		// -------------------------------------------------------------------------------------
		// Foreground error message if there was an error.
		// -------------------------------------------------------------------------------------
		if (errorMessage != null) {
			views.setViewVisibility(R.id.textViewErrorW,  View.VISIBLE);
			// The padding spaces give the banner text some margin inside its background.
			views.setTextViewText(R.id.textViewErrorW, " "+errorMessage+" ");
		} else {
			views.setViewVisibility(R.id.textViewErrorW,  View.INVISIBLE);
		}

		// -------------------------------------------------------------------------------------
		// Update with wxData data
		// -------------------------------------------------------------------------------------
		if (wxData != null) {
			int[] iconIds = iconResIds;
			String[] speedLabels = {ppContext.getString(R.string.mph), ppContext.getString(R.string.kmh),
				ppContext.getString(R.string.mps), ppContext.getString(R.string.kts)};
			String[] rainLabels = {ppContext.getString(R.string.inche), ppContext.getString(R.string.milimeter)};
			// Indexed by degreesBlock, which runs from 0 to 7, so the array needs at least eight
			// entries.
			String[] directional = ppContext.getResources().getStringArray(R.array.WindDirections);
			String tempFormat;

			// ----------------------------------------------
			// Scale factor for text and the barometer, from the widget size
			// --------------------------------------
			float xsize = 5 - (settings.widgetSize + 1);
			// xsize is 4 minus widgetSize. For example, widgetSize 4 gives scale 1.0, and
			// widgetSize 0 gives 1 − 4×0.08 = 0.68.
			float textSizeScale = 1.0f - (xsize * 0.08f);
			// At scale 1.0, the temperature text is 15.5×2.2 = 34.1.
			float textSize = 15.5f * textSizeScale * 2.2f;

			// ----------------------------------------------
			// Set text sizes and colors
			// --------------------------------------
			for (i = 0; i < tempTextIds.length; i++) {
				views.setTextColor(tempTextIds[i], settings.textColor);
				// This calls TextView.setTextSize(float) through RemoteViews, so the value is in
				// sp.
				views.setFloat(tempTextIds[i], "setTextSize", textSize);
			}

			// At scale 1.0 this is 13.2, and it is also used for the forecast views below.
			textSize = 6.0f * textSizeScale * 2.2f;
			for (i = 0; i < detailTextIds.length; i++) {
				views.setTextColor(detailTextIds[i], settings.textColor);
				views.setFloat(detailTextIds[i], "setTextSize", textSize);
			}

			int forecastColor = tintDarker(settings.textColor, 48);
			for (i = 0; i < forecastTextIds.length; i++) {
				views.setTextColor(forecastTextIds[i], forecastColor);
				views.setFloat(forecastTextIds[i], "setTextSize", textSize);
			}

			// --------------------------------------
			// Left side 
			// -------------------------------------- 
			if (settings.useCelsius) tempFormat = "%.1f";
			else tempFormat = "%2.0f";
			// Celsius shows one decimal and Fahrenheit whole degrees. String.format uses the
			// default locale, so the decimal separator follows it.
			views.setTextViewText(R.id.textViewTempW, String.format(tempFormat, settings.convertTemperature(wxData.temperature)));

			views.setTextViewText(R.id.textViewHumidityW, String.format("%d%%", wxData.humidity));

			// Feels-like temperature, chosen by setting
			float realFeelings;
			// Mode 1 is wind chill, 2 heat index, 3 humidex, and any other value uses the feed's
			// feels-like field.
			switch(settings.feelsLikeMode) {
				case 1:        realFeelings = wxData.windChill; break;
				case 2:        realFeelings = wxData.heatIndex; break;
				case 3:        realFeelings = wxData.humidex; break;
				default:       realFeelings = wxData.feelsLike; break;
			}
			views.setTextViewText(R.id.textViewFeelsW, String.format(tempFormat, settings.convertTemperature(realFeelings)));

			// Pressure in hPa or inHg
			String tmpFormat = (settings.useHectopascals) ? "%.1f" + ppContext.getString(R.string.hPa) : "%.2f" + ppContext.getString(R.string.inHg);
			// 0.029533373 converts hPa to inHg. For example, 1013.25 hPa gives 29.92 inHg.
			views.setTextViewText(R.id.textViewPressureW, String.format(tmpFormat, (settings.useHectopascals ? wxData.pressure : wxData.pressure * 0.029533373f)));

			// --------------------------------------
			// Right side above 
			// -------------------------------------- 
			// Barometer arrow, rotated by the pressure trend (clamped to -2..2, i.e. 90..-90 degrees)
			float mbars = wxData.pressureTrend;
			// After clamping, the angle is trend × −45°. A trend of +2 turns the right-pointing
			// arrow straight up, −2 turns it down, and +1 gives −45°.
			if (mbars > 2.0) mbars = 2.0f;

			if (mbars < -2.0) mbars = -2.0f;
			float microDegrees = (mbars * -90.0f) / 2.0f;

			// At scale 1.0 and density 2.0, this gives 21, drawn into a 22×22 bitmap.
			int barometerSize = (int)((11.0f * textSizeScale) * densityRatio) - 1;
			if ((bmT = Bitmap.createBitmap(barometerSize + 1, barometerSize + 1, Bitmap.Config.ARGB_8888)) != null) {
				canvas.setBitmap(bmT);
				// The canvas is shared with the graph and icon drawing, so the rotation must be
				// undone by the restore below.
				canvas.save();
				paint.setColor(settings.textColor);
				paint.setStyle(Paint.Style.STROKE);
				float right = barometerSize;
				paint.setStrokeWidth(textSizeScale * densityRatio);
				float middle = right / 2.0f;
				canvas.rotate((float) microDegrees, middle, middle);
				int mid1 = barometerSize / 2;
				// The shaft runs horizontally through the middle. The two lines after it form the
				// arrowhead, reaching back a third of the size from the right tip.
				canvas.drawLine(0.0f, mid1, right, mid1, paint);
				mid1 = barometerSize / 3;
				canvas.drawLine(right - mid1 - 1, barometerSize / 2 - mid1, right - 1, barometerSize / 2, paint);
				canvas.drawLine(right - mid1 - 1, barometerSize / 2 + mid1, right - 1, barometerSize / 2, paint);

				views.setImageViewBitmap(R.id.imageViewPressureW, bmT);
				canvas.restore();
			}

			// Rain fall value
			i = (settings.useMillimeters) ? 1 : 0;          //0=inches, 1=mm

			// Millimeters show one decimal and inches two. 0.03937008 converts mm to inches, so
			// 25.4 mm shows 1.00.
			tmpFormat = (settings.useMillimeters) ? "%.1f" + rainLabels[i] : "%.2f" + rainLabels[i];
			views.setTextViewText(R.id.textViewRainW, String.format(tmpFormat, (settings.useMillimeters ? wxData.dailyRain : wxData.dailyRain * 0.03937008f)));

			// Wind speed / gusts and direction
			int direction = wxData.windDirection + 22;
			// Adding 22 centers each 45° sector on its compass point. For example, 350° becomes
			// 372, wraps to 12, and falls in block 0, while 30° becomes 52 and falls in block 1.
			if (direction >= 360) direction -= 360;
			int degreesBlock = direction / 45;
			float windSpeed = settings.convertSpeed(wxData.windSpeed);
			// Speeds between 0 and 10 get one decimal, so 3.46 shows as "3.5". Zero and larger
			// speeds are rounded to whole numbers.
			tmpFormat = windSpeed > 0 && windSpeed < 10 ? "%.1f%s %s" : "%.0f%s %s";
			views.setTextViewText(R.id.textViewWindW, String.format(tmpFormat, windSpeed, speedLabels[settings.speedUnit], directional[degreesBlock]));

			windSpeed = settings.convertSpeed(wxData.windGusts);
			tmpFormat = windSpeed > 0 && windSpeed < 10 ? "%.1f" : "%.0f";
			String tmp = String.format(tmpFormat, windSpeed);
			// The unit is added only when the localized gusts label has at most eight characters.
			// Otherwise the number is shown bare.
			tmp += ppContext.getText(R.string.Gusts).length() <= 8 ? speedLabels[settings.speedUnit] : "";
			views.setTextViewText(R.id.textViewGustsW, tmp);

			// -----------------------------
			// bottom row graphic: hourly temperatures
			// -----------------------------
			if(wxData.hourlyTemps != null && (settings.graphColor>>24 & 255) > 16) {

				// The graph appears only when the graph color's alpha exceeds 16. The scale maps
				// tempMax to y 9 and tempMin to y 40, a span of 31 px.
				float row1 = wxData.tempMax;
				float tempLimit = wxData.tempMin;
				float scale = 31 / (row1 - tempLimit);

				// The graph bitmap is a fixed 128×42 px and is not scaled by density.
				bmT = Bitmap.createBitmap(4*32, 42, Bitmap.Config.ARGB_8888);
				if (bmT != null) {
					canvas.setBitmap(bmT);
					paint.setColor(tintDarker(settings.graphColor, 96));
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(1.0f);
					// These are the top, bottom and right frame lines. The left edge comes from
					// the first grid line.
					canvas.drawLine(0, 9, 127, 9, paint);
					canvas.drawLine(0, 41, 127, 41, paint);
					canvas.drawLine(127, 9, 127, 41, paint);

					float x = 0, baseLine = 9.0f;
					// Nine vertical grid lines are spaced 128/9 ≈ 14.22 px apart, from x 0 to
					// about 113.8.
					for (i = 0; i<9; i++) {
						canvas.drawLine(x, baseLine, x, 41, paint);
						x += 14.222222f;
					}

					paint.setColor(settings.graphColor);
					paint.setStrokeWidth(3.0f);
					// The line starts at hourlyTemps[0], and the loop reads indices 1 to 9, so at
					// least ten values are needed. It draws nine segments that end at x 128.
					float valueOrg = baseLine + (row1 - wxData.hourlyTemps[0]) * scale;
					x = 0.0f;
					float value = 0.0f;
					for (i = 9; i>0; i--) {
						value = row1 - wxData.hourlyTemps[10 - i];
						value = baseLine + value * scale;
						float nextX = x + 14.222222f;
						canvas.drawLine(x, valueOrg, nextX, value, paint);
						valueOrg = value;
						x = nextX;
					}
					views.setImageViewBitmap(R.id.imageTempW, bmT);
					views.setViewVisibility(R.id.imageTempW, View.VISIBLE);
				}

			} else {
				// Without hourly data or with a near-transparent graph color, the old graph image
				// is hidden.
				views.setViewVisibility(R.id.imageTempW, View.INVISIBLE);
			}

			// --------------------------------------
			// Right side below / forecast icons / units
			// -------------------------------------- 
			if (settings.useCelsius) {
				// Both degree labels follow the same unit as the converted values.
				String degU = ppContext.getString(R.string.Celcius);
				views.setTextViewText(R.id.textViewDegre1W, degU);
				views.setTextViewText(R.id.textViewDegre2W, degU);
			} else {
				String degU = ppContext.getString(R.string.Fahr);
				views.setTextViewText(R.id.textViewDegre1W, degU);
				views.setTextViewText(R.id.textViewDegre2W, degU);
			}

			// Icon mode 1 uses the current-conditions icon, and any other value uses the forecast
			// icon.
			i = settings.iconMode == 1 ? wxData.currentIcon : wxData.forecastIcon;
			// The icon is shown only for the legacy feed, and only when that icon's index is 1..36
			// and the alpha is above 16. Index 0 maps to no drawable in iconResIds.
			if(!settings.useXmlFeed && i > 0 && i < iconIds.length && settings.iconMode > 0 && settings.iconAlpha > 16) {
				// Below 240, a translucent copy is drawn. From 240 up, the resource is shown
				// directly at full opacity.
				if (settings.iconAlpha < 240) {                                            // draw with reduced opacity

					Bitmap tmpBmp = BitmapFactory.decodeResource(ppContext.getResources(), iconIds[i]);
					if (tmpBmp != null) {
						Bitmap tmpBmpA = Bitmap.createBitmap(tmpBmp.getWidth(), tmpBmp.getHeight(), Bitmap.Config.ARGB_8888);
						if (tmpBmpA != null) {
							canvas.setBitmap(tmpBmpA);
							// Paint alpha applies to drawBitmap, so the copy takes on the
							// configured opacity.
							paint.setAlpha(settings.iconAlpha);
							paint.setStyle(Paint.Style.FILL);
							canvas.drawARGB(0, 0, 0, 0);
							canvas.drawBitmap(tmpBmp, 0, 0, paint);
							views.setImageViewBitmap(R.id.imageIcon, tmpBmpA);
						}
						// Only the translucent copy is handed to the views, so the decoded source
						// can be recycled.
						tmpBmp.recycle();
					}
				} else {
					views.setImageViewResource(R.id.imageIcon, iconIds[i]);
				}
				views.setViewVisibility(R.id.imageIcon, View.VISIBLE);
			} else {
				views.setViewVisibility(R.id.imageIcon, View.INVISIBLE);
			}
		}
	}		

	// ============================================================================
	// Darkens each color channel by amount (not below 0), keeping alpha.
	private static int tintDarker(int color, int amount) {
		// For example, 0xFF8040C0 with amount 48 gives red 128→80, green 64→16 and blue 192→144,
		// so the result is 0xFF501090. A channel equal to the amount becomes 0.
		int red = (color>>16) & 255, grn = (color>>8) & 255, blu = color & 255;

		red = red > amount ? red - amount : 0;
		grn = grn > amount ? grn - amount : 0;
		blu = blu > amount ? blu - amount : 0;

		color = (color & 0xFF000000) | (red<<16) | (grn<<8) | blu;
		return color;
	}
}
