/*
 * Calls PlayRec.init from onCreate. If init reports INIT_DONE, record sets Normal mode, starts a
 * recording, checks it and stops it with saving requested. Every return value and callback is
 * appended to log for the host to print. The answered flag tells the host's polling loop when it
 * can stop.
 */
package com.example.playsdk;

import android.app.Activity;
import android.os.Bundle;

import com.velnerix.playrec.PlayRec;

/** A game's activity: starts PlayRec, then records a moment and saves it. */
public class GameActivity extends Activity {
    public static final String GAME_KEY = "example-game-key";

    /** What PlayRec answered, for the host to print. */
    public final StringBuilder log = new StringBuilder();
    /**
     * Read by the host's polling loop. It is written in onCreate and in onInitResult.
     */
    public volatile boolean answered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int ret = PlayRec.init(this, GAME_KEY, new PlayRec.PlayRecInitResultListener() {
            @Override
            public void onInitResult(int result) {
                log.append("onInitResult: ").append(result)
                        .append(result == PlayRec.INIT_DONE ? " (INIT_DONE)\n" : "\n");
                if (result == PlayRec.INIT_DONE) {
                    // record runs before answered is set, so the host keeps polling until the
                    // recording calls are logged.
                    record();
                }
                answered = true;
            }

            @Override
            public void onUpdateDownloading(int curSize, int totSize) {
                log.append("downloading SDK update: ").append(curSize).append('/').append(totSize).append('\n');
            }
        });
        log.append("init returned: ").append(ret).append('\n');
        // The init tests expect no onInitResult after an INIT_FAILED return, so the host may stop
        // at once. Any other return leaves the flag false until the callback runs.
        answered = ret == PlayRec.INIT_FAILED;
    }

    private void record() {
        log.append("setRecordingMode(Normal): ").append(PlayRec.setRecordingMode(PlayRec.RecordingMode_Normal)).append('\n');
        log.append("startRecording: ").append(PlayRec.startRecording()).append('\n');
        log.append("isRecording: ").append(PlayRec.isRecording()).append('\n');
        // Passing true asks for the stopped recording to be saved, and the save listener then logs
        // the video's local path.
        PlayRec.stopRecording(new PlayRec.PlayRecRecordingStopListener() {
            @Override
            public void onRecoringStopped() {
                log.append("recording stopped, isRecording: ").append(PlayRec.isRecording()).append('\n');
            }
        }, true, new PlayRec.PlayRecVideoSaveListener() {
            @Override
            public void onPlayRecVideoSaved(String videoId) {
                log.append("video saved: ").append(PlayRec.getVideoLocalPath(videoId)).append('\n');
            }
        });
    }
}
