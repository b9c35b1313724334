/*
 * Stand-in for the canread backend server, which is not to be had here: a plain JDK HTTP server on
 * 127.0.0.1 (the port of the canread.server URL) with all data in memory. It also stands in for the
 * SMS gateway: a verification code is printed as "SMS to PHONE: CODE".
 * Requests are JSON posts; answers are {"ret":0,"data":...} or {"ret":non-zero,"msg":"..."}. The
 * user is the one whose token comes in the X-AUTH-TOKEN header. Every new user starts with a copy of
 * the seed file's items; the seed may also list users (phone or token, name, avatar, wx).
 */
package com.torvavel.canread.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class BackendServer {

    static class User {
        String phone = "";
        String name = "";
        String avatar = "";
        String wx = "";
        List<JSONObject> items = new ArrayList<>();
    }

    private final HttpServer server;
    private final JSONArray seedItems;
    private final List<String> words = new ArrayList<>();
    private final Map<String, User> usersByPhone = new HashMap<>();
    private final Map<String, User> usersByToken = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Random random = new Random();
    private int nextMediaId = 1;

    private BackendServer(int port, File seed, File wordList) throws IOException {
        JSONObject seedJson = JSON.parseObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
        seedItems = seedJson.getJSONArray("items");
        JSONArray seedUsers = seedJson.getJSONArray("users");
        for (int i = 0; seedUsers != null && i < seedUsers.size(); i++) {
            JSONObject u = seedUsers.getJSONObject(i);
            User user = newUser(u.getString("phone"));
            user.name = u.getString("name") == null ? "" : u.getString("name");
            user.avatar = u.getString("avatar") == null ? "" : u.getString("avatar");
            user.wx = u.getString("wx") == null ? "" : u.getString("wx");
            if (u.getString("token") != null) {
                usersByToken.put(u.getString("token"), user);
            }
        }
        for (String line : Files.readAllLines(wordList.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                words.add(line.trim());
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/user/", this::handle);
        server.start();
    }

    /** Starts a server on the port of serverUrl, e.g. http://127.0.0.1:18080. */
    public static BackendServer start(String serverUrl, File seed, File wordList) throws IOException {
        return new BackendServer(URI.create(serverUrl).getPort(), seed, wordList);
    }

    public void stop() {
        server.stop(0);
    }

    /** The last code "sent" to phone, as the SMS would show it. */
    public synchronized String code(String phone) {
        return codes.get(phone);
    }

    private User newUser(String phone) {
        User user = new User();
        for (int i = 0; i < seedItems.size(); i++) {
            JSONObject seedItem = seedItems.getJSONObject(i);
            JSONObject media = new JSONObject();
            for (String key : new String[]{"title", "source", "background", "url"}) {
                media.put(key, seedItem.getString(key) == null ? "" : seedItem.getString(key));
            }
            JSONObject item = new JSONObject();
            item.put("media_id", String.valueOf(nextMediaId++));
            item.put("media_ext", media.toJSONString());
            item.put("media_status", seedItem.getIntValue("media_status"));
            item.put("created_at", seedItem.getString("created_at"));
            item.put("content", seedItem.getString("content") == null ? "" : seedItem.getString("content"));
            item.put("sumary", seedItem.getString("sumary") == null ? "" : seedItem.getString("sumary"));
            item.put("note", seedItem.getString("note") == null ? "" : seedItem.getString("note"));
            item.put("tags", seedItem.getJSONArray("tags") == null ? new JSONArray() : seedItem.getJSONArray("tags"));
            user.items.add(item);
        }
        if (phone != null) {
            user.phone = phone;
            usersByPhone.put(phone, user);
        }
        return user;
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = body.isEmpty() ? new JSONObject() : JSON.parseObject(body);
            String path = exchange.getRequestURI().getPath().substring("/api/user/".length());
            synchronized (this) {
                answer = answer(path, request, exchange.getRequestHeaders().getFirst("X-AUTH-TOKEN"));
            }
        } catch (RuntimeException e) {
            answer = error(400, "请求格式错误");
        }
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String path, JSONObject request, String token) {
        if (path.equals("send_verifycode")) {
            String phone = request.getString("verify_identifier");
            if (phone == null || phone.isEmpty()) {
                return error(1, "请输入手机号");
            }
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(phone, code);
            System.out.println("SMS to " + phone + ": " + code);
            return ok(new JSONObject());
        }
        if (path.equals("login")) {
            JSONObject payload = request.getJSONObject("login_payload");
            String phone = payload == null ? null : payload.getString("mobile");
            if (!checkCode(phone, payload)) {
                return error(1, "验证码错误");
            }
            User user = usersByPhone.containsKey(phone) ? usersByPhone.get(phone) : newUser(phone);
            String newToken = UUID.randomUUID().toString();
            usersByToken.put(newToken, user);
            JSONObject data = new JSONObject();
            data.put("token", newToken);
            return ok(data);
        }

        User user = token == null ? null : usersByToken.get(token);
        if (user == null) {
            return error(401, "请先登录");
        }
        switch (path) {
            case "bind": {
                JSONObject payload = request.getJSONObject("login_payload");
                String phone = payload == null ? null : payload.getString("mobile");
                if (!checkCode(phone, payload)) {
                    return error(1, "验证码错误");
                }
                if (usersByPhone.containsKey(phone) && usersByPhone.get(phone) != user) {
                    return error(2, "该手机号已绑定其他账号");
                }
                usersByPhone.remove(user.phone);
                user.phone = phone;
                usersByPhone.put(phone, user);
                return ok(new JSONObject());
            }
            case "get_user_info": {
                JSONObject wx = new JSONObject();
                wx.put("identifier", user.wx);
                JSONObject bindings = new JSONObject();
                bindings.put("wx", wx);
                JSONObject data = new JSONObject();
                data.put("name", user.name);
                data.put("avatar", user.avatar);
                data.put("mobile", user.phone);
                data.put("account_bindings", bindings);
                return ok(data);
            }
            case "get_media_list": {
                List<Integer> statuses = request.getJSONArray("media_status").toJavaList(Integer.class);
                int page = request.getIntValue("page") < 1 ? 1 : request.getIntValue("page");
                int pageSize = request.getIntValue("page_size") < 1 ? 10 : request.getIntValue("page_size");
                List<JSONObject> matching = new ArrayList<>();
                for (JSONObject item : user.items) {
                    if (statuses.contains(item.getIntValue("media_status"))) {
                        matching.add(item);
                    }
                }
                matching.sort(Comparator.comparing(
                        (JSONObject item) -> OffsetDateTime.parse(item.getString("created_at"))).reversed());
                JSONArray list = new JSONArray();
                for (int i = (page - 1) * pageSize; i < Math.min(matching.size(), page * pageSize); i++) {
                    JSONObject row = new JSONObject(new HashMap<>(matching.get(i)));
                    row.remove("content");
                    list.add(row);
                }
                JSONObject data = new JSONObject();
                data.put("list", list);
                return ok(data);
            }
            case "cancel": {
                usersByPhone.values().remove(user);
                usersByToken.values().removeIf(u -> u == user);
                return ok(new JSONObject());
            }
            default:
                break;
        }

        JSONObject item = null;
        for (JSONObject candidate : user.items) {
            if (candidate.getString("media_id").equals(request.getString("media_id"))) {
                item = candidate;
            }
        }
        switch (path) {
            case "media_sensitive_check": {
                String content = request.getString("content") == null ? "" : request.getString("content");
                JSONArray strs = new JSONArray();
                for (String word : words) {
                    if (content.contains(word)) {
                        strs.add(word);
                    }
                }
                JSONObject data = new JSONObject();
                data.put("strs", strs);
                return ok(data);
            }
            case "set_user_media_status":
            case "set_user_media_note":
            case "set_user_media_tags":
            case "gen_media_sumary":
                if (item == null) {
                    return error(404, "内容不存在");
                }
                break;
            default:
                return error(404, "未知接口");
        }
        switch (path) {
            case "set_user_media_status": {
                int status = request.getIntValue("media_status");
                if (status == 9) {
                    user.items.remove(item);
                } else if (status == 3 || status == 4 || status == 5) {
                    item.put("media_status", status);
                } else {
                    return error(1, "状态无效");
                }
                return ok(new JSONObject());
            }
            case "set_user_media_note":
                item.put("note", request.getString("note") == null ? "" : request.getString("note"));
                return ok(new JSONObject());
            case "set_user_media_tags":
                item.put("tags", request.getJSONArray("tags") == null ? new JSONArray() : request.getJSONArray("tags"));
                return ok(new JSONObject());
            default: {
                // gen_media_sumary: the item's text cut to its first two sentences.
                String content = item.getString("content");
                if (content.trim().isEmpty()) {
                    return error(1, "该内容没有正文，无法生成摘要");
                }
                String[] sentences = content.trim().split("(?<=[。！？!?.])");
                StringBuilder sumary = new StringBuilder();
                for (int i = 0; i < Math.min(2, sentences.length); i++) {
                    sumary.append(sentences[i].trim());
                }
                item.put("sumary", sumary.toString());
                JSONObject data = new JSONObject();
                data.put("sumary", sumary.toString());
                return ok(data);
            }
        }
    }

    private boolean checkCode(String phone, JSONObject payload) {
        if (phone == null || payload == null) {
            return false;
        }
        String code = codes.get(phone);
        if (code == null || !code.equals(payload.getString("verify_code"))) {
            return false;
        }
        codes.remove(phone);
        return true;
    }

    private static JSONObject ok(Object data) {
        JSONObject answer = new JSONObject();
        answer.put("ret", 0);
        answer.put("data", data);
        return answer;
    }

    private static JSONObject error(int ret, String msg) {
        JSONObject answer = new JSONObject();
        answer.put("ret", ret);
        answer.put("msg", msg);
        return answer;
    }
}
