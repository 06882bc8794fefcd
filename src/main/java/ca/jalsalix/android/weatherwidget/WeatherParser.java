/*
 * Turns one space-separated text record from a stream into a WeatherData. TokenReader buffers the
 * start of the stream and walks it token by token with a single cursor. parseStream reads some
 * fields at fixed token positions and skips the rest. The result is false when the first token is
 * not 12345 or an exception occurs, yet the fields read before that point are still stored in
 * data.
 */
package ca.jalsalix.android.weatherwidget;

import java.io.IOException;
import java.io.InputStream;

final class WeatherParser {
    /**
     * One object reused by each parseStream call; fields a later parse doesn't reach keep their
     * earlier values.
     */
    public WeatherData data = new WeatherData();

    public WeatherParser() {
    }

    /**
     * The cursor rule: after every public step, position points at the first byte of the next
     * token or equals length.
     */
    final class TokenReader {
        StringBuilder builder = new StringBuilder();
        int position = 0;
        byte[] buffer = new byte[2048];
        int length = 0;

        TokenReader(InputStream inputStream) throws IOException {
            // Reads until the stream ends or the buffer is full, so all tokens must arrive within
            // the first 2048 bytes. An empty stream leaves length 0, and every read then yields 0.
            int count;
            while (length < buffer.length && (count = inputStream.read(buffer, length, buffer.length - length)) > 0)
                length += count;
            // Skips leading spaces so the first read starts on a token.
            while (position < length && buffer[position] == ' ')
                position++;
        }

        /**
         * Only the space byte separates tokens; tabs or line breaks count as part of a token. From
         * "12  34" at position 0 the cursor ends at 4.
         */
        final void skipToken() {
            while (position < length && buffer[position] != ' ')
                position++;
            while (position < length && buffer[position] == ' ')
                position++;
        }

        /**
         * Peeks without moving; a "-" placeholder or the end of data gives false.
         */
        final boolean isNextDigit() {
            return position < length && buffer[position] >= '0' && buffer[position] <= '9';
        }

        /**
         * A lone "-" token counts as missing and gives 0. Digits are gathered up to the first '.',
         * any '-' in the token makes the result negative, other bytes are ignored, and the
         * fraction is dropped by skipToken. "-12.7" gives -12; past the end gives 0.
         */
        final int readInt() {
            int result = 0;
            boolean negative = false;

            if (position >= length)
                return result;

            if (position + 1 < length && buffer[position] == '-' && buffer[position + 1] == ' ') {
                skipToken();
                return result;
            }

            while (position < length && buffer[position] != ' ') {
                if (buffer[position] == '.')
                    break;

                if (buffer[position] == '-')
                    negative = true;

                if (buffer[position] >= '0' && buffer[position] <= '9')
                    result = result * 10 + (buffer[position] - '0');

                position++;
            }

            skipToken();

            if (negative)
                result *= -1;

            return result;
        }

        /**
         * Gathers the whole part up to '.', then adds each later digit divided by 10, 100 and so
         * on. "12.34" gives 12 + 3/10 + 4/100, about 12.34, and "-3.5" gives -3.5.
         */
        final float readFloat() {
            float result = 0;
            boolean negative = false;

            if (position >= length)
                return result;

            if (position + 1 < length && buffer[position] == '-' && buffer[position + 1] == ' ') {
                skipToken();
                return result;
            }

            while (position < length && buffer[position] != ' ') {
                if (buffer[position] == '-')
                    negative = true;

                if (buffer[position] == '.') {
                    position++;
                    break;
                }

                if (buffer[position] >= '0' && buffer[position] <= '9')
                    result = result * 10 + (buffer[position] - '0');

                position++;
            }

            float m = 10.0F;
            while (position < length && buffer[position] != ' ') {
                if (buffer[position] >= '0' && buffer[position] <= '9') {
                    result += (buffer[position] - '0') / m;
                    m = m * 10;
                }
                position++;
            }

            skipToken();

            if (negative)
                result *= -1;

            return result;
        }
    }

    /**
     * Token positions: 0 is the marker; 1 to 7 are wind speed, gusts, direction, temperature,
     * humidity, pressure and daily rain; 15 is the forecast icon; 44 to 48 are wind chill,
     * humidex, max, min and the current icon; 50 is the pressure trend; 90 to 99 are hourly
     * temperatures; 112 is the heat index; 130 is feels-like; 133 is optional gusts. The skip
     * loops count over the positions between.
     */
    public final boolean parseStream(InputStream inputStream) {
        boolean result = true;
        try {
            TokenReader tr = new TokenReader(inputStream);
            result = tr.readInt() == 12345;
            data.windSpeed = tr.readFloat();
            // A non-digit gust token is skipped, not read, so windGusts keeps its earlier value.
            if (tr.isNextDigit())
                data.windGusts = tr.readFloat();
            else
                tr.skipToken();
            data.windDirection = tr.readInt();
            data.temperature = tr.readFloat();
            data.humidity = tr.readInt();
            data.pressure = tr.readFloat();
            data.dailyRain = tr.readFloat();
            for (int i = 8; i <= 14; i++)
                tr.skipToken();
            // The raw value is shifted by one and anything above 36 wraps to 1: 35 becomes 36, but
            // 36 becomes 37 and then 1.
            data.forecastIcon = tr.readInt() + 1;
            if (data.forecastIcon > 36)
                data.forecastIcon = 1;
            for (int i = 16; i <= 43; i++)
                tr.skipToken();
            data.windChill = tr.readFloat();
            data.humidex = tr.readFloat();
            data.tempMax = tr.readFloat();
            data.tempMin = tr.readFloat();
            data.currentIcon = tr.readInt() + 1;
            if (data.currentIcon > 36)
                data.currentIcon = 1;
            tr.skipToken();
            data.pressureTrend = tr.readFloat();
            for (int i = 51; i <= 89; i++)
                tr.skipToken();
            // A new array each parse, so a reference held from an earlier result is left
            // unchanged.
            data.hourlyTemps = new float[10];
            for (int i = 0; i < 10; i++)
                data.hourlyTemps[i] = tr.readFloat();
            for (int i = 100; i <= 111; i++)
                tr.skipToken();
            data.heatIndex = tr.readFloat();
            for (int i = 113; i <= 129; i++)
                tr.skipToken();
            data.feelsLike = tr.readFloat();
            tr.skipToken();
            tr.skipToken();
            // A digit at this later position replaces the gust value read near the start.
            if (tr.isNextDigit())
                data.windGusts = tr.readFloat();
        } catch (Exception ex) {
            ex.printStackTrace();
            result = false;
        }
        return result;
    }
}
