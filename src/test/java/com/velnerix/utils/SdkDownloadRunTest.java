/*
 * Tests PlayRec's path for a game that does not link the SDK in, with ConfigEx01's flag set to
 * false before Configs is set up. Tests point the http.proxyHost and http.proxyPort system
 * properties at a local server. Plain-HTTP requests from HttpURLConnection then go there.
 * stopServer clears them and removes the debug APK so later tests start clean. sdkFile builds
 * files in the header format Utils.readSDKHead parses. The tests check which of the update, local
 * and load files SdkDownloadRun leaves in the SDK dir.
 */
package com.velnerix.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.example.playsdk.ConfigEx01;
import com.sun.net.httpserver.HttpServer;
import com.velnerix.playrec.InitRecorder;
import com.velnerix.playrec.PlayRec;
import com.velnerix.updateserver.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** A game without a linked SDK: PlayRec loads it from a file and updates it from the (stand-in) update server. */
@RunWith(RobolectricTestRunner.class)
public class SdkDownloadRunTest {
    private static final byte[] PAYLOAD = "served SDK package bytes".getBytes(StandardCharsets.UTF_8);

    private Activity game;
    private File sdkDir;
    private UpdateServer server;

    @Before
    public void gameWithoutLinkedSdk() {
        // With the flag false, init takes the download path tested here instead of the linked SDK.
        ConfigEx01.gFlag_PlaySDK_Static = false;
        game = Robolectric.buildActivity(Activity.class).setup().get();
        Configs.initConfig(game);
        sdkDir = new File(Configs.getSdkDir());
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
        // Clearing the proxy keeps later tests in the same JVM from sending requests to a server
        // that has stopped.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        new File(Configs.mStr_SdkDir_sdcard, "magicsdk_debug.apk").delete();
    }

    @Test
    public void updateIsDownloadedThenRenamedAndDecodedUpToTheSignatureCheck() throws Exception {
        byte[] served = sdkFile(9, PAYLOAD);
        serve(served);
        InitRecorder listener = new InitRecorder();

        assertEquals(PlayRec.INIT_IN_PROGRESS, PlayRec.init(game, "game-key", listener));

        // The payload is plain text, not an APK, so init fails at the signature check after the
        // download, rename and decode checked below.
        assertEquals(PlayRec.INIT_FAILED, listener.awaitResult());
        int[] lastProgress = listener.downloads.get(listener.downloads.size() - 1);
        // The last progress report must be total out of total, counting the whole served file with
        // its header.
        assertArrayEquals(new int[] {served.length, served.length}, lastProgress);
        // The download lands in magicsdk_update.bin and is renamed to magicsdk_local.bin.
        // magicsdk_local.load.apk then holds only the payload, without the header.
        assertFalse(new File(sdkDir, "magicsdk_update.bin").exists());
        assertArrayEquals(served, Files.readAllBytes(new File(sdkDir, "magicsdk_local.bin").toPath()));
        assertArrayEquals(PAYLOAD, Files.readAllBytes(new File(sdkDir, "magicsdk_local.load.apk").toPath()));
    }

    @Test
    public void failedDownloadWithNothingLoadedIsUpdateFailed() throws Exception {
        // Port 0 gets a free port, and closing the socket at once leaves the proxy pointing where
        // nothing listens, so the requests fail.
        try (ServerSocket closed = new ServerSocket(0)) {
            proxyTo(closed.getLocalPort());
        }
        InitRecorder listener = new InitRecorder();

        PlayRec.init(game, "game-key", listener);

        // With nothing loaded, a failed download is reported as INIT_UPDATE_FAILED rather than
        // INIT_FAILED.
        assertEquals(PlayRec.INIT_UPDATE_FAILED, listener.awaitResult());
    }

    @Test
    public void downloadWithBadHeaderIsDeleted() throws Exception {
        serve("no header at all".getBytes(StandardCharsets.UTF_8));
        SdkDownloadRun.Stat[] stat = {null};

        // run is called on this thread, so the callback has fired by the time the assertions run.
        new SdkDownloadRun(game, "game-key", new SdkDownloadRun.CB_Download() {
            @Override
            public void onResult(SdkDownloadRun.Stat result) {
                stat[0] = result;
            }
        }).run();

        assertEquals(SdkDownloadRun.Stat.FAILED, stat[0]);
        // A download whose header fails to parse leaves nothing in the SDK dir.
        assertEquals(List.of(), Arrays.asList(sdkDir.list()));
    }

    @Test
    public void olderLocalSdkIsReplacedByAssetAndNotLoadedWhenServerHasNewer() throws Exception {
        serve(sdkFile(9, PAYLOAD));
        sdkDir.mkdirs();
        File local = new File(sdkDir, "magicsdk_local.bin");
        // A local SDK with package code 1, below both the bundled asset's code 3 and the served
        // code 9.
        Files.write(local.toPath(), sdkFile(1, PAYLOAD));

        assertNull(SdkDownloadRun.prepSdkLocal(game, "game-key"));

        // The local file now carries the asset's package code 3, so the asset was copied over it
        // but not loaded.
        assertEquals(3, Utils.readSDKHead(game, local.getPath()).mPkgCode);
        assertFalse(new File(sdkDir, "magicsdk_local.load.apk").exists());
    }

    @Test
    public void versionCheckReadsJsonWithACharsetParameter() throws Exception {
        // Answers on loopback with a Content-Type that carries a charset parameter, which the
        // version check must still accept.
        HttpServer json = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        json.createContext("/update/need-update", exchange -> {
            byte[] body = "{\"need_update\": true}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        json.start();
        proxyTo(json.getAddress().getPort());
        try {
            assertFalse(SdkDownloadRun.httpVerCheck(3, Configs.getVerCheckUrl(3, "game-key")));
        } finally {
            json.stop(0);
        }
    }

    @Test
    public void debugApkOnExternalStorageReachesTheSignatureCheck() throws Exception {
        serve(sdkFile(9, PAYLOAD));
        // A debug APK in the external SDK dir is used in place of the SDK; being plain text too,
        // it again goes no further than the signature check.
        File debugApk = new File(Configs.mStr_SdkDir_sdcard, "magicsdk_debug.apk");
        debugApk.getParentFile().mkdirs();
        Files.write(debugApk.toPath(), PAYLOAD);

        assertNull(SdkDownloadRun.prepSdkLocal(game, "game-key"));

        assertTrue(logged("WARNING: force use develop APK file " + debugApk.getAbsolutePath() + "!"));
        assertTrue(logged("get PackageInfo and check signature"));
    }

    @Test
    public void readSdkHead() throws Exception {
        File file = new File(game.getFilesDir(), "sdk.bin");
        // 0x1234 checks that both bytes of the 16-bit package code are read, high byte 0x12 then
        // low byte 0x34.
        Files.write(file.toPath(), sdkFile(0x1234, PAYLOAD));

        Configs.PlaySDKHead head = Utils.readSDKHead(game, file.getPath());

        // 20 is the 14 fixed header bytes plus the 6 bytes of "1.2.3" and its NUL, as sdkFile
        // computes.
        assertEquals(20, head.mHeadLen);
        assertEquals(1, head.mHeadVer);
        assertEquals(1, head.mEncVer);
        assertEquals(PAYLOAD.length, head.mPkgLen);
        assertEquals(0x1234, head.mPkgCode);
        assertEquals("1.2.3", head.mPkgVer);
        assertEquals("sdk.bin", head.mFileName);
        Files.write(file.toPath(), PAYLOAD);
        // A file without the header yields a head with mHeadLen 0 rather than null.
        assertEquals(0, Utils.readSDKHead(game, file.getPath()).mHeadLen);
    }

    @Test
    public void updateUrlsCarryTheGameAndDevice() {
        ShadowBuild.setModel("Model X");
        ShadowBuild.setBrand("BrandY");
        ShadowBuild.setBoard("board-z");

        for (String url : new String[] {Configs.getVerCheckUrl(7, "game id&1"), Configs.getDownloadUrl(7, "game id&1")}) {
            assertTrue(url, url.startsWith("http://dl.update-server.example/update/"));
            assertTrue(url, url.contains("?version=7&dllibversion=14&"));
            // "game id&1" must be form-encoded (space to +, & to %26) so it cannot split the
            // query.
            assertTrue(url, url.contains("&game_id=game+id%261&"));
            assertTrue(url, url.contains("&sysmodel=Model+X&brand=BrandY"));
        }
        assertTrue(Configs.getVerCheckUrl(7, null).contains("/update/need-update?"));
        assertTrue(Configs.getDownloadUrl(7, null).contains("/update/sdk-enc/latest?"));
    }

    private void serve(byte[] sdk) throws IOException {
        File file = new File(game.getCacheDir(), "served.bin");
        Files.write(file.toPath(), sdk);
        server = new UpdateServer(file, 0);
        proxyTo(server.getPort());
    }

    private static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag(SdkDownloadRun.TAG).stream().anyMatch(item -> item.msg.equals(message));
    }

    /** An SDK file as Utils.readSDKHead reads it: WX header (version "1.2.3"), then the package bytes. */
    static byte[] sdkFile(int pkgCode, byte[] pkg) throws IOException {
        // The version is stored NUL-terminated, so it takes 6 bytes.
        byte[] ver = "1.2.3\0".getBytes(StandardCharsets.UTF_8);
        int headLen = 14 + ver.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Big-endian layout: 'W','X', a 2-byte header length, two 2-byte fields holding 1, a
        // 4-byte package length, and a 2-byte package code. For the 24-byte PAYLOAD the length
        // bytes are 0,0,0,24. Only the low 16 bits of pkgCode are kept.
        out.write(new byte[] {'W', 'X', 0, (byte) headLen, 0, 1, 0, 1,
                (byte) (pkg.length >> 24), (byte) (pkg.length >> 16), (byte) (pkg.length >> 8), (byte) pkg.length,
                (byte) (pkgCode >> 8), (byte) pkgCode});
        out.write(ver);
        out.write(pkg);
        return out.toByteArray();
    }
}
