/*
 * Builds and sends the app's HTTP calls through CommonOkHttpClient, with one public method per
 * server endpoint and results handed back through a DisposeDataHandle. Each method first drops the
 * call when its callback is null, puts its arguments into a map and passes it through
 * buildRequsetParams, which adds a timestamp, or buildPageRequsetParams, which also adds page and
 * a fixed size of 20. Every method except login and getRegisterCode then adds a token header read
 * from the default SharedPreferences at call time, so a token must already be stored under
 * Constants.TOKEN for those calls to carry one. The request is a GET or a POST to
 * NetConstants.getHost() plus an endpoint path. The insurance and claims form methods turn their
 * bean into a map with a fastjson round trip before the same steps.
 */
package com.solbevik.pigface.net;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.renvonix.netlibrary.okhttp.CommonOkHttpClient;
import com.renvonix.netlibrary.okhttp.listener.DisposeDataHandle;
import com.renvonix.netlibrary.okhttp.listener.DisposeDataListener;
import com.renvonix.netlibrary.okhttp.request.CommonRequest;
import com.renvonix.netlibrary.okhttp.request.RequestParams;
import com.solbevik.pigface.Constants;
import com.solbevik.pigface.MainActivity;
import com.solbevik.pigface.model.ClaimsForm;
import com.solbevik.pigface.model.InsuranceForm;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.Request;

public class RequestManager {

    private static final String TAG = "RequestManager";
    /**
     * Marked volatile so that, in the double-checked locking below, another thread that sees a
     * non-null reference also sees a fully constructed object.
     */
    private static volatile RequestManager sRequestManager = null;

    private CommonOkHttpClient commonOkHttpClient;

    /**
     * RequestManager 单例
     */
    public static RequestManager getInstance() {
        // The outer check skips locking once the instance exists. The inner check, taken under the
        // class lock, stops two threads that both saw null from each creating an instance.
        if (sRequestManager == null) {
            synchronized (RequestManager.class) {
                if (sRequestManager == null) {
                    sRequestManager = new RequestManager();
                }
            }
        }
        return sRequestManager;
    }

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private RequestManager() {
    }

    /**
     * Sends no token header, unlike most calls below. Username and password go out as POST
     * parameters next to the timestamp.
     */
    public void login(String username, String password, DisposeDataListener disposeDataListener) {
        // A null listener means no request is sent and nothing is reported to the caller. Every
        // other method here also returns early this way.
        if (disposeDataListener == null) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);

        // buildRequsetParams copies the two entries into a new map and adds the timestamp, so this
        // request carries three parameters.
        RequestParams requestParams = new RequestParams(buildRequsetParams(params));

        Request formPostRequest = CommonRequest.createPostRequest(NetConstants.getHost() + NetConstants.LOGIN_API, requestParams);
        CommonOkHttpClient.post(formPostRequest, new DisposeDataHandle(disposeDataListener));
    }


    /**
     * Posts six peasant fields to ADD_PEASANT, authenticated with the stored token.
     */
    public void addPeasant( String realName, String idNumber,String phone,String address,String username,String password,DisposeDataListener disposeDataListener) {
        if (disposeDataListener == null) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("realName", realName);
        params.put("idNumber", idNumber);
        params.put("phone", phone);
        params.put("address", address);
        params.put("username", username);
        params.put("password", password);
        RequestParams requestParams = new RequestParams(buildRequsetParams(params));
        // The token is read afresh on every call using MainActivity.getContext(). If nothing is
        // stored, the header is sent with the empty default instead of being left out.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.getContext());
        requestParams.putHeader(Constants.TOKEN_HEADER, sharedPreferences.getString(Constants.TOKEN, ""));
        Request formPostRequest = CommonRequest.createPostRequest(NetConstants.getHost() + NetConstants.ADD_PEASANT, requestParams);
        CommonOkHttpClient.post(formPostRequest, new DisposeDataHandle(disposeDataListener));
    }

    /**
     * Same as addPeasant with an extra verifyCode field, posted to ADD_PEASANT_BY_VERIFY_CODE
     * instead.
     */
    public void addPeasantByVerifyCode( String realName, String idNumber,String phone,String verifyCode,String address,String username,String password,DisposeDataListener disposeDataListener) {
        if (disposeDataListener == null) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("realName", realName);
        params.put("idNumber", idNumber);
        params.put("phone", phone);
        params.put("verifyCode", verifyCode);
        params.put("address", address);
        params.put("username", username);
        params.put("password", password);
        RequestParams requestParams = new RequestParams(buildRequsetParams(params));
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.getContext());
        requestParams.putHeader(Constants.TOKEN_HEADER, sharedPreferences.getString(Constants.TOKEN, ""));
        Request formPostRequest = CommonRequest.createPostRequest(NetConstants.getHost() + NetConstants.ADD_PEASANT_BY_VERIFY_CODE, requestParams);
        CommonOkHttpClient.post(formPostRequest, new DisposeDataHandle(disposeDataListener));
    }


    /**
     * Like addPeasant but without idNumber, posted to ADD_STAFF.
     */
    public void addStaff( String realName, String phone,String address,String username,String password,DisposeDataListener disposeDataListener) {
        if (disposeDataListener == null) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("realName", realName);
        params.put("phone", phone);
        params.put("address", address);
        params.put("username", username);
        params.put("password", password);
        RequestParams requestParams = new RequestParams(buildRequsetParams(params));
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.getContext());
        requestParams.putHeader(Constants.TOKEN_HEADER, sharedPreferences.getString(Constants.TOKEN, ""));
        Request formPostRequest = CommonRequest.createPostRequest(NetConstants.getHost() + NetConstants.ADD_STAFF, requestParams);
        CommonOkHttpClient.post(formPostRequest, new DisposeDataHandle(disposeDataListener));
    }



    /**
     * GET for one page of peasants filtered by realName. The page size is not chosen here;
     * buildPageRequsetParams fixes it at 20.
     */
    public void pagePeasant(String realName, int page, DisposeDataListener disposeDataListener) {
        if (disposeDataListener == null) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("realName", realName);
        // For page 2 and realName "x" the parameters become the timestamp, realName "x", page "2"
        // and size "20".
        RequestParams requestParams = new RequestParams(buildPageRequsetParams(params,page));
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.getContext());
        requestParams.putHeader(Constants.TOKEN_HEADER, sharedPreferences.getString(Constants.TOKEN, ""));
        Request request = CommonRequest.createGetRequest(NetConstants.getHost() + NetConstants.PAGE_PEASANT, requestParams);
        CommonOkHttpClient.get(request, new DisposeDataHandle(disposeDataListener));
    }

    /**
     * Fetches one insurance record by id, sent as a GET parameter named id.
     */
    public void getInsuranceById(String id, DisposeDataListener disposeDataListener) {
        if (disposeDataListener == null) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("id", id);
        RequestParams requestParams = new RequestParams(buildRequsetParams(params));
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.getContext());
        requestParams.putHeader(Constants.TOKEN_HEADER, sharedPreferences.getString(Constants.TOKEN, ""));
        Request request = CommonRequest.createGetRequest(NetConstants.getHost() + NetConstants.GET_INSURANCE_BY_ID, requestParams);
        CommonOkHttpClient.get(request, new DisposeDataHandle(disposeDataListener));
    }

    /**
     * Unfiltered paging: the map holds only the timestamp, page and size.
     */
    public void pageInsure(int page,DisposeDataListener disposeDataListener){
        if (disposeDataListener == null) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        RequestParams requestParams = new RequestParams(buildPageRequsetParams(params,page));
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.getContext());
        requestParams.putHeader(Constants.TOKEN_HEADER, sharedPreferences.getString(Constants.TOKEN, ""));
        Request request = CommonRequest.createGetRequest(NetConstants.getHost() + NetConstants.PAGE_INSURE, requestParams);
        CommonOkHttpClient.get(request, new DisposeDataHandle(disposeDataListener));
    }

    /**
     * The id is put as a Long, not a String, under the key peasantUserId. Its conversion to text
     * is left to RequestParams.
     */
    public void pageByPeasantId(Long peasantId, int page, DisposeDataListener disposeDataListener){
        if (disposeDataListener == null) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("peasantUserId",peasantId);
        RequestParams requestParams = new RequestParams(buildPageRequsetParams(params,page));
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.getContext());
        requestParams.putHeader(Constants.TOKEN_HEADER, sharedPreferences.getString(Constants.TOKEN, ""));
        Request request = CommonRequest.createGetRequest(NetConstants.getHost() + NetConstants.PAGE_INSURE_BY_PEASANT_ID, requestParams);
        CommonOkHttpClient.get(request, new DisposeDataHandle(disposeDataListener));
    }

    /**
     * Takes the id as a String under the same peasantUserId key. It differs from
     * pageNoneValidByPeasantId only in the endpoint it calls.
     */
    public void pageValidByPeasantId(String peasantId,int page, DisposeDataListener disposeDataListener){
        if (disposeDataListener == null) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("peasantUserId",peasantId);
        RequestParams requestParams = new RequestParams(buildPageRequsetParams(params,page));
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.getContext());
        requestParams.putHeader(Constants.TOKEN_HEADER, sharedPreferences.getString(Constants.TOKEN, ""));
        Request request = CommonRequest.createGetRequest(NetConstants.getHost() + NetConstants.PAGE_VALID_INSURE, requestParams);
        CommonOkHttpClient.get(request, new DisposeDataHandle(disposeDataListener));
    }
    /**
     * Same parameters as pageValidByPeasantId, sent to PAGE_NONE_VALID_INSURE.
     */
    public void pageNoneValidByPeasantId(String peasantId,int page, DisposeDataListener disposeDataListener){
        if (disposeDataListener == null) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("peasantUserId",peasantId);
        RequestParams requestParams = new RequestParams(buildPageRequsetParams(params,page));
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.getContext());
        requestParams.putHeader(Constants.TOKEN_HEADER, sharedPreferences.getString(Constants.TOKEN, ""));
        Request request = CommonRequest.createGetRequest(NetConstants.getHost() + NetConstants.PAGE_NONE_VALID_INSURE, requestParams);
        CommonOkHttpClient.get(request, new DisposeDataHandle(disposeDataListener));
    }

    /**
     * Posts an insurance form to ADD_INSURE after flattening it into request parameters.
     */
    public void addInsure(InsuranceForm insuranceForm,DisposeDataListener disposeDataListener){
        if (disposeDataListener == null) {
            return;
        }
        // Serialising and re-parsing turns the bean's properties into map entries keyed by their
        // JSON names. Properties that fastjson leaves out by default, such as null ones, are not
        // sent.
        String json = JSONObject.toJSONString(insuranceForm);
        // The anonymous TypeReference subclass keeps the generic type, so the result is a
        // HashMap<String, Object>. Nested objects in the form come back as JSON object values, not
        // as flat fields.
        Map<String, Object> params = JSON.parseObject(json, new TypeReference<HashMap<String, Object>>() {}, Feature.OrderedField);
        RequestParams requestParams = new RequestParams(buildRequsetParams(params));
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.getContext());
        requestParams.putHeader(Constants.TOKEN_HEADER, sharedPreferences.getString(Constants.TOKEN, ""));
        Request formPostRequest = CommonRequest.createPostRequest(NetConstants.getHost() + NetConstants.ADD_INSURE, requestParams);
        CommonOkHttpClient.post(formPostRequest, new DisposeDataHandle(disposeDataListener));
    }

    /**
     * Same flattening as addInsure; the only difference is the UPDATE_INSURE endpoint.
     */
    public void updateInsure(InsuranceForm insuranceForm,DisposeDataListener disposeDataListener){
        if (disposeDataListener == null) {
            return;
        }
        String json = JSONObject.toJSONString(insuranceForm);
        Map<String, Object> params = JSON.parseObject(json, new TypeReference<HashMap<String, Object>>() {}, Feature.OrderedField);
        RequestParams requestParams = new RequestParams(buildRequsetParams(params));
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.getContext());
        requestParams.putHeader(Constants.TOKEN_HEADER, sharedPreferences.getString(Constants.TOKEN, ""));
        Request formPostRequest = CommonRequest.createPostRequest(NetConstants.getHost() + NetConstants.UPDATE_INSURE, requestParams);
        CommonOkHttpClient.post(formPostRequest, new DisposeDataHandle(disposeDataListener));
    }

    /**
     * Unfiltered page of claims, with the same timestamp, page and size parameters as pageInsure.
     */
    public void pageClaims(int page,DisposeDataListener disposeDataListener){
        if (disposeDataListener == null) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        RequestParams requestParams = new RequestParams(buildPageRequsetParams(params,page));
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.getContext());
        requestParams.putHeader(Constants.TOKEN_HEADER, sharedPreferences.getString(Constants.TOKEN, ""));
        Request request = CommonRequest.createGetRequest(NetConstants.getHost() + NetConstants.PAGE_CLAIMS, requestParams);
        CommonOkHttpClient.get(request, new DisposeDataHandle(disposeDataListener));
    }

    /**
     * Claims paging for one peasant. The Long id is sent under peasantUserId, the same key the
     * insurance paging methods use.
     */
    public void pageClaimsByPeasantId(Long peasantId,int page,DisposeDataListener disposeDataListener){
        if (disposeDataListener == null) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("peasantUserId",peasantId);
        RequestParams requestParams = new RequestParams(buildPageRequsetParams(params,page));
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.getContext());
        requestParams.putHeader(Constants.TOKEN_HEADER, sharedPreferences.getString(Constants.TOKEN, ""));
        Request request = CommonRequest.createGetRequest(NetConstants.getHost() + NetConstants.PAGE_CLAIMS_BY_PEASANT_ID, requestParams);
        CommonOkHttpClient.get(request, new DisposeDataHandle(disposeDataListener));
    }

    /**
     * Fetches one claim by id, mirroring getInsuranceById against GET_CLAIMS_BY_ID.
     */
    public void getClaimsById(String id, DisposeDataListener disposeDataListener) {
        if (disposeDataListener == null) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("id", id);
        RequestParams requestParams = new RequestParams(buildRequsetParams(params));
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.getContext());
        requestParams.putHeader(Constants.TOKEN_HEADER, sharedPreferences.getString(Constants.TOKEN, ""));
        Request request = CommonRequest.createGetRequest(NetConstants.getHost() + NetConstants.GET_CLAIMS_BY_ID, requestParams);
        CommonOkHttpClient.get(request, new DisposeDataHandle(disposeDataListener));
    }

    /**
     * Posts a claims form to ADD_CLAIMS, flattened through fastjson in the same way as addInsure.
     */
    public void addClaims(ClaimsForm claimsForm,DisposeDataListener disposeDataListener){
        if (disposeDataListener == null) {
            return;
        }
        String json = JSONObject.toJSONString(claimsForm);
        Map<String, Object> params = JSON.parseObject(json, new TypeReference<HashMap<String, Object>>() {}, Feature.OrderedField);
        RequestParams requestParams = new RequestParams(buildRequsetParams(params));
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.getContext());
        requestParams.putHeader(Constants.TOKEN_HEADER, sharedPreferences.getString(Constants.TOKEN, ""));
        Request formPostRequest = CommonRequest.createPostRequest(NetConstants.getHost() + NetConstants.ADD_CLAIMS, requestParams);
        CommonOkHttpClient.post(formPostRequest, new DisposeDataHandle(disposeDataListener));
    }

    /**
     * Same flattening as addClaims; the only difference is the UPDATE_CLAIMS endpoint.
     */
    public void updateClaims(ClaimsForm claimsForm,DisposeDataListener disposeDataListener){
        if (disposeDataListener == null) {
            return;
        }
        String json = JSONObject.toJSONString(claimsForm);
        Map<String, Object> params = JSON.parseObject(json, new TypeReference<HashMap<String, Object>>() {}, Feature.OrderedField);
        RequestParams requestParams = new RequestParams(buildRequsetParams(params));
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.getContext());
        requestParams.putHeader(Constants.TOKEN_HEADER, sharedPreferences.getString(Constants.TOKEN, ""));
        Request formPostRequest = CommonRequest.createPostRequest(NetConstants.getHost() + NetConstants.UPDATE_CLAIMS, requestParams);
        CommonOkHttpClient.post(formPostRequest, new DisposeDataHandle(disposeDataListener));
    }

    /**
     * GET that looks pictures up by the remark value. luru sends that same key, remark, when it
     * posts a picture.
     */
    public void getPictureByRemark(String remark,DisposeDataListener disposeDataListener){
        if (disposeDataListener == null) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("remark",remark);
        RequestParams requestParams = new RequestParams(buildRequsetParams(params));

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.getContext());
        requestParams.putHeader(Constants.TOKEN_HEADER, sharedPreferences.getString(Constants.TOKEN, ""));
        Request request = CommonRequest.createGetRequest(NetConstants.getHost() + NetConstants.GET_PICTURE_BY_REMARK, requestParams);
        CommonOkHttpClient.get(request, new DisposeDataHandle(disposeDataListener));

    }

    /**
     * Looks a picture up by id, sent under the key pictureId rather than id.
     */
    public void getPictureById(String pictureId,DisposeDataListener disposeDataListener){
        if (disposeDataListener == null) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("pictureId",pictureId);
        RequestParams requestParams = new RequestParams(buildRequsetParams(params));
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.getContext());
        requestParams.putHeader(Constants.TOKEN_HEADER, sharedPreferences.getString(Constants.TOKEN, ""));
        Request request = CommonRequest.createGetRequest(NetConstants.getHost() + NetConstants.GET_PICTURE_BY_ID, requestParams);
        CommonOkHttpClient.get(request, new DisposeDataHandle(disposeDataListener));

    }

    /**
     * Takes a ready-made DisposeDataHandle instead of a listener, so the caller decides how the
     * handle is set up. An empty or null coordinate silently cancels the call.
     */
    public void getAddress(String lat,String lon ,DisposeDataHandle disposeDataHandle){
        if (disposeDataHandle == null || TextUtils.isEmpty(lat) || TextUtils.isEmpty(lon) ) {
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("lat",lat);
        // Latitude and longitude go out as the strings given, with no parsing or range check.
        params.put("lon",lon);
        RequestParams requestParams = new RequestParams(buildRequsetParams(params));
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.getContext());
        requestParams.putHeader(Constants.TOKEN_HEADER, sharedPreferences.getString(Constants.TOKEN, ""));
        Request request = CommonRequest.createGetRequest(NetConstants.getHost() + NetConstants.GET_ADDRESS_BY_LOCATION, requestParams);
        CommonOkHttpClient.get(request, disposeDataHandle);
    }

    /**
     * Sends no token header, and an empty or null phone skips the call. The phone is sent as a GET
     * parameter to GET_VERIFY_CODE_BY_REGISTER.
     */
    public void getRegisterCode(String phone,DisposeDataListener disposeDataListener){
        if (disposeDataListener == null || TextUtils.isEmpty(phone)) {
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        RequestParams requestParams = new RequestParams(buildRequsetParams(params));
        Request request = CommonRequest.createGetRequest(NetConstants.getHost() + NetConstants.GET_VERIFY_CODE_BY_REGISTER, requestParams);
        CommonOkHttpClient.get(request, new DisposeDataHandle(disposeDataListener));
    }


    /**
     * Posts to COUNT_API. The map holds only the filepath text under url; no file contents are
     * added by this method.
     */
    public void count(String filepath ,DisposeDataHandle disposeDataHandle) {
        if (disposeDataHandle == null || TextUtils.isEmpty(filepath)) {
            return;
        }
        Map<String, Object> info = new HashMap<>();
        //添加图片信息
        info.put("url",filepath);
        RequestParams requestParams = new RequestParams(buildRequsetParams(info));
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.getContext());
        requestParams.putHeader(Constants.TOKEN_HEADER, sharedPreferences.getString(Constants.TOKEN, ""));
        Request request = CommonRequest.createPostRequest(NetConstants.getHost() + NetConstants.COUNT_API, requestParams);
        CommonOkHttpClient.post(request, disposeDataHandle);
    }

    /**
     * Builds the same url-only payload as count and posts it to RECOGNIZE_API; the two methods
     * differ only in endpoint.
     */
    public void shibie(String filepath ,DisposeDataHandle disposeDataHandle) {
        if (disposeDataHandle == null || TextUtils.isEmpty(filepath)) {
            return;
        }
        Map<String, Object> info = new HashMap<>();
        //添加图片信息
        info.put("url",filepath);
        RequestParams requestParams = new RequestParams(buildRequsetParams(info));
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.getContext());
        requestParams.putHeader(Constants.TOKEN_HEADER, sharedPreferences.getString(Constants.TOKEN, ""));
        Request request = CommonRequest.createPostRequest(NetConstants.getHost() + NetConstants.RECOGNIZE_API, requestParams);
        CommonOkHttpClient.post(request, disposeDataHandle);
    }

    /**
     * Only filepath and peasantId are required, so pigInfo may be empty or null. The request is
     * posted to REGISTER_API.
     */
    public void luru(String filepath, String pigInfo, String peasantId, DisposeDataHandle disposeDataHandle){
        if (disposeDataHandle == null || TextUtils.isEmpty(filepath) || TextUtils.isEmpty(peasantId)) {
            return;
        }
        Map<String, Object> info = new HashMap<>();

        // The peasant id is sent under the key uuid and pigInfo under remark, which
        // getPictureByRemark also uses as a lookup key.
        info.put("uuid",peasantId);
        info.put("remark",pigInfo);
        info.put("url",filepath);
        RequestParams requestParams = new RequestParams(buildRequsetParams(info));
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.getContext());
        requestParams.putHeader(Constants.TOKEN_HEADER, sharedPreferences.getString(Constants.TOKEN, ""));

        Request request = CommonRequest.createPostRequest(NetConstants.getHost() + NetConstants.REGISTER_API, requestParams);
        CommonOkHttpClient.post(request, disposeDataHandle);
    }



    /**
     * 构建公共请求参数Map
     */
    private Map<String, String> getRequestParams() {
        // Passing null gives a services value of "{}", because buildServicesParams then copies
        // nothing.
        return getRequestParams(null);
    }

    /**
     * 构建公共请求参数Map
     */
    private Map<String, String> getRequestParams(Map<String, String> params) {
        // The result holds exactly two entries: the current time in milliseconds as text, and the
        // caller's parameters packed into one JSON string. For example, {"a":"1"} becomes a
        // services value of {"a":"1"} in JSON form.
        String timestamp = String.valueOf(System.currentTimeMillis());
        String services = buildServicesParams(params);
        Map<String, String> map = new HashMap<>();
        map.put(NetConstants.PARAM_TIMESTMP, timestamp);
        map.put(NetConstants.PARAM_SERVICES, services);
        return map;
    }


    /**
     * 构建请求参数部分
     */
    private String buildServicesParams(Map<String, String> params) {
        // Copies each entry into a JSONObject and returns its JSON text. A null or empty map
        // yields "{}", and any exception while copying is printed, after which the JSON of the
        // entries copied so far is returned.
        JSONObject services = new JSONObject();
        try {
            if (null != params && !params.isEmpty()) {
                Set<Map.Entry<String, String>> entrySet = params.entrySet();
                for (Map.Entry<String, String> item : entrySet) {
                    services.put(item.getKey(), item.getValue());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return services.toString();
    }

    /**
     * 构建公共请求参数Map
     */
    private Map<String, Object> buildRequsetParams(Map<String, Object> params) {
        // Always builds a fresh map, so the caller's map is never changed. The timestamp goes in
        // first, so a caller entry with the same key as PARAM_TIMESTMP would replace it. A null or
        // empty input yields a map holding only the timestamp.
        Map<String, Object> map = new HashMap<>();
        try {
            String timestamp = String.valueOf(System.currentTimeMillis());
            map.put(NetConstants.PARAM_TIMESTMP, timestamp);
            if (null != params && !params.isEmpty()) {
                Set<Map.Entry<String, Object>> entrySet = params.entrySet();
                for (Map.Entry<String, Object> item : entrySet) {
                    map.put(item.getKey(), item.getValue());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    private Map<String, Object> buildPageRequsetParams(Map<String, Object> params,int page) {
        // page and size are put after the caller's entries, so they override any page or size the
        // caller supplied. The page number is not checked: 0 or a negative value is sent as given,
        // e.g. -1 as "-1".
        Map<String, Object> map = buildRequsetParams(params);
        map.put("page",String.valueOf(page));
        // Every paged call asks for 20 rows; no method here lets a caller choose another size.
        map.put("size","20");
        return map;
    }
}
