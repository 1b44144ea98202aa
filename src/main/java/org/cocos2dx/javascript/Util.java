/*
 * Shared helpers around one private SharedPreferences file named storage, which holds the login
 * token and integer flags, plus toast and MD5 helpers. request reads the token from that file and
 * POSTs it with the URL-encoded form to the server address from resources plus the path. The
 * network work runs on a new thread. The parsed JSON object or an error message comes back on the
 * main thread through RequestCallback.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.lyzz.feitianshu.R;

import org.json.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class Util {
    /**
     * request posts either success or fail to the main thread for each call.
     */
    public interface RequestCallback {
        void success(Map<String, Object> result);

        void fail(String message);
    }

    private static SharedPreferences storage(Context context) {
        return context.getSharedPreferences("storage", Context.MODE_PRIVATE);
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static String getToken(Context context) {
        // Gives null until setToken has stored a token.
        return storage(context).getString("token", null);
    }

    public static void setToken(Context context, String token) {
        storage(context).edit().putString("token", token).apply();
    }

    public static void storagePut(Context context, String key, int value) {
        storage(context).edit().putInt(key, value).apply();
    }

    public static String md5(String text) throws NoSuchAlgorithmException {
        // Signum 1 reads the 16 digest bytes as unsigned, and %032x restores leading zeros the
        // number drops, so the result is always 32 lowercase hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
    }

    public static void request(Context context, String path, Map<String, Object> params, RequestCallback callback) {
        // With no stored token an empty token field is still sent, whereas getToken gives null.
        Uri.Builder form = new Uri.Builder().appendQueryParameter("token", storage(context).getString("token", ""));
        for (Map.Entry<String, Object> param : params.entrySet()) {
            // String.valueOf turns a null value into the text null.
            form.appendQueryParameter(param.getKey(), String.valueOf(param.getValue()));
        }
        // Bound to the main looper so callbacks run on the UI thread, where toasts and dialogs may
        // be shown.
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.server) + path).openConnection();
                // With output enabled and a body written, HttpURLConnection sends a POST.
                connection.setDoOutput(true);
                connection.getOutputStream().write(form.build().getEncodedQuery().getBytes(StandardCharsets.UTF_8));
                boolean ok = connection.getResponseCode() == 200;
                // The \A delimiter matches only at input start, so next() returns the whole body.
                // On a non-200 reply the error body becomes the message passed to fail. An empty
                // body makes next() throw, which also ends in fail.
                String reply = new Scanner(ok ? connection.getInputStream() : connection.getErrorStream(), "UTF-8").useDelimiter("\\A").next();
                if (!ok) {
                    throw new IOException(reply);
                }
                JSONObject json = new JSONObject(reply);
                Map<String, Object> result = new HashMap<>();
                // Copies each top-level key with its raw value, so callers cast numbers
                // themselves, as AppActivity does with int.
                json.keys().forEachRemaining(key -> result.put(key, json.opt(key)));
                handler.post(() -> callback.success(result));
            } catch (Exception e) {
                // Any failure, such as a bad URL, a non-200 status or unparseable JSON, ends here.
                handler.post(() -> callback.fail(e.getMessage()));
            }
        }).start();
    }
}
