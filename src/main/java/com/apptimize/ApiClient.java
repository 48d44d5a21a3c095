/*
 * Sends HTTP requests and reports each outcome to a typed callback. Each public method wraps its
 * arguments in a request object and passes it, with a callback, to the single synchronized
 * performRequest. That method checks connectivity, opens a connection through openConnection, sets
 * the headers and writes a body if there is one. It then dispatches on the response code: 304
 * calls onNotModified, 200 parses and calls onResponse, and anything else calls onError. Every
 * method is synchronized on the client, so at most one request runs at a time per instance.
 */
package com.apptimize;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends requests to the remote API and hands the results to callbacks.
 */
public class ApiClient
{
    static final String LOG_TAG = ApiClient.class.getSimpleName();

    final ApptimizeOptions config;
    private final AppSettings settings;
    private final NetworkConnectivity connectivity;
    final String appKey;
    final Random random;
    private final AppContext diagnostics;

    public static boolean strictMode;

    /**
     * Holds the lookup table that the header names, header values and log messages are read from
     * by index; it is filled once, when the class loads.
     */
    private static final String[] strings;

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", ""
        };
        // Each string is stored XOR-ed with this key, cycled over its characters
        char[] key = { 4, 101, 2, 88, 29 };
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            // The key repeats every five characters, so position 7 uses key[7 % 5] = key[2].
            for (int position = 0; position < chars.length; position++) {
                chars[position] = (char) (chars[position] ^ key[position % key.length]);
            }
            strings[index] = new String(chars).intern();
        }
    }

    public ApiClient(ApptimizeOptions config, Random random, AppSettings settings, String appKey, AppContext appContext, NetworkConnectivity connectivity) {
        this.config = config;
        this.random = random;
        this.settings = settings;
        this.appKey = appKey;
        this.diagnostics = appContext;
        this.connectivity = connectivity;
    }

    /**
     * Reads the whole stream as text and parses it as JSON.
     * @param inputStream the response body
     * @return the parsed object, or null if the text is not valid JSON
     */
    JSONObject parseJson(InputStream inputStream) throws IOException {
        try {
            // Decodes the bytes with the charset named by strings[1]. An unknown charset or a read
            // failure raises an IOException, which is not caught here and goes to the caller; only
            // a JSONException becomes null.
            return new JSONObject(new String(DataUtil.readFully(inputStream), strings[1]));
        } catch (JSONException e) {
            Log.error(LOG_TAG, strings[0], e);
            return null;
        }
    }

    private void applyHeaders(HttpURLConnection urlConnection, String token) {
        // The value is joined from a table prefix, settings.version, a table separator and the
        // system version.
        String userAgent = strings[10] + settings.version + strings[9] + ConditionUtil.getSystemVersion();

        urlConnection.setRequestProperty(strings[2], userAgent);
        urlConnection.setRequestProperty(strings[6], this.appKey);
        urlConnection.setRequestProperty(strings[5], strings[8]);
        urlConnection.setRequestProperty(strings[3], strings[7]);

        // The token header is added only when a token is given; the four headers above are set on
        // every request.
        if(token != null) urlConnection.setRequestProperty(strings[4], token);
    }

    private synchronized <T> void performRequest(ApiRequest<T> request, ConnectionCallback<T> callback) {
        // When offline, the method returns before any connection is opened or any log line is
        // written, and only onOffline runs.
        if(!connectivity.isConnected()) {
            callback.onOffline();
            return;
        }
            Log.verbose(LOG_TAG, strings[16] + request.name + strings[23] + request.url);

            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(request.url);
                urlConnection = openConnection(url);
                applyHeaders(urlConnection, request.token);
                // The default method is set first, so requests without a body keep it; the body
                // branch below replaces it.
                urlConnection.setRequestMethod(strings[12]);

                if (request.body != null) {
                    // setDoOutput must come before getOutputStream, or the connection refuses to
                    // give an output stream.
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod(strings[20]);
                    urlConnection.setRequestProperty(strings[15], strings[18]);
                    DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());
                    byte[] bodyBytes = DataUtil.toBytes(request.body);
                    // An empty body is recorded as a diagnostic event but is still sent.
                    if (bodyBytes.length == 0) {
                        diagnostics.getEventTracker().track(EventType.EMPTY_REQUEST_BODY);
                    }
                    outputStream.write(bodyBytes);
                    outputStream.flush();
                    outputStream.close();
                }

                // Reading the code sends the request if needed and waits for the response headers.
                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    Log.debug(LOG_TAG, strings[19] + request.name);
                    callback.onNotModified();
                } else if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                    // The request object decides how the body is parsed, and its result goes to
                    // the callback together with the live connection.
                    T object = request.parse(inputStream);
                    callback.onResponse(object,urlConnection);
                } else {
                    Log.warning(LOG_TAG, strings[17] + request.name + strings[14] + responseCode);
                    callback.onError();
                }
            } catch (MalformedURLException exception) {
                Log.exception(LOG_TAG, strings[21] + request.name + strings[13], exception);
                callback.onError();
            } catch (IOException exception) {
                Log.exception(LOG_TAG, strings[22] + request.name + strings[11], exception);
                callback.onError();
            } finally {
                    // urlConnection is still null when the URL is malformed or openConnection
                    // throws. Exceptions other than the two caught above pass through, but this
                    // block still runs.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
            }
    }

    public HttpURLConnection openConnection(URL url) throws IOException {
        // performRequest gets every connection through this method, so a subclass that overrides
        // it changes where connections come from.
        return (HttpURLConnection)url.openConnection();
    }

    /**
     * Performs a request and returns the connection handed to the callback.
     * @param serverUrl url of the request
     * @param token value for the optional request header, may be null
     * @return the connection, or null if the request did not succeed
     */
    public synchronized HttpURLConnection sendRequest(final String serverUrl, final String token){
        // The reference starts empty and is filled only if the capture callback stores the
        // connection. performRequest runs synchronously, so the value is final when it is read
        // below; offline or failed paths leave it null.
        final AtomicReference<HttpURLConnection> result = new AtomicReference<HttpURLConnection>();

        performRequest(
            new ConnectionRequest(this,serverUrl,token),
            new ConnectionCaptureCallback(this, result)
        );
        return result.get();
    }

    public synchronized void fetchKeys(final String serverUrl, ConnectionCallback<Set<String>> callback) {
        // No token is passed, so only the four fixed headers are sent.
        performRequest(
            new StringSetRequest(this,serverUrl),
            callback
        );
    }

    public synchronized void fetchData(final String serverUrl, String token, ConnectionCallback<JSONObject> callback) {
        performRequest(
            new JsonRequest(this,serverUrl,token),
            callback
        );
    }

    /** Sends a request with a body and passes the JSON response to the callback.
     * @param serverUrl url of the request
     * @param body Body of request to be sent
     * @param callback Callback
     */
    public synchronized void postData(String serverUrl, String body, ConnectionCallback<JSONObject> callback) {
        // A body is written only if the request object's body field is non-null when
        // performRequest checks it.
        performRequest(
            new JsonPostRequest(this,serverUrl,body),
            callback
        );
    }

}
