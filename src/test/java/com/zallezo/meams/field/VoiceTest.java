/*
 * Tests the voice path, all through Page: FieldPerms downloads a model from a loopback AppServer
 * into the files folder's voice directory, and MeamsStt loads, runs and releases it. setUp writes
 * a 1.5 MB model file and an 8-byte broken file for the server to serve. It keeps the model's
 * SHA-256, from which every good download and the expected voice/<sha>.bin path are built. hex is
 * also used by UpdateTest for its checksums.
 */
package com.zallezo.meams.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AppServer;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private Path files;
    private AppServer server;
    private Page page;
    private String sha;

    @Before
    public void setUp() throws Exception {
        files = Files.createTempDirectory("files");
        // A multilingual ggml model header, then 1.5 MB of weights.
        byte[] model = ByteBuffer.allocate(1_500_000).order(ByteOrder.LITTLE_ENDIAN).putInt(0x67676d6c).putInt(51865).array();
        Files.write(files.resolve("model.bin"), model);
        Files.write(files.resolve("broken.bin"), new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
        sha = hex(MessageDigest.getInstance("SHA-256").digest(model));
        // Files are served from the temp folder with token secret; the events path is never
        // created.
        server = new AppServer(0, "secret", files.resolve("none"), files, 1000);
        page = new Page();
    }

    @After
    public void tearDown() { server.stop(); }

    static String hex(byte[] digest) {
        StringBuilder s = new StringBuilder();
        // Two lower-case digits per byte, so a 32-byte SHA-256 digest becomes 64 characters.
        for (byte b : digest) s.append(String.format("%02x", b));
        return s.toString();
    }

    private String downloadMessage(String name, String sha256, String token) {
        return Page.message("FieldPerms", "downloadModel", "{\"url\":\"" + server.address() + "/files/" + name
                + "\",\"sha256\":\"" + sha256 + "\",\"token\":\"" + token + "\"}");
    }

    private JSONObject download(String name, String sha256, String token) throws Exception {
        return page.post(downloadMessage(name, sha256, token));
    }

    private JSONObject stt(String method, String options) throws Exception {
        return page.call("MeamsStt", method, options);
    }

    private static String error(JSONObject reply) throws Exception {
        JSONObject e = reply.getJSONObject("error");
        return e.getString("message") + (e.has("code") ? " " + e.getString("code") : "");
    }

    @Test
    public void aDownloadedModelLoadsRunsAndIsReleased() throws Exception {
        page.post("{\"pluginId\":\"FieldPerms\",\"methodName\":\"addListener\",\"options\":{\"eventName\":\"modelProgress\"}}");
        // A double tap: the second download of the same model starts before the first has ended.
        String second = page.send(downloadMessage("model.bin", sha, "secret"));
        JSONObject got = download("model.bin", sha, "secret").getJSONObject("data");
        assertEquals("network", got.getString("from"));
        JSONObject other = page.await(second);
        assertTrue(other.toString(), other.getBoolean("success"));
        String path = got.getString("path");
        assertEquals(new File(page.activity.getFilesDir(), "voice/" + sha + ".bin").getPath(), path);
        // The model is 1,500,000 bytes, so a progress event at 1,048,576 that carries the total is
        // expected before the end.
        assertTrue(page.replies(0).toString().contains("\"got\":1048576,\"total\":1500000"));
        // A second download with the same checksum is answered from the stored file, with no token
        // needed.
        assertEquals("cache", download("model.bin", sha, "").getJSONObject("data").getString("from"));
        assertEquals(1, page.call("FieldPerms", "modelInfo", "{}").getJSONObject("data").getInt("files"));

        JSONObject status = stt("status", "{}").getJSONObject("data");
        assertTrue(status.getBoolean("available"));
        assertEquals("meamsstt", status.getString("variant"));
        JSONObject loaded = stt("load", "{\"path\":\"" + path + "\",\"key\":\"m1\"}").getJSONObject("data");
        // The first load under a key reads the file; loading it again under the same key is served
        // from memory.
        assertEquals("disk", loaded.getString("from"));
        assertTrue(loaded.getBoolean("multilingual"));
        assertEquals("memory", stt("load", "{\"path\":\"" + path + "\",\"key\":\"m1\"}").getJSONObject("data").getString("from"));
        assertEquals("m1", stt("status", "{}").getJSONObject("data").getString("loaded"));

        // -32768 and 16384 as 16-bit little-endian PCM, and an odd trailing byte that is dropped.
        String pcm = Base64.encodeToString(new byte[] { 0, (byte) 0x80, 0, 0x40, 9 }, Base64.NO_WRAP);
        // Bytes 0,0x80 make -32768 and 0,0x40 make 16384; as fractions of 32768 they are -1.0 and
        // 0.5, so rms is sqrt((1 + 0.25) / 2) = 0.791 and peak is 1.000.
        assertEquals("2 samples, 0.00 s, rms 0.791, peak 1.000",
                stt("run", "{\"pcm\":\"" + pcm + "\"}").getJSONObject("data").getString("text"));

        assertTrue(stt("release", "{}").getBoolean("success"));
        // After release, run fails with code NO_MODEL until a model is loaded again.
        assertEquals("no model NO_MODEL", error(stt("run", "{\"pcm\":\"" + pcm + "\"}")));

        // Five idle minutes free a loaded model on the worker.
        stt("load", "{\"path\":\"" + path + "\",\"key\":\"m2\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // The release happens off the main looper, so status is polled for up to 100 rounds of
        // settle(20) until loaded is empty.
        for (int i = 0; i < 100 && !stt("status", "{}").getJSONObject("data").getString("loaded").isEmpty(); i++) page.settle(20);
        assertEquals("", stt("status", "{}").getJSONObject("data").getString("loaded"));

        // deleteModels empties the voice folder, leaving zero files and zero bytes.
        page.call("FieldPerms", "deleteModels", "{}");
        JSONObject info = page.call("FieldPerms", "modelInfo", "{}").getJSONObject("data");
        assertEquals(0, info.getInt("files"));
        assertEquals(0, info.getInt("bytes"));
    }

    @Test
    public void badRequestsAndBadFilesAreRejected() throws Exception {
        // With no model loaded, run fails with NO_MODEL even for empty pcm.
        assertEquals("no model NO_MODEL", error(stt("run", "{\"pcm\":\"\"}")));
        File outside = new File(page.activity.getFilesDir(), "voice2/x.bin");
        outside.getParentFile().mkdirs();
        Files.write(outside.toPath(), new byte[8]);
        // voice2 starts with the same characters as voice but is another folder, so the path is
        // refused.
        assertEquals("bad model path", error(stt("load", "{\"path\":\"" + outside + "\",\"key\":\"k\"}")));
        // A path that climbs out of voice with .. is refused too, as is one naming a file that
        // does not exist.
        assertEquals("bad model path", error(stt("load", "{\"path\":\"" + page.activity.getFilesDir() + "/voice/../voice2/x.bin\"}")));
        assertEquals("bad model path", error(stt("load", "{\"path\":\"" + page.activity.getFilesDir() + "/voice/none.bin\"}")));

        // Unlike AppUpdate, the model download refuses an upper-case checksum as a bad request.
        assertEquals("bad request", error(download("model.bin", sha.toUpperCase(), "")));
        assertEquals("model download failed: HTTP 404", error(download("gone.bin", sha, "")));
        // A file that does not match is refused. A plain-http address never carries the token,
        // so the server does not see this wrong one.
        assertEquals("model checksum mismatch", error(download("broken.bin", sha, "wrong")));
        assertEquals(0, new File(page.activity.getFilesDir(), "voice").list().length);

        // The engine refuses a file that is not a model.
        Files.copy(files.resolve("broken.bin"), page.activity.getFilesDir().toPath().resolve("voice/x.bin"));
        // The file passes the path check, so this error comes from the engine refusing 8 bytes
        // that are not a model.
        assertEquals("model could not be loaded", error(stt("load", "{\"path\":\"" + page.activity.getFilesDir() + "/voice/x.bin\",\"key\":\"x\"}")));
        // A failed load does not record x as the loaded key.
        assertFalse(stt("status", "{}").getJSONObject("data").getString("loaded").equals("x"));
    }
}
