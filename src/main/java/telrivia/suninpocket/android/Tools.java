/*
 * Stateless helpers that format epoch milliseconds as time, date or date-time text, and parse such
 * text back into milliseconds. They also check numeric text, turn hex command text into bytes,
 * read event descriptions from a JSON file and check network connectivity. Every formatter is
 * created inside its own method call, so no formatter state is shared between calls. Methods named
 * GMT use the device's default time zone, not GMT.
 */
package telrivia.suninpocket.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Tools {

	/**
	 * Zero milliseconds formats as "00:00:00", since the zone is fixed to UTC.
	 */
	public String getTimeUTCFromMilliseconds(long milliseconds) {
		SimpleDateFormat sd = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		sd.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date d = new Date(milliseconds);
		return sd.format(d);
	}

	/**
	 * The default zone shifts the result by the device's offset, so the same input can differ from
	 * the UTC variant.
	 */
	public String getTimeGMTFromMilliseconds(long milliseconds) {
		SimpleDateFormat sd = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		sd.setTimeZone(TimeZone.getDefault());
		Date d = new Date(milliseconds);
		return sd.format(d);
	}

	public String getDateUTCFromMilliseconds(long milliseconds) {
		// Gives six digits, two each for year, month and day.
		SimpleDateFormat sd = new SimpleDateFormat("yyMMdd", Locale.getDefault());
		sd.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date d = new Date(milliseconds);
		return sd.format(d);
	}

	public String getDateGMTFromMilliseconds(long milliseconds) {
		SimpleDateFormat sd = new SimpleDateFormat("yyMMdd", Locale.getDefault());
		sd.setTimeZone(TimeZone.getDefault());
		Date d = new Date(milliseconds);
		return sd.format(d);
	}

	public String getDateTimeUTCFromMilliseconds(long milliseconds) {
		SimpleDateFormat sd = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
		sd.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date d = new Date(milliseconds);
		return sd.format(d);
	}

	public String getDateTimeGMTFromMilliseconds(long milliseconds) {
		SimpleDateFormat sd = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
		sd.setTimeZone(TimeZone.getDefault());
		Date d = new Date(milliseconds);
		return sd.format(d);
	}

	/**
	 * The caller's pattern is used with the default locale, so month or day names come out in the
	 * device language.
	 */
	public String getDateTimeGMTFromMilliseconds(long milliseconds, String format) {
		SimpleDateFormat sd = new SimpleDateFormat(format, Locale.getDefault());
		sd.setTimeZone(TimeZone.getDefault());
		Date d = new Date(milliseconds);
		return sd.format(d);
	}

	public String getDateTimeWithoutSecondsGMTFromMilliseconds(long milliseconds) {
		SimpleDateFormat sd = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
		sd.setTimeZone(TimeZone.getDefault());
		Date d = new Date(milliseconds);
		return sd.format(d);
	}

	/**
	 * A parse failure returns 0, which cannot be told apart from a real result of zero
	 * milliseconds.
	 */
	public long getMillisecondsFromString(String string, String format) {
		SimpleDateFormat sd = new SimpleDateFormat(format, Locale.getDefault());
		sd.setTimeZone(TimeZone.getDefault());
		long millis = 0;
		try {
			Date d =sd.parse(string);
			millis = d.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return millis;
	}

	/**
	 * Accepts an optional leading minus followed only by digits and dots, in any number. "-3.5"
	 * and "1.2.3" pass, while "1e5", "-", an empty string and null fail.
	 */
	public boolean checkString(String string) {
		boolean flag = false;
		if (string != null && string.length() != 0) {
			int i = 0;
			if (string.charAt(0) == '-') {
				if (string.length() == 1)
					return flag;
				i = 1;
			}
			for (; i < string.length(); i++) {
				char c = string.charAt(i);
				if ((c < '0' || c > '9') && c != '.')
					return flag;
			}
			flag = true;
		}
		return flag;
	}

	/**
	 * Appends "0d" (carriage return) and turns each hex pair into one byte, so "01" yields the two
	 * bytes 0x01, 0x0D. The input needs an even length, or charAt(i + 1) throws.
	 */
	public byte[] hexStringToByteArray(String s) { // Преобразуем Hex-строку в массив байт, чтобы отправить команду
		s += "0d";
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	/**
	 * Returns null if reading fails or the text does not parse.
	 */
	public List<EventDescription> readFile(File file) {
		List<EventDescription> eventDescriptions = null;
		try {
			StringBuilder text = new StringBuilder();
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;

			// Lines are joined without separators, which keeps valid JSON valid unless a string
			// value spans lines.
			while ((line = br.readLine()) != null) {
				text.append(line);
			}
			br.close();
			eventDescriptions = parseEventDescriptions(text.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return eventDescriptions;
	}

	/**
	 * The descriptions in a JSON list. Returns null for text that is not one, and Gson gives null
	 * for an empty text or "null".
	 */
	public List<EventDescription> parseEventDescriptions(String json) {
		try {
			return new Gson().fromJson(json, new TypeToken<List<EventDescription>>() {
			}.getType());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reports true while a connection is still being set up. It reports false when there is no
	 * active network.
	 */
	public boolean isInternetConnected(Context context) {
		ConnectivityManager cm =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}
}
