package telrivia.suninpocket.android;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;

/**
 * Posts a form to the web server and returns the reply's body.
 */
public class RestClient {

	private final OkHttpClient client = new OkHttpClient();

	public String Post(String url, RequestBody body) throws IOException {
		Request request = new Request.Builder().url(url).post(body).build();
		return client.newCall(request).execute().body().string();
	}
}
