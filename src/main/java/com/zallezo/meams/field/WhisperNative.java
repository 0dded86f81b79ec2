package com.zallezo.meams.field;

import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Locale;

// JNI bridge to the native speech engine.
// Loading is guarded: a .so that fails to load makes the engine report
// itself unavailable instead of crashing the app.
// The CPU features are probed here in Java to choose the matching .so
// (an optimized build when the CPU supports it, else the baseline one).
final class WhisperNative {
  /**
   * Name of the library that loaded; it stays empty until available() succeeds.
   */
  static String variant = "";
  // null = not yet probed, FALSE = unavailable, TRUE = loaded.
  private static Boolean ok = null;
  private WhisperNative() {}

  /**
   * Synchronized and cached, so probing and loadLibrary happen at most once per process. A failure
   * is cached too, so later calls never retry.
   */
  public static synchronized boolean available() {
    if (ok != null) return ok;
    String flags = cpuFlags(); // " "-delimited, lowercased
    // Only the device's preferred ABI is considered.
    String abi = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    String[] cand;
    if (abi.startsWith("arm64")) {
      // The v82 build needs FP16 SIMD and dot product (asimdhp+asimddp);
      // otherwise only the baseline build is tried.
      boolean hasV82 = flags.contains(" asimdhp") && flags.contains(" asimddp");
      // The optimized build is tried first; the baseline is used when its load throws.
      cand = hasV82 ? new String[] { "meamsstt_v82", "meamsstt" }
                    : new String[] { "meamsstt" };
    } else if (abi.equals("x86_64")) {
      // AVX2, FMA and F16C are all required for the avx2 build.
      cand = (flags.contains(" avx2") && flags.contains(" fma")
              && flags.contains(" f16c"))
          ? new String[] { "meamsstt_avx2", "meamsstt" }
          : new String[] { "meamsstt" };
    } else {
      // Other ABIs have no build and are reported unavailable.
      cand = new String[] {};
    }
    for (String name : cand) {
      try {
        System.loadLibrary(name);
        variant = name;
        ok = Boolean.TRUE;
        return true;
      } catch (Throwable t) {
        // try the next variant
      }
    }
    ok = Boolean.FALSE;
    return false;
  }

  // Feature lines ("features" / "flags") of the first entries of
  // /proc/cpuinfo, concatenated lowercase with a leading space so probes
  // match whole tokens.
  private static String cpuFlags() {
    StringBuilder sb = new StringBuilder(" ");
    try (BufferedReader r = new BufferedReader(
             new FileReader("/proc/cpuinfo"))) {
      String line;
      int n = 0;
      // Reading stops after four feature lines.
      while ((line = r.readLine()) != null && n < 4) {
        String lc = line.toLowerCase(Locale.ROOT);
        if (lc.startsWith("features") || lc.startsWith("flags")) {
          int c = lc.indexOf(':');
          if (c > 0) { sb.append(lc.substring(c + 1)).append(' '); n++; }
        }
      }
    } catch (Exception ignored) {
      // unreadable cpuinfo ⇒ no flags ⇒ baseline build only
    }
    // Tabs become spaces so the leading-space probes also match tab-separated tokens.
    return sb.toString().replace('\t', ' ');
  }

  /**
   * Callers treat a return of 1 as success.
   */
  public static native int load(String modelPath);
  public static native void free();
  public static native int multilingual();
  public static native String run(float[] pcm16k, String lang,
      String initialPrompt, int audioCtx, int maxTokens, int threads);
}
