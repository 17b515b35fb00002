/*
 * STAND-IN for the recording SDK that PlayRec loads (linked into the game, or from a plug-in APK).
 * The real SDK is a screen recorder with its own windows: that device and renderer part is not
 * rebuilt. This class has the static methods PlayRec.DlLoadRec.loadClass looks up and keeps the
 * state its callers give it; a saved "video" is a small text file, since no screen is captured.
 */
package com.velnerix.magicsdk;

import android.app.Activity;

import com.velnerix.playrec.PlayRec;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class MagicRec {
    private static Activity sActivity;
    private static String sGameKey;
    private static String sGameActivity;
    private static boolean sInited;
    private static Map sExtraInfo = new HashMap();
    private static final Map sExFeature = new HashMap();
    private static int sMode = PlayRec.RecordingMode_Normal;
    private static boolean sRecording;
    private static boolean sHasStopped;
    private static final Map<String, File> sVideos = new HashMap<String, File>();
    /** What the game asked the SDK windows to do, in order. */
    public static final List<String> sWindowRequests = new ArrayList<String>();

    private MagicRec() {
    }

    public static int init(Activity activity, String gameKey, String reserved, String gameActivity,
            PlayRec.PlayRecInitResultListener listener, boolean flag) {
        sActivity = activity;
        sGameKey = gameKey;
        sGameActivity = gameActivity;
        sInited = true;
        if (listener != null) {
            listener.onInitResult(PlayRec.INIT_DONE);
        }
        return PlayRec.INIT_DONE;
    }

    public static void exit() {
        sInited = false;
        sRecording = false;
        sHasStopped = false;
    }

    public static void setExtraInfo(Map extraInfo) {
        sExtraInfo = new HashMap(extraInfo);
    }

    public static Map setExFeature(Map exFeature) {
        sExFeature.putAll(exFeature);
        return new HashMap(sExFeature);
    }

    public static Map getExFeature() {
        return new HashMap(sExFeature);
    }

    public static boolean setRecordingMode(int mode) {
        if (mode != PlayRec.RecordingMode_Normal && mode != PlayRec.RecordingMode_Clip) {
            return false;
        }
        sMode = mode;
        return true;
    }

    public static int getRecordingMode() {
        return sInited ? sMode : PlayRec.RecordingMode_ERR;
    }

    public static boolean startRecording() {
        if (!sInited || sRecording) {
            return false;
        }
        sRecording = true;
        sHasStopped = false;
        return true;
    }

    public static boolean stopRecording(PlayRec.PlayRecRecordingStopListener stopListener, boolean saveVideo,
            PlayRec.PlayRecVideoSaveListener saveListener) {
        if (!sRecording) {
            return false;
        }
        sRecording = false;
        sHasStopped = true;
        if (stopListener != null) {
            stopListener.onRecoringStopped();
        }
        return !saveVideo || save(saveListener, "video");
    }

    public static boolean saveVideoAfterStopRecording(PlayRec.PlayRecVideoSaveListener saveListener) {
        return save(saveListener, "video");
    }

    public static boolean showShareVideoWindowAfterStopRecording() {
        return showWindow("share", sHasStopped);
    }

    public static boolean clipRecording(PlayRec.PlayRecVideoSaveListener saveListener) {
        return showWindow("clip", sHasStopped) && save(saveListener, "clip");
    }

    public static String getVideoLocalPath(String videoId) {
        File file = sVideos.get(videoId);
        return file == null ? null : file.toURI().toString();
    }

    public static boolean isRecording() {
        return sRecording;
    }

    public static void showWin() {
        showWindow("main", true);
    }

    public static void showUserVideoWin() {
        showWindow("userVideo", true);
    }

    public static void videoPreview(String videoId) {
        showWindow("preview:" + videoId, sVideos.containsKey(videoId));
    }

    public static void showFloatingController() {
        showWindow("floating:show", true);
    }

    public static void hideFloatingController() {
        showWindow("floating:hide", true);
    }

    private static boolean showWindow(String request, boolean allowed) {
        if (!sInited || !allowed) {
            return false;
        }
        sWindowRequests.add(request);
        return true;
    }

    /** Saves the stopped recording as a new video under the app's files dir. */
    private static boolean save(PlayRec.PlayRecVideoSaveListener saveListener, String kind) {
        if (!sInited || !sHasStopped) {
            return false;
        }
        String videoId = UUID.randomUUID().toString();
        File dir = new File(sActivity.getFilesDir(), "magicrec");
        File file = new File(dir, videoId + ".txt");
        String text = kind + " " + videoId + " of " + sGameKey + "/" + sGameActivity + ", mode " + sMode + "\n";
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return false;
        }
        sVideos.put(videoId, file);
        if (saveListener != null) {
            saveListener.onPlayRecVideoSaved(videoId);
        }
        return true;
    }
}
