package com.zallezo.meams.field;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Device-only inference: one model held in RAM, loaded on demand,
// freed after ~5 min idle and on handleOnDestroy.
// Only the worker thread enters the native engine.
@CapacitorPlugin(name = "MeamsStt")
public class SttPlugin extends Plugin {

  /**
   * Five minutes: 5 × 60 × 1000 = 300000 ms.
   */
  private static final long IDLE_MS = 5 * 60 * 1000L;
  // Single-thread pool: all native calls are serialized on this executor.
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());

  /**
   * Empty means no model is held. It is written on the worker and read from plugin call threads in
   * run() and status(), hence volatile.
   */
  private volatile String loadedKey = "";

  /**
   * Reached only through PluginTask mode 0 on the worker, so it cannot overlap a native call.
   */
  private void destroyModel() {
    if (WhisperNative.available()) WhisperNative.free();
    loadedKey = "";
  }

  @PluginMethod
  public void status(PluginCall call) {
    JSObject ret = new JSObject();
    ret.put("available", WhisperNative.available());
    ret.put("variant", WhisperNative.variant);
    ret.put("loaded", loadedKey);
    ret.put("threads", threads());
    call.resolve(ret);
  }

  // Number of the fastest cores (max frequency within 70% of the top one),
  // clamped to [2,4]; computed once and cached.
  private static int threadCount = 0;

  /**
   * Example: four cores at 2400000 and four at 1800000 kHz give a threshold of 1680000, so all
   * eight count and the result is clamped to 4. One core at 3000000 with the rest at 2000000
   * counts one, which is raised to 2.
   */
  private static synchronized int threads() {
    if (threadCount > 0) return threadCount;
    int n = Runtime.getRuntime().availableProcessors();
    long[] f = new long[n];
    long max = 0;
    for (int i = 0; i < n; i++) {
      try (BufferedReader r = new BufferedReader(new FileReader(
          "/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq"))) {
        // An empty file makes readLine return null and trim throw; the catch then records 0 for
        // that core.
        f[i] = Long.parseLong(r.readLine().trim());
        max = Math.max(max, f[i]);
      } catch (Exception e) {
        f[i] = 0;
      }
    }
    int cores = 0;
    if (max > 0) {
      for (int i = 0; i < n; i++) {
        if (f[i] >= max * 0.7) cores++;
      }
    }
    // No readable frequency leaves max at 0, so every processor counts before clamping.
    if (cores <= 0) cores = n;
    threadCount = Math.max(2, Math.min(4, cores));
    return threadCount;
  }

  @PluginMethod
  public void load(PluginCall call) {
    String path = call.getString("path", "");
    // Without a key the path names the model, so a keyless load can be run and kept warm too.
    String key = call.getString("key", path);
    if (!WhisperNative.available()) {
      call.reject("native speech engine not available", "UNAVAILABLE");
      return;
    }
    File f = new File(path);
    File root = new File(getContext().getFilesDir(), "voice");
    // Containment and existence validated BEFORE enqueue so a bad path
    // is rejected immediately, not behind queued inference.
    try {
      // Canonical paths resolve ".." and symlinks. The trailing separator stops a sibling such as
      // "voice2", or the root itself, from passing.
      if (!f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)
          || !f.isFile()) {
        call.reject("bad model path");
        return;
      }
    } catch (Exception e) {
      call.reject("bad model path");
      return;
    }
    // The idle timer starts at enqueue time, before the load runs.
    touch();
    worker.execute(() -> loadModel(key, call, f));
  }

  private void loadModel(String key, PluginCall call, File f) {
    // Kept-warm shortcut: already holding this model key → no re-read.
    if (!key.isEmpty() && key.equals(loadedKey)) {
      JSObject ret = new JSObject();
      ret.put("ms", 0);
      ret.put("from", "memory");
      ret.put("multilingual", WhisperNative.multilingual() == 1);
      call.resolve(ret);
      return;
    }
    long t0 = SystemClock.elapsedRealtime();
    // Native load returns 1 on success. On failure the key is cleared, so run() rejects until a
    // load succeeds.
    if (WhisperNative.load(f.getAbsolutePath()) != 1) {
      loadedKey = "";
      call.reject("model could not be loaded");
      return;
    }
    loadedKey = key;
    JSObject ret = new JSObject();
    ret.put("ms", SystemClock.elapsedRealtime() - t0);
    ret.put("from", "disk");
    ret.put("multilingual", WhisperNative.multilingual() == 1);
    call.resolve(ret);
  }

  @PluginMethod
  public void run(PluginCall call) {
    String pcmB64 = call.getString("pcm", "");
    String lang = call.getString("lang", "en");
    String prompt = call.getString("prompt", "");
    int audioCtx = call.getInt("audioCtx", 0);
    int maxTokens = call.getInt("maxTokens", 64);
    // Rejects early without queueing; the check is repeated on the worker.
    if (loadedKey.isEmpty()) {
      call.reject("no model", "NO_MODEL");
      return;
    }
    touch();
    worker.execute(() -> {
      try {
        // The model may have been freed while this call was queued.
        if (loadedKey.isEmpty()) {
          call.reject("no model", "NO_MODEL");
          return;
        }
        // Malformed Base64 throws IllegalArgumentException, which the catch below turns into a
        // reject.
        byte[] raw = Base64.decode(pcmB64, Base64.NO_WRAP);
        // Samples are 16-bit little-endian; an odd trailing byte is dropped.
        ShortBuffer sb =
            ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        float[] pcm = new float[sb.remaining()];
        // Scales to [-1, 1): -32768 becomes -1.0 and 16384 becomes 0.5.
        for (int i = 0; i < pcm.length; i++) pcm[i] = sb.get(i) / 32768f;
        long t0 = SystemClock.elapsedRealtime();
        int nth = threads();
        String text = WhisperNative.run(pcm, lang, prompt, audioCtx, maxTokens, nth);
        JSObject ret = new JSObject();
        // A null result is returned as empty text.
        ret.put("text", text == null ? "" : text);
        ret.put("ms", SystemClock.elapsedRealtime() - t0);
        ret.put("threads", nth);
        call.resolve(ret);
      } catch (Throwable t) {
        call.reject("speech failed: " + t.getMessage());
      } finally {
        // Restarts the idle timer after inference, so idle time counts from when the worker
        // finished.
        touch();
      }
    });
  }

  @PluginMethod
  public void release(PluginCall call) {
    // Free on the worker (queued behind any run()) without waiting for
    // the idle timeout.
    main.removeCallbacks(idleFree);
    worker.execute(() -> {
      if (WhisperNative.available()) WhisperNative.free();
      loadedKey = "";
      call.resolve();
    });
  }

  private void touch() {
    // Removing before posting keeps at most one idle callback pending.
    main.removeCallbacks(idleFree);
    main.postDelayed(idleFree, IDLE_MS);
  }

  private void freeModel() {
    // Runs on the worker through PluginTask mode 2.
    WhisperNative.free();
    loadedKey = "";
  }

  // Runs on the main thread when the idle timeout fires; the free itself
  // is queued on the worker.
  private void queueIdleFree() {
    worker.execute(new PluginTask(this, 2));
  }

  /**
   * Static bridges let PluginTask reach the private methods.
   */
  public static void freeOnDestroy(SttPlugin plugin) {
    plugin.destroyModel();
  }

  public static void scheduleIdleFree(SttPlugin plugin) {
    plugin.queueIdleFree();
  }

  public static void freeModelNow(SttPlugin plugin) {
    plugin.freeModel();
  }

  /**
   * Mode 1 runs on the main thread when the timer fires and only queues mode 2 on the worker.
   */
  private final Runnable idleFree = new PluginTask(this, 1);

  @Override
  public void handleOnDestroy() {
    main.removeCallbacks(idleFree);
    // Queue the free behind any in-flight native call — never unload
    // the model while run() still executes.
    worker.execute(new PluginTask(this, 0));
    // Shutdown still runs tasks already queued, including the free above; later execute calls are
    // rejected.
    worker.shutdown();
  }
}
