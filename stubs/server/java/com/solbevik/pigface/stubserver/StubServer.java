// Stand-in for the app's server: the /api/app calls, the COS object storage and the pig-face AI, in memory on 127.0.0.1.
package com.solbevik.pigface.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/**
 * Answers {"success":true,"data":…} or {"success":false,"message":"…"}. Lists answer
 * {"records":[…],"total":n} for a 1-based "page" of "size" rows, newest first. Run:
 * java -cp &lt;classes&gt;:fastjson.jar com.solbevik.pigface.stubserver.StubServer [port [user password]]
 */
public class StubServer {

    private static final String API = "/api/app";
    private static final String COS = "/cos/";
    private static final long DAY = 24L * 3600 * 1000;
    private static final long CODE_LIFE = 5 * 60 * 1000;
    private static final List<String> TYPES = Arrays.asList("FATTEN", "FERTILE");
    /** Dead pig media: form key, view key, picture type. */
    private static final String[][] PIG_SLOTS = {
            {"pigFaceImg", "pigFacePicture", "CLAIMS_PIG_FACE"},
            {"pigFaceVideo", "pigFaceVideo", "CLAIMS_PIG_FACE_VIDEO"},
            {"wholePigImg", "wholePigPicture", "CLAIMS_WHOLE_PIG"},
            {"groupPhotoImg", "groupPhotoPicture", "CLAIMS_GROUP_PHOTO"},
            {"markPartImg", "markPartPicture", "CLAIMS_MARK_PART"}};

    private final HttpServer http;
    private final ExecutorService pool;
    private final Map<String, Api> openApis = new HashMap<>();
    private final Map<String, Api> loginApis = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long lastId = 1_300_000_000_000L;
    private int policySeq;
    private final Map<Long, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, String[]> smsCodes = new HashMap<>();
    private final Map<Long, JSONObject> insurances = new LinkedHashMap<>();
    private final Map<Long, JSONObject> claims = new LinkedHashMap<>();
    private final Map<Long, JSONObject> pictures = new LinkedHashMap<>();
    private final Map<String, Face> faces = new LinkedHashMap<>();
    /**
     * Objects are kept only in this map, so they are gone once the process ends, unlike COS, which
     * keeps stored objects.
     */
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    interface Api {
        Object call(Map<String, String> p, JSONObject user);
    }

    /** A refused request; its message goes to the app. */
    static class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Refused(String message) {
            super(message);
        }
    }

    private static class Face {
        String uuid;
        String remark;
        long[] hash;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String username = args.length > 2 ? args[1] : "admin";
        String password = args.length > 2 ? args[2] : "admin123";
        StubServer server = start(port, username, password);
        System.out.println("Stand-in server: http://127.0.0.1:" + server.getPort() + API
                + " , object storage http://127.0.0.1:" + server.getPort() + "/cos");
        System.out.println("Staff account: " + username + " / " + password);
    }

    public static StubServer start(int port) throws IOException {
        return start(port, "admin", "admin123");
    }

    public static StubServer start(int port, String staffUsername, String staffPassword) throws IOException {
        StubServer server = new StubServer(port);
        JSONObject staff = server.newUser(staffUsername, staffPassword, "STAFF");
        staff.put("realName", "管理员");
        staff.put("phone", "13800000000");
        staff.put("address", "");
        server.http.start();
        return server;
    }

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext(API + "/", this::api);
        http.createContext(COS, this::cos);
        openApis.put("/user/loginByAccount", this::login);
        openApis.put("/user/getVerifyCodeByRegister", this::verifyCode);
        openApis.put("/user/addPeasantByVerifyCode", this::addPeasantByVerifyCode);
        openApis.put("/pictures/getAddressByLocation", this::address);
        loginApis.put("/user/addStaff", (p, u) -> addUser(p, "STAFF"));
        loginApis.put("/user/addPeasant", (p, u) -> addUser(p, "PEASANT"));
        loginApis.put("/user/pagePeasant", this::pagePeasant);
        loginApis.put("/insurance/add", this::addInsurance);
        loginApis.put("/insurance/update", this::updateInsurance);
        loginApis.put("/insurance/getById", (p, u) -> insuranceVO(insurance(p.get("id")), true));
        loginApis.put("/insurance/page", this::pageInsurance);
        loginApis.put("/insurance/pageByPeasantId", (p, u) -> pageInsurance(p, peasantId(p), null));
        loginApis.put("/insurance/pageValidByPeasantId", (p, u) -> pageInsurance(p, peasantId(p), true));
        loginApis.put("/insurance/pageNoneValidByPeasantId", (p, u) -> pageInsurance(p, peasantId(p), false));
        loginApis.put("/claims/add", this::addClaims);
        loginApis.put("/claims/update", this::updateClaims);
        loginApis.put("/claims/getById", (p, u) -> claimsVO(claims(p.get("id"))));
        loginApis.put("/claims/page", this::pageClaims);
        loginApis.put("/claims/pageByPeasantId", (p, u) -> pageClaims(p, peasantId(p)));
        loginApis.put("/pictures/getById", (p, u) -> picture(idOf(p.get("pictureId"))));
        loginApis.put("/pictures/getByRemark", this::pictureByRemark);
        loginApis.put("/pigfaceAlgorithm/countByImg", this::count);
        loginApis.put("/pigfaceAlgorithm/register", this::register);
        loginApis.put("/pigfaceAlgorithm/recognize", this::recognize);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // ---------------------------------------------------------------- HTTP

    private void api(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(API.length());
        JSONObject answer = new JSONObject(true);
        int status = 200;
        try {
            Map<String, String> p = params(ex);
            Api api = openApis.get(path);
            JSONObject user = null;
            if (api == null && loginApis.containsKey(path)) {
                api = loginApis.get(path);
                user = userOf(ex.getRequestHeaders().getFirst("Auth-User-Token"));
            }
            if (api == null) {
                status = 404;
                throw new Refused("接口不存在: " + path);
            }
            Object data;
            // The AI reads its image outside the lock, which it takes only for the stored faces.
            if (path.startsWith("/pigfaceAlgorithm/")) {
                data = api.call(p, user);
            } else {
                synchronized (this) {
                    data = api.call(p, user);
                }
            }
            answer.put("success", true);
            answer.put("data", data);
        } catch (Refused e) {
            answer.put("success", false);
            answer.put("message", e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            answer.put("success", false);
            answer.put("message", "服务器错误: " + e);
        }
        // Shared objects (a pig in both dead pig lists) are written out in full, not as "$ref".
        send(ex, status, "application/json;charset=utf-8",
                JSON.toJSONBytes(answer, SerializerFeature.DisableCircularReferenceDetect));
    }

    /** PUT stores the bytes under bucket/path; GET serves them back. */
    private void cos(HttpExchange ex) throws IOException {
        String key = ex.getRequestURI().getPath().substring(COS.length());
        String method = ex.getRequestMethod();
        // A POST body is stored raw as the object, form boundaries and all, whereas COS takes a
        // POST upload as a multipart form and stores only its file part.
        if ("PUT".equals(method) || "POST".equals(method)) {
            try (InputStream in = ex.getRequestBody()) {
                objects.put(key, in.readAllBytes());
            }
            // The upload answer here is an empty 200 with no ETag header, unlike COS, which
            // returns the stored object's ETag.
            send(ex, 200, null, new byte[0]);
        } else if ("GET".equals(method) && objects.containsKey(key)) {
            // The Content-Type is worked out from the key's extension, not from the one sent with
            // the upload, which COS would keep and send back.
            send(ex, 200, contentType(key), objects.get(key));
        } else {
            // HEAD, DELETE and any other method get 405 here, and a missing key gets an empty 404,
            // while COS supports HEAD and DELETE and answers a missing key with an XML error body.
            send(ex, "GET".equals(method) ? 404 : 405, null, new byte[0]);
        }
    }

    private static String contentType(String key) {
        String ext = key.substring(key.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
            case "gif":
            case "webp":
            case "bmp":
                return "image/" + ext;
            case "mp4":
                return "video/mp4";
            default:
                return "application/octet-stream";
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Query string and, for a POST, the url-encoded form body. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parse(p, ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) {
            try (InputStream in = ex.getRequestBody()) {
                parse(p, new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private static void parse(Map<String, String> p, String text) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    // ---------------------------------------------------------------- users

    private synchronized JSONObject userOf(String token) {
        Long id = token == null ? null : tokens.get(token);
        if (id == null || !users.containsKey(id)) {
            throw new Refused("请先登录");
        }
        return users.get(id);
    }

    private JSONObject newUser(String username, String password, String role) {
        if (isEmpty(username) || isEmpty(password)) {
            throw new Refused("用户名和密码不能为空");
        }
        for (JSONObject u : users.values()) {
            if (username.equals(u.getString("username"))) {
                throw new Refused("用户名已存在");
            }
        }
        JSONObject u = new JSONObject(true);
        u.put("id", nextId());
        u.put("username", username);
        u.put("password", password);
        u.put("role", role);
        u.put("avatar", "");
        u.put("createTime", System.currentTimeMillis());
        users.put(u.getLong("id"), u);
        return u;
    }

    private Object addUser(Map<String, String> p, String role) {
        if (isEmpty(p.get("realName"))) {
            throw new Refused("姓名不能为空");
        }
        JSONObject u = newUser(p.get("username"), p.get("password"), role);
        for (String k : new String[]{"realName", "idNumber", "phone", "address"}) {
            u.put(k, p.get(k));
        }
        return userVO(u);
    }

    private static JSONObject userVO(JSONObject u) {
        JSONObject vo = new JSONObject(true);
        vo.put("id", u.getString("id"));
        for (String k : new String[]{"username", "realName", "idNumber", "phone", "address", "role", "avatar", "createTime"}) {
            vo.put(k, u.get(k));
        }
        return vo;
    }

    private Object login(Map<String, String> p, JSONObject none) {
        for (JSONObject u : users.values()) {
            if (u.getString("username").equals(p.get("username")) && u.getString("password").equals(p.get("password"))) {
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, u.getLong("id"));
                JSONObject data = userVO(u);
                data.put("id", u.getLong("id"));
                data.put("token", token);
                return data;
            }
        }
        throw new Refused("用户名或密码错误");
    }

    /** Stand-in for the SMS gateway: the code is printed on the console. */
    private Object verifyCode(Map<String, String> p, JSONObject none) {
        String phone = p.get("phone");
        if (isEmpty(phone)) {
            throw new Refused("手机号不能为空");
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        smsCodes.put(phone, new String[]{code, String.valueOf(System.currentTimeMillis() + CODE_LIFE)});
        System.out.println("[SMS] " + phone + " 注册验证码: " + code);
        return true;
    }

    private Object addPeasantByVerifyCode(Map<String, String> p, JSONObject none) {
        String[] sent = smsCodes.get(p.get("phone"));
        if (sent == null || !sent[0].equals(p.get("verifyCode")) || Long.parseLong(sent[1]) < System.currentTimeMillis()) {
            throw new Refused("验证码错误或已过期");
        }
        Object peasant = addUser(p, "PEASANT");
        smsCodes.remove(p.get("phone"));
        return peasant;
    }

    private Object pagePeasant(Map<String, String> p, JSONObject user) {
        String name = p.get("realName");
        return page(p, users, u -> "PEASANT".equals(u.getString("role"))
                && (isEmpty(name) || String.valueOf(u.getString("realName")).contains(name)), StubServer::userVO);
    }

    private JSONObject peasant(Object id) {
        JSONObject u = users.get(idOf(id));
        if (u == null || !"PEASANT".equals(u.getString("role"))) {
            throw new Refused("养殖户不存在");
        }
        return u;
    }

    private static Long peasantId(Map<String, String> p) {
        return idOf(p.get("peasantUserId"));
    }

    /** A user's realName, idNumber, phone and address under the given keys; a null key is left out. */
    private void putPerson(JSONObject vo, Object userId, String... keys) {
        JSONObject u = userId == null ? null : users.get(idOf(userId));
        String[] from = {"realName", "idNumber", "phone", "address"};
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] != null) {
                vo.put(keys[i], u == null ? null : u.get(from[i]));
            }
        }
    }

    // ---------------------------------------------------------------- insurance

    private Object addInsurance(Map<String, String> p, JSONObject user) {
        JSONObject ins = new JSONObject(true);
        ins.put("id", nextId());
        ins.put("step", 1);
        ins.put("insuredNumber", 0);
        ins.put("surplusInsuredNumber", 0);
        ins.put("aiNumber", 0);
        ins.put("entityVersion", 0L);
        ins.put("createTime", System.currentTimeMillis());
        ins.put("houses", new JSONArray());
        writeInsurance(ins, p, user);
        insurances.put(ins.getLong("id"), ins);
        return insuranceVO(ins, true);
    }

    private Object updateInsurance(Map<String, String> p, JSONObject user) {
        JSONObject ins = insurance(p.get("id"));
        writeInsurance(ins, p, user);
        ins.put("entityVersion", ins.getLongValue("entityVersion") + 1);
        return insuranceVO(ins, true);
    }

    private JSONObject insurance(Object id) {
        JSONObject ins = insurances.get(idOf(id));
        if (ins == null) {
            throw new Refused("保险不存在");
        }
        return ins;
    }

    private void writeInsurance(JSONObject ins, Map<String, String> p, JSONObject user) {
        // Everything is checked before anything is written, so a refused request changes nothing.
        Map<String, Object> fields = checked(p, ins, "insuredNumber", "aiNumber", "step");
        ins.putAll(fields);
        if (p.containsKey("colonyHouseFormList")) {
            JSONArray houses = new JSONArray();
            for (Object o : JSON.parseArray(p.get("colonyHouseFormList"))) {
                JSONObject form = (JSONObject) o, house = new JSONObject(true);
                house.put("id", form.getLong("id") == null ? nextId() : form.getLong("id"));
                house.put("farm", savePictures(form.getJSONArray("farmPictureList"), "PIG_FARM"));
                house.put("environment", savePictures(form.getJSONArray("environmentPictureList"), "PIG_ENVIRONMENT"));
                houses.add(house);
            }
            ins.put("houses", houses);
        }
        ins.put("operationUserId", user.getLong("id"));
        ins.put("lastUpdateTime", System.currentTimeMillis());
        // Submitting step 4 issues the policy: one year from now, all of it still claimable.
        if (ins.getIntValue("step") >= 4 && ins.get("policyNo") == null) {
            Calendar c = Calendar.getInstance();
            ins.put("policyNo", "BD" + new SimpleDateFormat("yyyyMMdd").format(c.getTime()) + String.format("%06d", ++policySeq));
            ins.put("startDate", c.getTimeInMillis());
            c.add(Calendar.YEAR, 1);
            ins.put("endDate", c.getTimeInMillis());
            ins.put("surplusInsuredNumber", ins.getIntValue("insuredNumber"));
        }
    }

    private static boolean isValid(JSONObject ins) {
        return ins.getIntValue("step") >= 4 && ins.getLongValue("endDate") > System.currentTimeMillis();
    }

    private JSONObject insuranceVO(JSONObject ins, boolean withHouses) {
        JSONObject vo = new JSONObject(true);
        vo.put("id", ins.getString("id"));
        for (String k : new String[]{"peasantUserId", "type", "insuredNumber", "surplusInsuredNumber", "aiNumber", "policyNo",
                "startDate", "endDate", "operationUserId", "createTime", "lastUpdateTime", "entityVersion", "step"}) {
            vo.put(k, ins.get(k));
        }
        putPerson(vo, ins.get("peasantUserId"), "peasantName", "peasantIdNumber", "peasantPhone", "peasantAddress");
        putPerson(vo, ins.get("operationUserId"), "operationName", null, "operationUserPhone");
        long left = ins.getLongValue("endDate") - System.currentTimeMillis();
        vo.put("effectiveDays", left > 0 ? (int) ((left + DAY - 1) / DAY) : 0);
        int farm = 0, environment = 0;
        JSONArray houses = new JSONArray();
        for (Object o : ins.getJSONArray("houses")) {
            JSONObject house = (JSONObject) o, h = new JSONObject(true);
            h.put("id", house.get("id"));
            h.put("insuranceId", ins.get("id"));
            h.put("farmPictureList", pictureList(house.getJSONArray("farm")));
            h.put("environmentPictureList", pictureList(house.getJSONArray("environment")));
            farm += house.getJSONArray("farm").size();
            environment += house.getJSONArray("environment").size();
            houses.add(h);
        }
        vo.put("farmPictureNum", farm);
        vo.put("environmentPictureNum", environment);
        if (withHouses) {
            vo.put("colonyHouseVOList", houses);
        }
        return vo;
    }

    /** valid: null for all of the peasant's, true for issued and unexpired, false for the rest. */
    private Object pageInsurance(Map<String, String> p, Long peasantId, Boolean valid) {
        if (peasantId == null) {
            throw new Refused("养殖户不能为空");
        }
        return page(p, insurances, i -> peasantId.equals(i.getLong("peasantUserId")) && (valid == null || valid == isValid(i)),
                i -> insuranceVO(i, false));
    }

    /** Staff see every insurance, a peasant only their own. */
    private Object pageInsurance(Map<String, String> p, JSONObject user) {
        if ("PEASANT".equals(user.getString("role"))) {
            return pageInsurance(p, user.getLong("id"), null);
        }
        return page(p, insurances, i -> true, i -> insuranceVO(i, false));
    }

    // ---------------------------------------------------------------- claims

    private Object addClaims(Map<String, String> p, JSONObject user) {
        JSONObject c = new JSONObject(true);
        c.put("id", nextId());
        c.put("step", 1);
        c.put("claimNumber", 0);
        c.put("isLargeClaims", false);
        c.put("entityVersion", 0L);
        c.put("createTime", System.currentTimeMillis());
        c.put("pigs", new JSONArray());
        c.put("datum", new JSONArray());
        writeClaims(c, p, user);
        claims.put(c.getLong("id"), c);
        return claimsVO(c);
    }

    private Object updateClaims(Map<String, String> p, JSONObject user) {
        JSONObject c = claims(p.get("id"));
        writeClaims(c, p, user);
        c.put("entityVersion", c.getLongValue("entityVersion") + 1);
        return claimsVO(c);
    }

    private JSONObject claims(Object id) {
        JSONObject c = claims.get(idOf(id));
        if (c == null) {
            throw new Refused("理赔不存在");
        }
        return c;
    }

    private void writeClaims(JSONObject c, Map<String, String> p, JSONObject user) {
        Map<String, Object> fields = checked(p, c, "claimNumber", "step");
        if (!isEmpty(p.get("insuranceId"))) {
            fields.put("insuranceId", insurance(p.get("insuranceId")).getLong("id"));
        }
        c.putAll(fields);
        if (p.containsKey("isLargeClaims")) {
            c.put("isLargeClaims", Boolean.parseBoolean(p.get("isLargeClaims")));
        }
        if (p.containsKey("deadPigList")) {
            Map<Long, JSONObject> old = new HashMap<>();
            for (Object o : c.getJSONArray("pigs")) {
                old.put(((JSONObject) o).getLong("id"), (JSONObject) o);
            }
            JSONArray pigs = new JSONArray();
            for (Object o : JSON.parseArray(p.get("deadPigList"))) {
                JSONObject form = (JSONObject) o, pig = new JSONObject(true);
                JSONObject before = old.get(form.getLong("id"));
                pig.put("id", before == null ? nextId() : before.getLong("id"));
                pig.put("isProblem", form.getBooleanValue("isProblem"));
                pig.put("isClaims", form.getBooleanValue("isClaims"));
                pig.put("createTime", before == null ? System.currentTimeMillis() : before.get("createTime"));
                pig.put("lastUpdateTime", System.currentTimeMillis());
                pig.put("entityVersion", before == null ? 0L : before.getLongValue("entityVersion") + 1);
                for (String[] slot : PIG_SLOTS) {
                    pig.put(slot[1], savePicture(form.getJSONObject(slot[0]), slot[2]));
                }
                pigs.add(pig);
            }
            c.put("pigs", pigs);
        }
        if (p.containsKey("datumPictureList")) {
            c.put("datum", savePictures(JSON.parseArray(p.get("datumPictureList")), "CLAIMS_DATUM"));
        }
        int claimed = 0, notClaimed = 0, problems = 0;
        for (Object o : c.getJSONArray("pigs")) {
            JSONObject pig = (JSONObject) o;
            claimed += pig.getBooleanValue("isClaims") ? 1 : 0;
            notClaimed += pig.getBooleanValue("isClaims") ? 0 : 1;
            problems += pig.getBooleanValue("isProblem") ? 1 : 0;
        }
        boolean large = c.getBooleanValue("isLargeClaims");
        // A normal claim claims its pigs marked so; a large one the number entered.
        if (!large) {
            c.put("claimNumber", claimed);
        }
        c.put("operationUserId", user.getLong("id"));
        c.put("lastUpdateTime", System.currentTimeMillis());
        // Finishing (step 4) takes the claimed pigs off the insurance once. A large claim with a
        // problem or a not-claimed pig claims none.
        if (c.getIntValue("step") >= 4 && !c.getBooleanValue("settled") && c.get("insuranceId") != null) {
            int paid = large && (problems > 0 || notClaimed > 0) ? 0 : c.getIntValue("claimNumber");
            JSONObject ins = insurances.get(c.getLong("insuranceId"));
            ins.put("surplusInsuredNumber", ins.getIntValue("surplusInsuredNumber") - paid);
            c.put("settled", true);
        }
    }

    private JSONObject claimsVO(JSONObject c) {
        JSONObject vo = new JSONObject(true);
        vo.put("id", c.getString("id"));
        for (String k : new String[]{"insuranceId", "peasantUserId", "claimNumber", "operationUserId", "createTime",
                "lastUpdateTime", "entityVersion", "step", "isLargeClaims", "type"}) {
            vo.put(k, c.get(k));
        }
        putPerson(vo, c.get("peasantUserId"), "peasantName", "peasantIdNumber", "peasantPhone", "peasantAddress");
        putPerson(vo, c.get("operationUserId"), "operationName", null, "operationUserPhone");
        if (c.get("insuranceId") != null) {
            vo.put("insurance", insuranceVO(insurances.get(c.getLong("insuranceId")), false));
        }
        JSONArray all = new JSONArray(), notClaimed = new JSONArray();
        int problems = 0;
        for (Object o : c.getJSONArray("pigs")) {
            JSONObject pig = deadPigVO((JSONObject) o);
            all.add(pig);
            if (!pig.getBooleanValue("isClaims")) {
                notClaimed.add(pig);
            }
            problems += pig.getBooleanValue("isProblem") ? 1 : 0;
        }
        vo.put("deadPigNumber", all.size());
        vo.put("problemNumber", problems);
        // Every dead pig of the claim, claimed or not, is in claimsDeadPigList.
        vo.put("claimsDeadPigList", all);
        vo.put("notClaimsDeadPigList", notClaimed);
        vo.put("datumPictureList", pictureList(c.getJSONArray("datum")));
        return vo;
    }

    private JSONObject deadPigVO(JSONObject pig) {
        JSONObject vo = new JSONObject(true);
        for (String k : new String[]{"id", "isProblem", "isClaims", "createTime", "lastUpdateTime", "entityVersion"}) {
            vo.put(k, pig.get(k));
        }
        JSONArray stills = new JSONArray(), similar = new JSONArray();
        for (String[] slot : PIG_SLOTS) {
            JSONObject pic = pig.get(slot[1]) == null ? null : picture(pig.getLong(slot[1]));
            vo.put(slot[1], pic);
            if (pic != null && !"pigFaceVideo".equals(slot[1])) {
                stills.add(pic);
            }
            if (pic != null && pic.get("aiPictureId") != null && pictures.containsKey(pic.getLong("aiPictureId"))) {
                similar.add(picture(pic.getLong("aiPictureId")));
            }
        }
        vo.put("deadPigPictureList", stills);
        vo.put("similarDeadPigPictureList", similar);
        return vo;
    }

    private Object pageClaims(Map<String, String> p, Long peasantId) {
        if (peasantId == null) {
            throw new Refused("养殖户不能为空");
        }
        return page(p, claims, c -> peasantId.equals(c.getLong("peasantUserId")), this::claimsVO);
    }

    private Object pageClaims(Map<String, String> p, JSONObject user) {
        if ("PEASANT".equals(user.getString("role"))) {
            return pageClaims(p, user.getLong("id"));
        }
        return page(p, claims, c -> true, this::claimsVO);
    }

    // ---------------------------------------------------------------- pictures

    /** Stores or updates one picture of a form; none without a url. Returns its id. */
    private Long savePicture(JSONObject form, String type) {
        if (form == null || isEmpty(form.getString("url"))) {
            return null;
        }
        JSONObject pic = form.getLong("id") == null ? null : pictures.get(form.getLong("id"));
        if (pic == null) {
            pic = new JSONObject(true);
            pic.put("id", nextId());
            pic.put("createTime", System.currentTimeMillis());
            pictures.put(pic.getLong("id"), pic);
        }
        for (Map.Entry<String, Object> e : form.entrySet()) {
            if (e.getValue() != null && !"id".equals(e.getKey())) {
                pic.put(e.getKey(), e.getValue());
            }
        }
        if (pic.get("type") == null) {
            pic.put("type", type);
        }
        return pic.getLong("id");
    }

    private JSONArray savePictures(JSONArray forms, String type) {
        JSONArray ids = new JSONArray();
        for (int i = 0; forms != null && i < forms.size(); i++) {
            Long id = savePicture(forms.getJSONObject(i), type);
            if (id != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    private JSONObject picture(Long id) {
        JSONObject pic = id == null ? null : pictures.get(id);
        if (pic == null) {
            throw new Refused("图片不存在");
        }
        return pic.clone();
    }

    private JSONArray pictureList(JSONArray ids) {
        JSONArray list = new JSONArray();
        for (int i = 0; i < ids.size(); i++) {
            list.add(picture(ids.getLong(i)));
        }
        return list;
    }

    /** The latest picture stored with this remark. */
    private Object pictureByRemark(Map<String, String> p, JSONObject user) {
        String remark = p.get("remark");
        Long found = null;
        for (JSONObject pic : pictures.values()) {
            if (!isEmpty(remark) && remark.equals(pic.getString("remarks"))) {
                found = pic.getLong("id");
            }
        }
        return picture(found);
    }

    /** Stand-in for reverse geocoding: the address is the position itself. */
    private Object address(Map<String, String> p, JSONObject none) {
        double lat, lon;
        try {
            lat = Double.parseDouble(p.get("lat"));
            lon = Double.parseDouble(p.get("lon"));
        } catch (RuntimeException e) {
            throw new Refused("经纬度无效");
        }
        JSONObject data = new JSONObject(true);
        data.put("address", String.format("%s%.4f %s%.4f附近", lat < 0 ? "南纬" : "北纬", Math.abs(lat),
                lon < 0 ? "西经" : "东经", Math.abs(lon)));
        return data;
    }

    // ---------------------------------------------------------------- AI

    private Object count(Map<String, String> p, JSONObject user) {
        JSONObject data = new JSONObject(true);
        data.put("pigCount", PigFaceAi.countPigs(image(p.get("url"))));
        return data;
    }

    /** Enters a face under its uuid and remark; the remark also names a picture for getByRemark. */
    private Object register(Map<String, String> p, JSONObject user) {
        String uuid = p.get("uuid"), remark = p.get("remark"), url = p.get("url");
        if (isEmpty(uuid)) {
            throw new Refused("uuid不能为空");
        }
        Face face = new Face();
        face.uuid = uuid;
        face.remark = remark;
        face.hash = PigFaceAi.hash(image(url));
        synchronized (this) {
            faces.put(uuid, face);
            boolean known = isEmpty(remark);
            for (JSONObject pic : pictures.values()) {
                known = known || remark.equals(pic.getString("remarks"));
            }
            if (!known) {
                JSONObject form = new JSONObject();
                form.put("url", url);
                form.put("remarks", remark);
                savePicture(form, "CLAIMS_PIG_FACE");
            }
        }
        return true;
    }

    /** The nearest entered face within the match distance, or false. */
    private Object recognize(Map<String, String> p, JSONObject user) {
        long[] hash = PigFaceAi.hash(image(p.get("url")));
        Face best = null;
        int bestDistance = Integer.MAX_VALUE;
        synchronized (this) {
            for (Face face : faces.values()) {
                int d = PigFaceAi.distance(hash, face.hash);
                if (d < bestDistance) {
                    best = face;
                    bestDistance = d;
                }
            }
        }
        if (best == null || bestDistance > PigFaceAi.MATCH_DISTANCE) {
            return false;
        }
        JSONObject data = new JSONObject(true);
        data.put("uuid", best.uuid);
        data.put("remark", best.remark);
        data.put("distance", bestDistance);
        return data;
    }

    /** Reads an http(s) URL (this server's own /cos store directly), a file: URL or a local path. */
    private BufferedImage image(String url) {
        if (isEmpty(url)) {
            throw new Refused("图片地址不能为空");
        }
        try {
            byte[] bytes;
            if (url.startsWith("http://") || url.startsWith("https://")) {
                URI uri = new URI(url);
                boolean own = uri.getPort() == getPort() && uri.getPath().startsWith(COS)
                        && ("127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost()));
                if (own) {
                    bytes = objects.get(uri.getPath().substring(COS.length()));
                } else {
                    HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(30000);
                    try (InputStream in = connection.getInputStream()) {
                        bytes = in.readAllBytes();
                    }
                }
            } else {
                bytes = Files.readAllBytes(url.startsWith("file:") ? Paths.get(new URI(url)) : Paths.get(url));
            }
            BufferedImage img = bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
            if (img != null) {
                return img;
            }
        } catch (Exception e) {
            // reported below
        }
        throw new Refused("无法读取图片: " + url);
    }

    // ---------------------------------------------------------------- helpers

    private synchronized long nextId() {
        return ++lastId;
    }

    private static Long idOf(Object text) {
        try {
            return text == null || "".equals(text) ? null : Long.valueOf(text.toString());
        } catch (NumberFormatException e) {
            throw new Refused("id无效: " + text);
        }
    }

    private static Integer intOf(String text, String name) {
        try {
            return isEmpty(text) ? null : Integer.valueOf(text);
        } catch (NumberFormatException e) {
            throw new Refused(name + "无效: " + text);
        }
    }

    /** The peasant, type and given numbers of a form, checked; the record must end with a peasant. */
    private Map<String, Object> checked(Map<String, String> p, JSONObject record, String... numbers) {
        Map<String, Object> fields = new HashMap<>();
        if (p.containsKey("peasantUserId")) {
            fields.put("peasantUserId", peasant(p.get("peasantUserId")).getLong("id"));
        } else if (record.get("peasantUserId") == null) {
            throw new Refused("请选择养殖户");
        }
        if (p.containsKey("type")) {
            if (!TYPES.contains(p.get("type"))) {
                throw new Refused("保险类型无效: " + p.get("type"));
            }
            fields.put("type", p.get("type"));
        }
        for (String k : numbers) {
            Integer value = intOf(p.get(k), k);
            if (value != null) {
                fields.put(k, value);
            }
        }
        return fields;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** One page, newest first, of the rows that pass the filter. */
    private static JSONObject page(Map<String, String> p, Map<Long, JSONObject> table, Predicate<JSONObject> filter,
                                   Function<JSONObject, JSONObject> view) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : table.values()) {
            if (filter.test(row)) {
                rows.add(0, row);
            }
        }
        Integer page = intOf(p.get("page"), "page"), size = intOf(p.get("size"), "size");
        page = page == null || page < 1 ? 1 : page;
        size = size == null || size < 1 ? 20 : size;
        int from = (int) Math.min((long) (page - 1) * size, rows.size()), to = Math.min(from + size, rows.size());
        JSONArray records = new JSONArray();
        for (JSONObject row : rows.subList(from, to)) {
            records.add(view.apply(row));
        }
        JSONObject data = new JSONObject(true);
        data.put("records", records);
        data.put("total", rows.size());
        data.put("page", page);
        data.put("size", size);
        return data;
    }
}
