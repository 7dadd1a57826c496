/*
 * Posts beacon lookups to a REST server and turns each JSON reply into a Push_message for the
 * caller. Each public lookup builds an "args" JSON object from fixed keys plus the device serial,
 * the user account and the SDK tags. It posts that object on an AsyncTask and blocks on get()
 * until the body returns, then parses it with Gson into the static Push_message field. On a failed
 * request, a bad reply or a reply with no resource, setDefaultValue overwrites that field with
 * placeholder content whose text tells which case happened. Server address, timeout, API URL and
 * account are static, so all instances share them.
 */
package tw.org.taltalix.beaconcontentsdk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import tw.org.taltalix.beaconcontentsdk.json.get_beacon_list.Beacon_list;
import tw.org.taltalix.beaconcontentsdk.json.push_message.Coupons;
import tw.org.taltalix.beaconcontentsdk.json.push_message.Products;
import tw.org.taltalix.beaconcontentsdk.json.push_message.Push_message;
import tw.org.taltalix.beaconcontentsdk.json.push_message.Result_content;

public class BeaconContent {
    String TAG = BeaconContent.class.getSimpleName();
    public static String serverDomain = "";
    public static String serverIP = "";
    Context context;

    /**
     * Milliseconds, applied to both the connect and the read timeout of every request; the
     * constructor sets it to 10000, so each phase gets 10 seconds.
     */
    static Integer timeout;
    /**
     * Holds the last lookup result or a placeholder, and is also what the lookups return; each
     * lookup replaces the object rather than editing it.
     */
    static public Push_message Push_message;
    private String sdk_version = "V2.5";
    private String sdk_release_time = "201609221200";
    private String device_id = "";
    /**
     * Sent as "device_account"; empty until setUserAccount is called.
     */
    static String userAccount = "";
    static String api_url;
    static public Beacon_list Beacon_list;
    /**
     * Set to true by the request task on an HttpRequestException; read only to add a connection
     * hint to the parse-error log.
     */
    static Boolean HttpRequestFailFlag = false;

    /**
     * An empty argument falls back to the built-in address. The instance writes static fields, so
     * a second construction changes the server, URL and timeout for every instance.
     */
    public BeaconContent(String serverIP) {
        if (!serverIP.equals("") && !serverIP.isEmpty())
            this.serverIP = serverIP;
        else
            this.serverIP = "203.0.113.10";
        this.api_url = "http://" + this.serverIP + "/api/rest/";
        this.timeout = 10000;
        this.device_id = Build.SERIAL;
        // setting JSON default value
        setDefaultValue(0, "尚未向伺服器查詢");
    }

    /**
     *  Replaces Push_message with placeholder content carrying the given number and message.
     */
    private static void setDefaultValue(Number digit, String msg) {
        // Builds exactly one product and one coupon, with every text field set to msg and every
        // numeric field set to digit, so callers that read the first entry of either list always
        // find one.
        Push_message = new Push_message();
        Push_message.result_content = new Result_content();
        Push_message.error_msg = msg;
        Push_message.method = msg;
        Push_message.resource = msg;
        Push_message.result = msg;
        Push_message.result_content.contentType = msg;
        List<Products> productsList = new ArrayList<Products>();
        Products products = new Products();
        products.setSellerName(msg);
        products.setSellerDescription(msg);
        products.setProductBriefDescription(msg);
        products.setProductDetailDescription(msg);
        products.setOthers(msg);
        products.setOriginPrice(digit);
        products.setSellPrice(digit);
        products.setDiscount(msg);
        products.setQuantity(digit);
        products.setSurplus(digit);
        products.setPhotoUrl(msg);
        products.setValidStartDate(msg);
        products.setValidEndDate(msg);
        productsList.add(products);
        Push_message.result_content.products = productsList;

        List<Coupons> couponsList = new ArrayList<Coupons>();
        Coupons coupons = new Coupons();
        coupons.setSellerName(msg);
        coupons.setSellerDescription(msg);
        coupons.setCouponBriefDescription(msg);
        coupons.setCouponDetailDescription(msg);
        coupons.setOthers(msg);
        coupons.setQuantity(digit);
        coupons.setSurplus(digit);
        coupons.setPhotoUrl(msg);
        coupons.setValidStartDate(msg);
        coupons.setValidEndDate(msg);
        couponsList.add(coupons);
        Push_message.result_content.coupons = couponsList;
    }

    /**
     * Sends beaconID unchanged; error_code travels under the "key" field.
     */
    public Push_message beaconContentByBeaconID(String beaconID, String error_code) {
        String beaconContentURL, jsonToSend, result = "";

        String[] jsonKey = {"beacon_id",    "key",       "device",  "device_id", "device_account", "sdk_version", "sdk_release_time"};
        // Must stay index-aligned with jsonKey, since createJsonString pairs the two arrays by
        // position.
        String[] jsonVal = {beaconID,       error_code,  "android", device_id,   userAccount,        sdk_version,  sdk_release_time};

        beaconContentURL = api_url + "notifications/push_message_by_id";
        jsonToSend = createJsonString(jsonKey, jsonVal);
        try {
            // get() blocks the calling thread until doInBackground returns: the body on status
            // 200, "" on another status, or an exception message.
            result = new BeaconRequestTask().execute(beaconContentURL, jsonToSend).get();

        } catch (InterruptedException e) {
            Log.d(TAG, "beaconContent - InterruptedException: \n" + e.getMessage());
            setDefaultValue(0, "查詢發生錯誤");
            return Push_message;
        } catch (ExecutionException e) {
            Log.d(TAG, "beaconContent - ExecutionException: \n" + e.getMessage());
            setDefaultValue(0, "查詢發生錯誤");
            return Push_message;
        }

        Gson gson = new Gson();
        try {
            // An empty result parses to null and hits the first branch. A JSON object without
            // "resource" gets the second placeholder message. Text that is not a JSON object
            // raises JsonSyntaxException, handled below.
            Push_message = gson.fromJson(result, Push_message.class);
            if (Push_message == null) {
                // no body: the server answered an error status or the request failed
                setDefaultValue(0, "查詢發生錯誤");
            } else if( Push_message.getResource() == null ) {
                setDefaultValue(0, "未指派推播");
            }
            return Push_message;
        } catch(com.google.gson.JsonSyntaxException e) {
            if (HttpRequestFailFlag == true) {
                Log.d(TAG, "請確認網路連線是否正常?");
            }
            Log.d(TAG, e.getMessage());
            setDefaultValue(0, "查詢發生錯誤");
            return Push_message;
        }
    }

    public Push_message beaconContent(String beaconID, String error_code) {
        String beaconContentURL, jsonToSend, result = "";

        String[] jsonKey = {"beacon_id",    "key",       "device",  "device_id", "device_account", "sdk_version", "sdk_release_time"};

        String[] tempString = beaconID.split("-");
        // Precondition: beaconID contains at least one '-'; only the segment after the first one
        // is sent, so "A-17-B" sends "17".
        beaconID = tempString[1];
        String[] jsonVal = {beaconID,       error_code,  "android", device_id,   userAccount,        sdk_version,  sdk_release_time};


        beaconContentURL = api_url + "notifications/push_message_by_id";
        jsonToSend = createJsonString(jsonKey, jsonVal);
        try {
            result = new BeaconRequestTask().execute(beaconContentURL, jsonToSend).get();


        } catch (InterruptedException e) {
            Log.d(TAG, "beaconContent - InterruptedException: \n" + e.getMessage());
            setDefaultValue(0, "查詢發生錯誤");
            return Push_message;
        } catch (ExecutionException e) {
            Log.d(TAG, "beaconContent - ExecutionException: \n" + e.getMessage());
            setDefaultValue(0, "查詢發生錯誤");
            return Push_message;
        }

        Gson gson = new Gson();
        try {
            Push_message = gson.fromJson(result, Push_message.class);
            if (Push_message == null) {
                // no body: the server answered an error status or the request failed
                setDefaultValue(0, "查詢發生錯誤");
            } else if( Push_message.getResource() == null ) {
                setDefaultValue(0, "未指派推播");
            }
            return Push_message;
        } catch(com.google.gson.JsonSyntaxException e) {
            if (HttpRequestFailFlag == true) {
                Log.d(TAG, "請確認網路連線是否正常?");
            }
            Log.d(TAG, e.getMessage());
            setDefaultValue(0, "查詢發生錯誤");
            return Push_message;
        }
    }

    /**
     * Static, so the account applies to later lookups made through any instance.
     */
    public void setUserAccount(String user) {
        userAccount = user;
    }

    /**
     * Produces {"args":{key:value,...}}. values must be at least as long as keywords. On
     * JSONException the exception message is returned in place of the JSON.
     */
    private String createJsonString(String[] keywords, String[] values) {
        JSONObject jsonToSend = new JSONObject();
        JSONObject jsonArgs = new JSONObject();
        try {
            for(int i = 0 ; i < keywords.length ; i++){
                jsonArgs.put(keywords[i], values[i]);
            }
            jsonToSend.put("args", jsonArgs);
            Log.e(TAG, jsonToSend.toString());
            return jsonToSend.toString();
        } catch (JSONException e){
            Log.d(TAG, "createJsonString - JSONException: \n" + e.getMessage());
            return e.getMessage();
        }
    }

    /**
     * params[0] is the URL and params[1] the JSON body; the returned string is what the caller's
     * get() receives.
     */
    private class BeaconRequestTask extends AsyncTask<String, Long, String> {
        @Override
        protected String doInBackground(String... params) {
            String result = "";
            try {
                // Post Json data to RESTful API
                Log.e(TAG, "HTTP Start:" + params[0]);
                HttpRequest request = HttpRequest.post(params[0]);
                // Caching is off so every lookup reaches the server instead of reusing an earlier
                // reply.
                request.contentType("application/json").accept("application/json").connectTimeout(timeout).readTimeout(timeout).useCaches(false);
                request.send(params[1]);
                Log.e(TAG, "Send json data done.");
                // ok() is true only for status 200; any other status leaves result as "", which
                // the caller turns into the error placeholder.
                if (request.ok()) {
                    Log.e(TAG, "Http Status OK");
                    result = request.body();
                } else {
                    Log.i(TAG, "Http Status Not OK.");
                }

            } catch (HttpRequest.HttpRequestException e) {
                Log.d(TAG, "getServerDataTask - HttpRequestException: \n" + e.getMessage() + "\n請確認網路連線是否正常?");
                HttpRequestFailFlag = true;
                // Returns the message text instead of "", so the caller's Gson parse sees non-JSON
                // text and takes the JsonSyntaxException path.
                return e.getMessage();
            } catch (Exception e) {
                Log.d(TAG, "getServerDataTask: \n" + e.getMessage());

                // This placeholder is replaced once the caller parses the returned message.
                setDefaultValue(0, "查詢發生錯誤");
                return e.getMessage();
            }
            return result;
        }
        /**
         * Both callbacks are empty because results reach the caller through get(), not through
         * UI-thread callbacks.
         */
        @Override
        protected void onProgressUpdate(Long... values) {
        }
        @Override
        protected void onPostExecute(String s) {

        }
    }
}
