/*
 * Builds and sends HTTP requests to a provider API described by a profile JSON with url, token,
 * model and per-command settings. The base method checks the address, route joins it with an
 * endpoint path, and request adds the bearer token. Every call goes through the shared client. The
 * models method executes its request at once and parses it through result. The rewrite and
 * transcribe methods return unexecuted Calls for the caller to run or cancel. The failure method
 * turns any exception into a short Russian message for the user.
 */
package ru.mivivex.voicekeyboard;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ProviderApi {
    /**
     * Redirects are off, so a 3xx reply counts as unsuccessful and becomes an httpError message.
     * The 90 s read timeout leaves room for slow transcription or generation.
     */
    static final OkHttpClient client = new OkHttpClient.Builder()
        .followRedirects(false).followSslRedirects(false)
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(90, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).build();
    static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    static HttpUrl base(JSONObject profile) {
        HttpUrl url = HttpUrl.parse(profile.optString("url").trim().replaceFirst("(?i)^wss:", "https:").replaceFirst("(?i)^ws:", "http:"));
        // The URL is rejected if it has a query, a fragment or embedded credentials.
        if (url == null || url.query() != null || url.fragment() != null || !url.username().isEmpty() || !url.password().isEmpty())
            throw new IllegalArgumentException("Укажите базовый адрес API, например https://example.org/v1.");
        return url;
    }

    static HttpUrl.Builder route(JSONObject profile, String leaf) {
        HttpUrl url = base(profile);
        // Trailing slashes and a final /realtime are stripped before the endpoint is added;
        // "/v1/realtime/" becomes "/v1", giving "/v1/models", and a bare "/" gives "/models".
        String path = url.encodedPath().replaceFirst("/+$", "");
        if (path.endsWith("/realtime")) path = path.substring(0, path.length() - "/realtime".length());
        return url.newBuilder().encodedPath(path + "/" + leaf);
    }

    static Request.Builder request(JSONObject profile, String leaf) {
        Request.Builder builder = new Request.Builder().url(route(profile, leaf).build());
        String token = profile.optString("token").trim();
        // The Authorization header is sent only when the trimmed token is non-empty.
        if (!token.isEmpty()) builder.header("Authorization", "Bearer " + token);
        return builder;
    }

    static JSONObject result(Call call) throws Exception {
        // try-with-resources closes the response on every path. A body that is not a JSON object
        // throws JSONException.
        try (Response response = call.execute()) {
            // This is a plain IOException, so failure passes its Russian text through.
            if (!response.isSuccessful()) throw new IOException(httpError(response.code()));
            if (response.body() == null) throw new IOException("Сервер вернул пустой ответ.");
            return new JSONObject(response.body().string());
        }
    }

    static String httpError(int status) {
        if (status == 401 || status == 403) return "Проверьте ключ и доступ к провайдеру (HTTP " + status + ").";
        if (status == 429) return "Достигнут лимит запросов или средств (HTTP 429).";
        if (status == 404) return "Проверьте адрес и название модели (HTTP 404).";
        return "Провайдер вернул HTTP " + status + ". Проверьте адрес и модель.";
    }

    static String failure(Exception error) {
        // Because && binds tighter than ||, the test means IllegalArgumentException, or
        // IOException of exactly that class. Subclasses such as timeouts fall to the generic
        // message. A message is shown only if it starts with a Cyrillic capital; (?s) lets the
        // rest span lines.
        if (error instanceof IllegalArgumentException || error instanceof IOException && error.getClass() == IOException.class) {
            String reason = error.getMessage();
            if (reason != null && reason.matches("(?s)^[А-ЯЁ].*")) return reason;
        }
        if (error instanceof JSONException) return "Формат ответа провайдера не поддерживается.";
        return "Нет ответа от провайдера. Проверьте адрес и сеть.";
    }

    static JSONArray models(JSONObject profile) throws Exception {
        // If the reply has no "data" array, this throws JSONException, which failure reports as an
        // unsupported format.
        JSONArray data = result(client.newCall(request(profile, "models").build())).getJSONArray("data");
        // The LinkedHashMap keeps first-seen order. A later entry with the same id replaces the
        // value but keeps the original position.
        Map<String, JSONObject> unique = new LinkedHashMap<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject source = data.getJSONObject(i);
            String id = source.optString("id").trim();
            // Entries whose id is missing or blank after trimming are skipped.
            if (id.isEmpty()) continue;
            JSONObject model = new JSONObject().put("id", id);
            if (source.has("display_name")) model.put("display_name", source.getString("display_name"));
            if (source.optBoolean("default")) model.put("default", true);
            // Only id, display_name, the default flag and reasoning_efforts are copied, so other
            // provider fields are dropped.
            if (source.optJSONArray("reasoning_efforts") != null) model.put("reasoning_efforts", source.getJSONArray("reasoning_efforts"));
            unique.put(id, model);
        }
        return new JSONArray(unique.values());
    }

    static String model(JSONObject profile) {
        String value = profile.optString("model").trim();
        if (value.isEmpty()) throw new IllegalArgumentException("Выберите модель в настройках.");
        return value;
    }

    static Call rewrite(JSONObject profile, String name, String prompt, String payload) throws Exception {
        if (prompt.trim().isEmpty()) throw new IllegalArgumentException("Заполните промпт команды в настройках.");
        JSONArray messages = new JSONArray()
            .put(new JSONObject().put("role", "system").put("content", prompt))
            .put(new JSONObject().put("role", "user").put("content", payload));
        // Settings for a command are read from profile.commands[name], and a missing object means
        // no overrides.
        JSONObject command = profile.optJSONObject("commands") == null ? null : profile.optJSONObject("commands").optJSONObject(name);
        String model = command == null ? "" : command.optString("model").trim();
        String effort = command == null ? "" : command.optString("effort").trim();
        // An empty per-command model falls back to the profile model, and model throws
        // IllegalArgumentException if that is empty too.
        JSONObject body = new JSONObject().put("model", model.isEmpty() ? model(profile) : model).put("messages", messages);
        // Пустое значение reasoning_effort не отправляется.
        if (!effort.isEmpty()) body.put("reasoning_effort", effort);
        // Returns the Call without running it.
        return client.newCall(request(profile, "chat/completions").post(RequestBody.create(body.toString(), JSON)).build());
    }

    static Call transcribe(JSONObject profile, File audio) {
        // model runs first, so an empty model throws before the audio file is attached. The file
        // is always sent as speech.wav with type audio/wav.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("model", model(profile))
            .addFormDataPart("response_format", "json")
            .addFormDataPart("file", "speech.wav", RequestBody.create(audio, MediaType.get("audio/wav")))
            .build();
        return client.newCall(request(profile, "audio/transcriptions").post(body).build());
    }
}
