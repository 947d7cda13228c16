/*
 * Tests the network layer directly. CommonJsonCallback is fed made-up OkHttp responses and
 * failures. A shared listener records each verdict into heard as "ok <type> <value>" or "fail
 * <code> <message>". RequestManager requests go to a local HttpServer whose address replaces the
 * pigface.host property. That lets the test read each request's method, path, query or form body,
 * and Auth-User-Token header. A last test stops the server and checks the login screen's timeout
 * message.
 */
package com.solbevik.pigface;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.TextView;

import com.renvonix.netlibrary.okhttp.exception.OkHttpException;
import com.renvonix.netlibrary.okhttp.listener.DisposeDataHandle;
import com.renvonix.netlibrary.okhttp.listener.DisposeDataListener;
import com.renvonix.netlibrary.okhttp.response.CommonJsonCallback;
import com.solbevik.pigface.net.RequestManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** The network layer the jobs rest on: CommonJsonCallback's answers, RequestManager's parameters, a stopped server. */
@RunWith(RobolectricTestRunner.class)
public class NetTest {

    /**
     * Filled on the main looper by the listener; tests remove entries as they check them, so each
     * check sees only new verdicts.
     */
    private final List<String> heard = new ArrayList<>();
    private final DisposeDataListener listener = new DisposeDataListener() {
        @Override
        public void onSuccess(Object responseObj) {
            // The simple class name shows which type the callback parsed the data into, such as
            // JSONObject, Boolean or String.
            heard.add("ok " + responseObj.getClass().getSimpleName() + " " + responseObj);
        }

        @Override
        public void onFailure(Object responseObj) {
            // Failures arrive as an OkHttpException whose code and message are recorded.
            OkHttpException e = (OkHttpException) responseObj;
            heard.add("fail " + e.getEcode() + " " + e.getEmsg());
        }
    };

    /**
     * An empty or blank body fails with code -1. JSON whose data is missing or empty, or whose
     * success is false, fails with -3 and the server's message. Other JSON succeeds with the
     * parsed data, even with no success field. Text that is not JSON fails with -3.
     */
    @Test
    public void callbackTurnsEachAnswerIntoSuccessOrFailure() throws Exception {
        assertEquals("fail -1 ", answer(""));
        assertEquals("fail -1 ", answer(" \n"));
        assertEquals("fail -3 无数据", answer("{\"success\":true,\"message\":\"无数据\"}"));
        assertEquals("fail -3 空", answer("{\"success\":true,\"data\":\"\",\"message\":\"空\"}"));
        assertEquals("fail -3 用户名或密码错误", answer("{\"success\":false,\"data\":{\"a\":1},\"message\":\"用户名或密码错误\"}"));
        assertEquals("ok JSONObject {\"a\":1}", answer("{\"success\":true,\"data\":{\"a\":1}}"));
        assertEquals("ok Boolean true", answer("{\"success\":true,\"data\":true}"));
        assertEquals("ok String plain", answer("{\"data\":\"plain\"}"));
        assertTrue(answer("not json").startsWith("fail -3 "));

        // A transport failure, here a refused connection, maps to -1 with the timeout message.
        new CommonJsonCallback(new DisposeDataHandle(listener)).onFailure(call(), new IOException("refused"));
        AppTestSupport.idle();
        assertEquals("fail -1 请求超时，请检查网络后重试", heard.remove(0));
    }

    @Test
    public void requestsCarryTimestampPagingAndToken() throws Exception {
        MainActivity main = AppTestSupport.launch();
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("token", "tok-1").commit();
        BlockingQueue<String[]> seen = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, read back when building the host URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            // Records method and path, raw query, body and token header for each request, in that
            // order.
            seen.add(new String[]{ex.getRequestMethod() + " " + ex.getRequestURI().getPath(),
                    ex.getRequestURI().getRawQuery(), body, ex.getRequestHeaders().getFirst("Auth-User-Token")});
            byte[] answer = "{\"success\":true,\"data\":{\"total\":0}}".getBytes(UTF_8);
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        server.start();
        // Kept so the real host can be put back in finally.
        String host = System.getProperty("pigface.host");
        System.setProperty("pigface.host", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/app");
        try {
            long before = System.currentTimeMillis();
            RequestManager.getInstance().pagePeasant("张三", 3, listener);
            // Polling with a timeout turns a request that never arrives into a null entry, so the
            // test fails instead of hanging.
            String[] r = seen.poll(10, TimeUnit.SECONDS);
            assertEquals("GET /api/app/user/pagePeasant", r[0]);
            assertEquals("tok-1", r[3]);
            Map<String, String> p = form(r[1]);
            // The timestamp changes on every call, so it is removed and checked to lie between the
            // call's start and now.
            long stamp = Long.parseLong(p.remove("timestmp"));
            assertTrue(stamp >= before && stamp <= System.currentTimeMillis());
            // The TreeMap sorts keys, so toString is stable; paging also adds a fixed size of 20.
            assertEquals("{page=3, realName=张三, size=20}", p.toString());
            AppTestSupport.waitUntil("answer", () -> !heard.isEmpty());
            assertEquals("ok JSONObject {\"total\":0}", heard.get(0));

            RequestManager.getInstance().pageInsure(1, listener);
            r = seen.poll(10, TimeUnit.SECONDS);
            assertEquals("GET /api/app/insurance/page", r[0]);
            p = form(r[1]);
            assertTrue(p.remove("timestmp") != null);
            assertEquals("{page=1, size=20}", p.toString());
            assertEquals("tok-1", r[3]);

            // Login posts its parameters as a form body and, per the check below, sends no token
            // header.
            RequestManager.getInstance().login("u1", "p 1", listener);
            r = seen.poll(10, TimeUnit.SECONDS);
            assertEquals("POST /api/app/user/loginByAccount", r[0]);
            // The form decoding turns the encoded space back into "p 1".
            p = form(r[2]);
            assertTrue(p.remove("timestmp") != null);
            assertEquals("{password=p 1, username=u1}", p.toString());
            assertNull(r[3]);
        } finally {
            System.setProperty("pigface.host", host);
            server.stop(0);
        }
    }

    @Test
    public void stoppedServerGivesTimeoutMessageOnLogin() throws Exception {
        MainActivity activity = AppTestSupport.launch();
        AppTestSupport.whileServerDown(() -> {
            AppTestSupport.typeLogin(activity, AppTestSupport.STAFF_USER, AppTestSupport.STAFF_PASSWORD);
            TextView error = activity.findViewById(R.id.errorMsg);
            AppTestSupport.waitUntil("timeout message", () -> "请求超时，请检查网络后重试".equals(error.getText().toString()));
        });
    }

    /** Hands the body to the callback as OkHttp would, then lets the main looper deliver it. */
    private String answer(String body) throws IOException {
        Response response = new Response.Builder().request(call().request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(MediaType.get("application/json"), body)).build();
        new CommonJsonCallback(new DisposeDataHandle(listener)).onResponse(call(), response);
        // Nothing is heard before the looper runs, which shows the callback posts delivery to the
        // main thread.
        assertTrue("delivered on the main looper", heard.isEmpty());
        AppTestSupport.idle();
        assertEquals(1, heard.size());
        return heard.remove(0);
    }

    private static Call call() {
        // The call is never executed; only its request is used to build responses and failures.
        return new OkHttpClient().newCall(new Request.Builder().url("http://127.0.0.1/api/app/user/loginByAccount").build());
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> map = new TreeMap<>();
        for (String pair : text.split("&")) {
            // Splitting at the first '=' keeps any later '=' inside the value. Every pair must
            // contain '=', or kv[1] is out of bounds.
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return map;
    }
}
