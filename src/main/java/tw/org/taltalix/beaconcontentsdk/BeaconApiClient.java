/*
 * Builds request bodies of the form {"args":{...}} from parallel key and value arrays, then posts
 * them on a new thread per call and reports the outcome to a Handler as a Message. The constructor
 * precomputes 256 round variants of each of two hex keys. Round i is kept at list index i, so a
 * key string can be matched to its round by its position.
 */
package tw.org.taltalix.beaconcontentsdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * REST helper of BeaconContentService: builds the {"args":{...}} body, posts it in the background,
 * and holds the round keys that WBeacon / HERE_Beacon advertise as their UUID.
 */
public class BeaconApiClient {
    private static final String TAG = "BeaconApiClient";
    /**
     * Milliseconds, used as both the connect and the read timeout of every post.
     */
    private static final int timeout = 10000;

    /**
     * A WBeacon round built from backupKeyHex is resolved as well, as BeaconContentServiceTest
     * checks, so both key lists are in use.
     */
    static final String primaryKeyHex = "5E3A91C07D2B48F6A1E4096C3B7D82F5";
    static final String backupKeyHex = "C4F2087A9E1D36B58F0A7C2E61D94B03";

    // round i: the key with each byte XOR i, as 32 uppercase hex digits
    ArrayList<String> primaryRoundKeys = new ArrayList<String>();
    /**
     * Same layout as primaryRoundKeys, but built from backupKeyHex.
     */
    ArrayList<String> secondaryRoundKeys = new ArrayList<String>();

    /**
     * Both lists are complete once the constructor returns, each holding rounds 0 to 255 in order.
     */
    public BeaconApiClient(Context context) {
        fillRoundKeys(primaryRoundKeys, primaryKeyHex);
        fillRoundKeys(secondaryRoundKeys, backupKeyHex);
    }

    /**
     * Rounds 0 to 255 are appended in order, so index equals round. For example, byte 5E in round
     * 3 becomes 5D, and round 0 reproduces the key unchanged. A hex string of odd length would
     * make substring throw on its last pair.
     */
    private static void fillRoundKeys(ArrayList<String> roundKeys, String keyHex) {
        for (int round = 0; round < 256; round++) {
            StringBuilder key = new StringBuilder();
            for (int i = 0; i < keyHex.length(); i += 2) {
                key.append(String.format("%02X", Integer.parseInt(keyHex.substring(i, i + 2), 16) ^ round));
            }
            roundKeys.add(key.toString());
        }
    }

    /**
     * keys and values are parallel arrays, so {"appkey"} with {"k"} yields
     * {"args":{"appkey":"k"}}. If values is shorter than keys, the loop throws. The args object is
     * attached only after the loop, so a JSONException raised inside it makes the method return
     * "{}".
     */
    public String buildArgsJson(String[] keys, String[] values) {
        JSONObject jsonToSend = new JSONObject();
        JSONObject jsonArgs = new JSONObject();
        try {
            for (int i = 0; i < keys.length; i++) {
                jsonArgs.put(keys[i], values[i]);
            }
            jsonToSend.put("args", jsonArgs);
        } catch (JSONException e) {
            Log.e(TAG, "buildArgsJson - JSONException: " + e.getMessage());
        }
        return jsonToSend.toString();
    }

    // Sends the handler what=1 with "responseBody" when the server answers OK, what=0 otherwise.
    public void postJsonAsync(final String url, final String json, final Handler handler) {
        new Thread(new Runnable() {
            public void run() {
                // The message starts as the failure case (what=0), so every path that skips the
                // success branch still reports failure.
                Message msg = handler.obtainMessage(0);
                try {
                    HttpRequest request = HttpRequest.post(url);
                    request.contentType("application/json").accept("application/json").connectTimeout(timeout).readTimeout(timeout).useCaches(false);
                    request.send(json);
                    // Only this branch turns the message into what=1 and attaches the response
                    // text under "responseBody".
                    if (request.ok()) {
                        Bundle bundle = new Bundle();
                        bundle.putString("responseBody", request.body());
                        msg.what = 1;
                        msg.setData(bundle);
                    } else {
                        Log.e(TAG, "Http Status Not OK: " + request.code());
                    }
                } catch (HttpRequest.HttpRequestException e) {
                    Log.e(TAG, "http exception: " + e);
                }
                // One message is sent per post that ends normally or with HttpRequestException,
                // and it is handled on the handler's own thread, not on this worker.
                handler.sendMessage(msg);
            }
        }).start();
    }
}
