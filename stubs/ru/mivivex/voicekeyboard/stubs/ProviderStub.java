/*
 * Stand-in for the servers that can't be reached here, on this machine: an OpenAI-compatible
 * provider (models, chat/completions, audio/transcriptions) and the Voice service's realtime
 * WebSocket. It accepts only the token it was started with (HTTP 401, close code 4401) and the
 * models it serves (HTTP 404). Speech is recognised by Debian's pocketsphinx (en-us model); a chat
 * answer is the user's text with its spaces collapsed and each sentence capitalised and closed with
 * a full stop.
 */
package ru.mivivex.voicekeyboard.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import okhttp3.MultipartReader;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import okio.Buffer;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProviderStub extends Dispatcher {
    private final MockWebServer server = new MockWebServer();
    private final String token;
    private final List<String> models;

    public ProviderStub(int port, String token, String... models) throws IOException {
        this.token = token;
        this.models = Arrays.asList(models);
        server.setDispatcher(this);
        server.start(port);
    }

    /** The address of a path on this server, such as "/v1". */
    public String url(String path) { return server.url(path).toString(); }

    public void stop() throws IOException { server.shutdown(); }

    /** Usage: ProviderStub PORT TOKEN MODEL... */
    public static void main(String[] args) throws Exception {
        ProviderStub stub = new ProviderStub(Integer.parseInt(args[0]), args[1], Arrays.copyOfRange(args, 2, args.length));
        System.out.println("Provider stand-in at " + stub.url("/v1") + " (realtime: " + stub.url("/v1/realtime").replaceFirst("^http", "ws") + ")");
        Thread.currentThread().join();
    }

    @Override public MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        // A token query parameter is accepted as well as the Bearer header, on every route,
        // whereas OpenAI's REST API takes the key from the Authorization header.
        boolean allowed = ("Bearer " + token).equals(request.getHeader("Authorization"))
                || token.equals(request.getRequestUrl().queryParameter("token"));
        if (path.endsWith("/realtime")) return new MockResponse().withWebSocketUpgrade(new Session(allowed));
        if (!allowed) return error(401, "Invalid token");
        try {
            if (path.endsWith("/models")) {
                JSONArray data = new JSONArray();
                // Each model object carries only id and object, while OpenAI's list also gives
                // created and owned_by.
                for (String model : models) data.put(new JSONObject().put("id", model).put("object", "model"));
                return reply(new JSONObject().put("object", "list").put("data", data));
            }
            if (path.endsWith("/chat/completions")) {
                JSONObject body = new JSONObject(request.getBody().readUtf8());
                if (!models.contains(body.optString("model"))) return error(404, "Unknown model");
                JSONArray messages = body.getJSONArray("messages");
                // Only the last user message shapes the answer, and system messages and earlier
                // turns are ignored, unlike a real model, which reads the whole conversation.
                String text = "";
                for (int i = 0; i < messages.length(); i++)
                    if ("user".equals(messages.getJSONObject(i).optString("role"))) text = messages.getJSONObject(i).getString("content");
                JSONObject message = new JSONObject().put("role", "assistant").put("content", tidy(text));
                // The completion holds only choices, without the id, model, usage or finish_reason
                // that OpenAI's response has.
                return reply(new JSONObject().put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("message", message))));
            }
            if (path.endsWith("/audio/transcriptions")) {
                String model = null;
                byte[] audio = null;
                try (MultipartReader parts = new MultipartReader(ResponseBody.create(request.getBody().readByteArray(),
                        okhttp3.MediaType.get(request.getHeader("Content-Type"))))) {
                    for (MultipartReader.Part part; (part = parts.nextPart()) != null;) {
                        String disposition = part.headers().get("Content-Disposition");
                        if (disposition.contains("name=\"model\"")) model = part.body().readUtf8();
                        else if (disposition.contains("name=\"file\"")) audio = part.body().readByteArray();
                    }
                }
                if (!models.contains(model)) return error(404, "Unknown model");
                if (audio == null) return error(400, "No file");
                return reply(new JSONObject().put("text", recognise(audio)));
            }
        } catch (Exception failure) {
            return error(400, String.valueOf(failure.getMessage()));
        }
        return error(404, "Unknown route");
    }

    /** Spaces collapsed; each sentence capitalised and closed with a full stop. */
    static String tidy(String text) {
        StringBuilder result = new StringBuilder();
        for (String sentence : text.trim().split("(?<=[.!?])\\s+")) {
            sentence = sentence.replaceAll("\\s+", " ").trim();
            if (sentence.isEmpty()) continue;
            if (result.length() > 0) result.append(' ');
            result.append(Character.toUpperCase(sentence.charAt(0))).append(sentence.substring(1));
            if (!sentence.matches("(?s).*[.!?]")) result.append('.');
        }
        return result.toString();
    }

    /** The words pocketsphinx hears in 16 kHz mono 16-bit audio, a WAV file or raw PCM. */
    static String recognise(byte[] audio) throws IOException, InterruptedException {
        // pocketsphinx reads a .wav file's header and takes any other file as raw PCM.
        boolean wav = audio.length > 4 && new String(audio, 0, 4, StandardCharsets.US_ASCII).equals("RIFF");
        File file = File.createTempFile("speech-", wav ? ".wav" : ".raw");
        try {
            Files.write(file.toPath(), audio);
            Process process = new ProcessBuilder("pocketsphinx_continuous", "-infile", file.getPath(), "-logfn", "/dev/null")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String words = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) throw new IOException("pocketsphinx failed");
            return words.trim().replaceAll("\\s+", " ");
        } finally {
            file.delete();
        }
    }

    private static MockResponse reply(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private static MockResponse error(int code, String message) {
        try {
            // Errors carry only a message, while OpenAI's error object also has type, param and
            // code.
            return reply(new JSONObject().put("error", new JSONObject().put("message", message))).setResponseCode(code);
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** A realtime transcription: PCM until {"type":"stop"}, then the phrase as growing deltas, done and response.done. */
    private static final class Session extends WebSocketListener {
        private final boolean allowed;
        private final Buffer pcm = new Buffer();

        Session(boolean allowed) { this.allowed = allowed; }

        @Override public void onOpen(WebSocket socket, Response response) {
            if (!allowed) socket.close(4401, "Invalid token");
        }

        @Override public void onMessage(WebSocket socket, ByteString bytes) { pcm.write(bytes); }

        @Override public void onMessage(WebSocket socket, String text) {
            try {
                if (!"stop".equals(new JSONObject(text).optString("type"))) return;
                String phrase = recognise(pcm.readByteArray());
                String soFar = "";
                for (String word : phrase.isEmpty() ? new String[0] : phrase.split(" ")) {
                    soFar = soFar.isEmpty() ? word : soFar + " " + word;
                    socket.send(new JSONObject().put("type", "transcript.text.delta").put("delta", soFar).toString());
                }
                socket.send(new JSONObject().put("type", "transcript.text.done").put("text", phrase).toString());
                socket.send(new JSONObject().put("type", "response.done").toString());
            } catch (Exception failure) {
                socket.close(1011, "Recognition failed");
            }
        }

        @Override public void onClosing(WebSocket socket, int code, String reason) { socket.close(1000, null); }
    }
}
