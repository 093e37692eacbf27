/*
 * Drives the shell's media and soundRecording commands through shell() and checks both the Android
 * players those commands set up and the JSON replies read back with reply(). Music goes through a
 * MediaPlayer, short sounds through the SoundPlayer singleton's SoundPool, video through the
 * activity's VideoView, and recording through AudioRecord. Each test calls startMain(true) first.
 * Robolectric hooks (media info, create listeners, a microphone source) must be registered before
 * the command that builds the player they affect. Listeners on the players are fired by hand to
 * play out the start, completion and error events.
 */
package com.evlelor.fly.laya.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.View;

import com.evlelor.fly.AppTestCase;
import com.evlelor.fly.R;
import com.evlelor.fly.controller.SoundPlayer;
import com.evlelor.fly.flow.OverlayManager;
import com.evlelor.fly.laya.constant.LayaAuthority;
import com.evlelor.fly.laya.constant.LayaNoticeType;
import com.evlelor.fly.laya.constant.PageType;
import com.evlelor.fly.ui.view.VideoView;
import com.evlelor.fly.util.FlyFileUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import layaair.game.browser.ConchJNI;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** H5 media and recording commands: the players driven and the replies the engine gets back. */
public class ShellMediaTest extends AppTestCase {

    /**
     * Music uses the one MediaPlayer the playMusic command creates; loops:0 still ends in a
     * looping player.
     */
    @Test
    public void musicPlaysPausesResumesSeeksReportsItsDurationAndStops() throws Exception {
        startMain(true);
        String path = FlyFileUtils.getResourcePath("laya/fly/sound/bgm.mp3");
        // The shadow player can only prepare a data source it has media info for, so the 7400 ms
        // length is registered under the resolved resource path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(7400, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer the app builds from here on, so players.get(0) is the one
        // made by playMusic.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        shell("media", "{type:'audio', action:'playMusic', url:'sound/bgm.mp3', loops:0}");
        // playMusic answers with action complete rather than with a playback event.
        JSONObject data = reply("mediaResult").getJSONObject("data");
        assertEquals("audio", data.getString("type"));
        assertEquals("complete", data.getString("action"));
        MediaPlayer music = players.get(0);
        assertTrue(music.isPlaying());
        assertTrue(music.isLooping());

        shell("media", "{type:'audio', action:'pauseMusic', url:'sound/bgm.mp3'}");
        assertFalse(music.isPlaying());
        shell("media", "{type:'audio', action:'resumeMusic', url:'sound/bgm.mp3'}");
        assertTrue(music.isPlaying());

        // Clearing what the engine was sent so far makes the next reply belong to seekTo, since
        // playMusic's reply also carried action complete.
        ConchJNI.scripts.clear();
        shell("media", "{type:'audio', action:'seekTo', url:'sound/bgm.mp3', value:3000}");
        assertEquals("complete", reply("mediaResult").getJSONObject("data").getString("action"));
        // The shadow reports the position seekTo set, 3000 ms, which is inside the 7400 ms length.
        assertEquals(3000, music.getCurrentPosition());

        shell("media", "{type:'audio', action:'getDuration', url:'sound/bgm.mp3'}");
        data = reply("mediaResult").getJSONObject("data");
        assertEquals("getDuration", data.getString("action"));
        // The value is in whole seconds: 7400 ms gives 7, and the remaining 400 ms is dropped.
        assertEquals(7, data.getInt("value"));

        shell("media", "{type:'audio', action:'stopMusic', url:'sound/bgm.mp3'}");
        // END is the shadow state after release(), so stopMusic frees the player rather than only
        // stopping it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
    }

    /**
     * A play request waits for the pool's load callback, so a stopSound sent before the load
     * finishes must keep that sound from ever playing.
     */
    @Test
    public void soundsPlayWhenLoadedUnlessStoppedBeforeAndStopAllReleasesThem() throws Exception {
        startMain(true);
        shell("media", "{type:'audio', action:'playSound', url:'sound/right.mp3'}");
        shell("media", "{type:'audio', action:'playSound', url:'sound/wrong.mp3'}");
        shell("media", "{type:'audio', action:'stopSound', url:'sound/wrong.mp3'}");
        // The pool is read by reflection because the shadow's load notifications must reach the
        // same instance the sounds were loaded into.
        SoundPool pool = ReflectionHelpers.getField(SoundPlayer.getInstance(), "soundPool");
        String right = FlyFileUtils.getResourcePath("laya/fly/sound/right.mp3");
        String wrong = FlyFileUtils.getResourcePath("laya/fly/sound/wrong.mp3");
        // Loads are completed only after the stop, so right plays and wrong, stopped while still
        // loading, does not.
        shadowOf(pool).notifyPathLoaded(right, true);
        shadowOf(pool).notifyPathLoaded(wrong, true);
        assertTrue(shadowOf(pool).wasPathPlayed(right));
        assertFalse(shadowOf(pool).wasPathPlayed(wrong));
        // Played again, a sound replaces its first play, so stopping it leaves no stream behind.
        shell("media", "{type:'audio', action:'playSound', url:'sound/right.mp3'}");
        shadowOf(pool).notifyPathLoaded(right, true);
        shell("media", "{type:'audio', action:'stopSound', url:'sound/right.mp3'}");
        // The stream map is private and read by reflection; empty means no stream is kept for any
        // sound.
        assertTrue(((Map<?, ?>) ReflectionHelpers.getField(SoundPlayer.getInstance(), "soundIdToStreamId")).isEmpty());

        shell("media", "{type:'audio', action:'stopAllSound'}");
        // stopAllSound drops the pool itself, leaving the field null.
        assertNull(ReflectionHelpers.getField(SoundPlayer.getInstance(), "soundPool"));
    }

    /**
     * removeWhenEnd:true makes completion hide the video view and return the overlay to the normal
     * Laya page mode.
     */
    @Test
    public void videoPlaysReportsStartAndEndAndGoesAwayWhenDone() throws Exception {
        startMain(true);
        shell("media", "{type:'video', action:'play', url:'video/intro.mp4', removeWhenEnd:true}");
        // A relative url is played from its resolved resource path in the activity's single video
        // view.
        VideoView video = activity.findViewById(R.id.video_view);
        ShadowVideoView shadow = shadowOf(video);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(FlyFileUtils.getResourcePath("video/intro.mp4"), shadow.getVideoPath());
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());

        // VideoView keeps its info listener in a private field, so it is fetched by reflection to
        // fire the first-frame event by hand.
        MediaPlayer.OnInfoListener info = ReflectionHelpers.getField(video, "mOnInfoListener");
        info.onInfo(null, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        JSONObject reply = reply("mediaResult");
        // Event replies carry an empty msgid and echo the url as the command gave it, not the
        // resolved path.
        assertEquals("", reply.getString("msgid"));
        assertEquals("video", reply.getJSONObject("data").getString("type"));
        assertEquals("start", reply.getJSONObject("data").getString("action"));
        assertEquals("video/intro.mp4", reply.getJSONObject("data").getString("url"));

        shadow.getOnCompletionListener().onCompletion(null);
        // idle() lets queued main-looper work run before the end reply and the view's visibility
        // are checked.
        idle();
        JSONObject data = reply("mediaResult").getJSONObject("data");
        assertEquals("end", data.getString("action"));
        assertEquals("视频播放完毕", data.getString("msg"));
        assertEquals(View.GONE, video.getVisibility());
        assertEquals(PageType.layaNormal, OverlayManager.getInstance().getPlayMode());
    }

    /**
     * A remote url is played as given, without resolving; autoPlay:false leaves it stopped, so the
     * test starts it before pausing.
     */
    @Test
    public void videoPausesReportsErrorsAndStopRemovesIt() throws Exception {
        startMain(true);
        shell("media", "{type:'video', action:'play', url:'https://cdn.example/v/a.mp4', autoPlay:false}");
        VideoView video = activity.findViewById(R.id.video_view);
        ShadowVideoView shadow = shadowOf(video);
        assertEquals("https://cdn.example/v/a.mp4", shadow.getVideoPath());
        assertFalse(video.isPlaying());
        video.start();

        shell("media", "{type:'video', action:'pause'}");
        assertEquals(ShadowVideoView.PAUSE, shadow.getCurrentVideoState());

        // With what MEDIA_ERROR_UNKNOWN (1) and extra -1004, the message appends both numbers to a
        // fixed prefix, giving the text ending in what:1extra:-1004.
        shadow.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
        JSONObject data = reply("mediaResult").getJSONObject("data");
        assertEquals("error", data.getString("action"));
        assertEquals("播放错误what:1extra:-1004", data.getString("msg"));
        assertEquals("https://cdn.example/v/a.mp4", data.getString("url"));

        // Unlike pause, which only changes the playback state, stop also hides the view.
        shell("media", "{type:'video', action:'stop'}");
        assertEquals(ShadowVideoView.STOP, shadow.getCurrentVideoState());
        assertEquals(View.GONE, video.getVisibility());
    }

    /**
     * Type 1 starts recording and type 2 stops it; the stop reply gives the duration and the path
     * of a WAV file in the temp cache.
     */
    @Test
    public void recordingStartThenStopGivesAWavFileAndItsDuration() throws Exception {
        startMain(true);
        // 3200 bytes of the repeating pattern i * 7, cut to a byte, so the file body can be
        // compared byte for byte.
        byte[] voice = new byte[3200];
        for (int i = 0; i < voice.length; i++) {
            voice[i] = (byte) (i * 7);
        }
        // The fake microphone must be in place before type 1, because the recorder reads from it
        // once started.
        microphone(voice);

        shell("soundRecording", "{type:1}");
        JSONObject data = reply("soundRecordingResult").getJSONObject("data");
        assertEquals(1, data.getInt("type"));
        assertEquals(0, data.getInt("returnCode"));

        // Waiting 30 ms lets the recorder take in all 3200 bytes and makes the reported duration
        // at least 30.
        Thread.sleep(30);
        ConchJNI.scripts.clear();
        shell("soundRecording", "{type:2}");
        data = reply("soundRecordingResult").getJSONObject("data");
        assertEquals(2, data.getInt("type"));
        assertEquals(0, data.getInt("returnCode"));
        assertTrue(data.getLong("duration") >= 30);
        File wav = new File(data.getString("savePath"));
        assertEquals(new File(FlyFileUtils.getTempCachePath("")).getCanonicalPath(), wav.getParentFile().getCanonicalPath());
        assertTrue(wav.getName().endsWith(".wav"));
        byte[] bytes = Files.readAllBytes(wav.toPath());
        // The standard 44-byte WAV header is little-endian: offset 22 holds the channel count, 24
        // the sample rate and 40 the data length, here 2 channels at 8000 Hz.
        ByteBuffer header = ByteBuffer.wrap(bytes, 0, 44).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFFWAVE", new String(bytes, 0, 4) + new String(bytes, 8, 4));
        assertEquals(2, header.getShort(22));
        assertEquals(8000, header.getInt(24));
        assertEquals(voice.length, header.getInt(40));
        // The data chunk holds exactly the microphone's bytes, so the empty reads after them add
        // nothing to the file.
        assertArrayEquals(voice, Arrays.copyOfRange(bytes, 44, bytes.length));
    }

    @Test
    public void recordingWithoutMicrophonePermissionAnswers300AndAsks() throws Exception {
        startMain(true);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        shell("soundRecording", "{type:1}");
        JSONObject data = reply("soundRecordingResult").getJSONObject("data");
        assertEquals(300, data.getInt("returnCode"));
        assertEquals("缺少录音权限", data.getString("msg"));

        // The system asks; the user refuses, and the engine is told which authority is missing.
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The activity is built from the class named by the started intent, with that intent, and
        // set up so it issues its permission request.
        Activity asking = Robolectric.buildActivity(Class.forName(ask.getComponent().getClassName()).asSubclass(Activity.class), ask)
                .setup().get();
        // The result is replayed with the request code last asked for and -1, which is
        // PackageManager.PERMISSION_DENIED.
        asking.onRequestPermissionsResult(shadowOf(asking).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
        JSONObject notice = reply("noticeFlyLaya").getJSONObject("data");
        assertEquals(LayaNoticeType.authority.getType(), notice.getString("type"));
        assertEquals(LayaAuthority.microphone.getCode(), notice.getJSONObject("param").getInt("code"));
        assertEquals("m-soundRecording", reply("noticeFlyLaya").getString("msgid"));
    }

    /** The microphone hears the given bytes once, then silence. */
    private static void microphone(byte[] voice) {
        // The read position is kept in a one-element array so the anonymous source can move it
        // forward.
        int[] given = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                // Each read hands out at most size bytes from the current position, and n becomes
                // 0 once all 3200 are given.
                int n = Math.min(size, voice.length - given[0]);
                // Once everything is given, the source sleeps 2 ms before returning 0, which slows
                // a reader that polls in a loop.
                if (n == 0) {
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException ignored) {
                    }
                    return 0;
                }
                System.arraycopy(voice, given[0], buffer, offset, n);
                given[0] += n;
                return n;
            }
        });
    }
}
