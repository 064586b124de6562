/*
 * Records 16 kHz mono 16-bit PCM from the microphone on a background thread and turns it into text
 * in one of two ways. In streaming mode it opens a WebSocket, sends the audio in chunks and
 * reports partial and final transcripts from server events. Otherwise it writes a temporary WAV
 * file, uploads it through ProviderApi and reports one final phrase. Listener callbacks are always
 * posted to the main thread. start begins a session; stop ends recording and waits for the result,
 * while cancel ends it with no callback. The ended flag makes sure the session finishes only once.
 */
package ru.mivivex.voicekeyboard;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

final class Dictation {
  interface Listener {
    void listening();

    void phrase(String text, boolean definitive);

    void finished(String error);
  }

  private static final int RATE = 16_000;
  /**
   * 24 MiB is 25,165,824 bytes; at 32,000 bytes per second this is about 786 seconds of audio,
   * which also keeps the size inside the int used by the WAV header.
   */
  private static final long MAX_WAV = 24L * 1024 * 1024;
  private final Context context;
  private final JSONObject profile;
  private final boolean stream;
  private final Listener listener;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Set once, by finish or cancel; every later event, read or callback checks it and does nothing.
   */
  private final AtomicBoolean ended = new AtomicBoolean();
  /**
   * Read by the audio thread's loop; once it is set, recording ends, and in streaming mode the
   * stop message is sent.
   */
  private volatile boolean stopping;
  private WebSocket socket;
  private volatile Call upload;
  /**
   * Armed by stop, so a server that never completes recognition still ends the session after three
   * minutes.
   */
  private final Runnable timeout = () -> finish("Сервер не завершил распознавание.");

  Dictation(Context context, JSONObject profile, boolean stream, Listener listener) {
    this.context = context;
    this.profile = profile;
    this.stream = stream;
    this.listener = listener;
  }

  void start() {
    // Without streaming, ProviderApi.model and base run on the caller's thread before recording
    // starts, so anything they throw reaches the caller of start.
    if (!stream) {
      ProviderApi.model(profile);
      ProviderApi.base(profile);
      capture();
      return;
    }
    HttpUrl.Builder url = ProviderApi.route(profile, "realtime")
        .addQueryParameter("intent", "transcription");
    String token = profile.optString("token").trim();
    Request.Builder request = new Request.Builder();
    // For one host the token goes in an Authorization header, and only if non-empty; for every
    // other host it is added as a query parameter, even when empty.
    if (url.build().host().equals("voice.example")) {
      if (!token.isEmpty()) {
        request.header("Authorization", "Bearer " + token);
      }
    } else {
      url.addQueryParameter("token", token);
    }
    socket = ProviderApi.client.newWebSocket(request.url(url.build()).build(), new WebSocketListener() {
      @Override
      public void onOpen(WebSocket webSocket, Response response) {
        // Recording starts only after the socket opens, so audio chunks never go to an unopened
        // socket; it is skipped if the session has already ended.
        main.post(() -> {
          if (!ended.get()) {
            capture();
          }
        });
      }

      @Override
      public void onMessage(WebSocket webSocket, String text) {
        if (ended.get()) {
          return;
        }
        try {
          JSONObject event = new JSONObject(text);
          // A delta yields a provisional phrase, a done event a definitive one; response.done
          // closes normally and finishes without error; an error event finishes with a message
          // chosen by its code. Other event types are ignored.
          switch (event.optString("type")) {
            case "transcript.text.delta":
              phrase(event.optString("delta"), false);
              return;
            case "transcript.text.done":
              phrase(event.optString("text"), true);
              return;
            case "response.done":
              webSocket.close(1000, "");
              finish("");
              return;
            case "error":
              finish("quota_exceeded".equals(event.optString("code"))
                  ? "Минуты Voice закончились. Откройте личный кабинет."
                  : "Voice сообщил об ошибке распознавания.");
          }
        } catch (Exception error) {
          finish("Некорректное событие Voice.");
        }
      }

      // The server closed first: the session ends with its code at once.
      @Override
      public void onClosing(WebSocket webSocket, int code, String reason) {
        onClosed(webSocket, code, reason);
      }

      @Override
      public void onClosed(WebSocket webSocket, int code, String reason) {
        // Because finish runs only once, the close that follows response.done cannot replace its
        // empty result with this error.
        finish(code == 4401 ? "Voice отклонил ключ." : "Соединение с Voice закрылось.");
      }

      @Override
      public void onFailure(WebSocket webSocket, Throwable error, Response response) {
        // A missing response means no connection was made; otherwise the HTTP status is turned
        // into a message.
        finish(response == null
            ? "Нет соединения с Voice. Проверьте адрес и сеть."
            : ProviderApi.httpError(response.code()));
      }
    });
  }

  private void phrase(String text, boolean definitive) {
    // Blank phrases are dropped and the rest are sent trimmed.
    if (!text.trim().isEmpty()) {
      main.post(() -> listener.phrase(text.trim(), definitive));
    }
  }

  void stop() {
    // Only the first call counts, and only while the session is running; it lets the recording
    // loop end and starts the 180,000 ms (three-minute) timeout.
    if (!stopping && !ended.get()) {
      stopping = true;
      main.postDelayed(timeout, 180_000);
    }
  }

  void cancel() {
    // Ends the session quietly: unlike finish, it never calls listener.finished.
    if (ended.compareAndSet(false, true)) {
      releaseNetwork();
    }
  }

  private void releaseNetwork() {
    // Setting stopping here also ends a recording loop still running on the audio thread.
    stopping = true;
    main.removeCallbacks(timeout);
    WebSocket opened = socket;
    if (opened != null) {
      opened.cancel();
    }
    Call request = upload;
    if (request != null) {
      request.cancel();
    }
  }

  private void finish(String error) {
    if (!ended.compareAndSet(false, true)) {
      return;
    }
    releaseNetwork();
    main.post(() -> listener.finished(error));
  }

  /**
   * On its own thread: in WAV mode it reserves a 44-byte header, records, and then writes the real
   * header once the size is known. If an error occurs, the file is closed with any close failure
   * added as suppressed. In streaming mode it then sends a stop message and leaves the result to
   * the socket events; in WAV mode it uploads and finishes with the text. The temporary file is
   * deleted in every case.
   */
  private void capture() {
    new Thread(() -> {
      File wav = null;
      try {
        if (ended.get()) {
          return;
        }
        RandomAccessFile output = null;
        long captured;
        try {
          if (!stream) {
            wav = File.createTempFile("dictation-", ".wav", context.getCacheDir());
            output = new RandomAccessFile(wav, "rw");
            output.write(new byte[44]);
          }
          captured = record(output);
          if (output != null) {
            output.seek(0);
            // The cast is safe because record refuses to write more than MAX_WAV bytes.
            output.write(wavHeader((int) captured));
          }
        } catch (Throwable error) {
          if (output != null) {
            try {
              output.close();
            } catch (Throwable suppressed) {
              error.addSuppressed(suppressed);
            }
          }
          throw error;
        }
        if (output != null) {
          output.close();
        }
        if (ended.get()) {
          return;
        }
        if (stream) {
          // send returns false when the socket is closing or its queue is full, which is reported
          // as an error.
          if (!socket.send("{\"type\":\"stop\"}")) {
            finish("Не удалось завершить поток Voice.");
          }
          return;
        }
        if (captured == 0) {
          finish("Запись пуста.");
          return;
        }
        upload = ProviderApi.transcribe(profile, wav);
        // cancel may run before upload is assigned and then finds nothing to cancel, so ended is
        // checked again here and the new call is cancelled.
        if (ended.get()) {
          upload.cancel();
          return;
        }
        String text = ProviderApi.result(upload).getString("text").trim();
        phrase(text, true);
        finish(text.isEmpty() ? "Речь не распознана." : "");
      } catch (SecurityException error) {
        finish("Разрешите микрофон в настройках приложения.");
      } catch (Exception error) {
        finish(ProviderApi.failure(error));
      } finally {
        if (wav != null) {
          wav.delete();
        }
      }
    }, "VoiceKeyboard-Audio").start();
  }

  /**
   * Returns the number of PCM bytes captured. The buffer is twice the platform minimum but at
   * least 4096 bytes. A stop that arrives before recording starts gives 0, which the caller
   * reports as an empty recording. In WAV mode the 24 MiB limit is checked before each write; in
   * streaming mode more than 1 MiB of unsent data is treated as a slow network. The recorder is
   * always stopped if it is recording, and it is released even if stop throws.
   */
  private long record(RandomAccessFile output) throws IOException {
    int minimum = AudioRecord.getMinBufferSize(
        RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    if (minimum <= 0) {
      throw new IOException("Микрофон не поддерживает запись PCM 16 кГц.");
    }
    AudioRecord audio = new AudioRecord(
        MediaRecorder.AudioSource.VOICE_RECOGNITION, RATE,
        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        Math.max(minimum * 2, 4096));
    try {
      if (audio.getState() != AudioRecord.STATE_INITIALIZED) {
        throw new IOException("Не удалось открыть микрофон.");
      }
      if (stopping || ended.get()) {
        return 0;
      }
      audio.startRecording();
      if (audio.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
        throw new IOException("Микрофон занят.");
      }
      main.post(listener::listening);
      byte[] pcm = new byte[2048];
      long total = 0;
      while (!stopping && !ended.get()) {
        int read = audio.read(pcm, 0, pcm.length);
        if (read <= 0) {
          throw new IOException("Запись с микрофона прервалась.");
        }
        // A cancel during the blocking read drops that chunk rather than writing or sending it.
        if (ended.get()) {
          return total;
        }
        if (output != null) {
          if (total + read > MAX_WAV) {
            throw new IOException("Достигнут лимит записи 24 МБ. Запишите более короткий фрагмент.");
          }
          output.write(pcm, 0, read);
        } else if (socket.queueSize() > 1_048_576
            || !socket.send(ByteString.of(pcm, 0, read))) {
          throw new IOException("Сеть не успевает передавать звук.");
        }
        total += read;
      }
      return total;
    } finally {
      try {
        if (audio.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
          audio.stop();
        }
      } finally {
        audio.release();
      }
    }
  }

  // RIFF/WAVE header for 16 kHz mono 16-bit PCM; chunk tags written little-endian.
  private static byte[] wavHeader(int pcmBytes) {
    // For one second of audio, pcmBytes is 32,000, so the RIFF size is 36 + 32,000, which is the
    // file length minus 8 bytes. The byte rate is RATE * 2 = 32,000 and each frame is 2 bytes of
    // 16-bit samples.
    return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        .putInt(0x46464952).putInt(36 + pcmBytes).putInt(0x45564157)
        .putInt(0x20746D66).putInt(16).putShort((short) 1).putShort((short) 1)
        .putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
        .putInt(0x61746164).putInt(pcmBytes).array();
  }
}
