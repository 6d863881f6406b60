/*
 * Tests recording, screenshots and playback against the live Front camera. record() opens live
 * view, turns Record on, waits through one blink of the button, turns it off and returns the AVI
 * left in MobileCam; saved() finds a file there by its suffix. The AVI test walks the file's RIFF
 * chunks to count the video frames. The playback tests open the recording through the file list,
 * and check play, the end of the file, stopping, and the refusal of a file the app didn't write.
 */
package com.cyrorex.mobilecam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class RecordPlaybackTest extends AppDriver {
    private static File saved(String suffix) {
        // Gives null when the folder is missing or holds no such file; with several matches it
        // takes whichever listFiles returns first.
        File[] files = new File(Environment.getExternalStorageDirectory(), "MobileCam").listFiles((dir, name) -> name.endsWith(suffix));
        return files == null || files.length == 0 ? null : files[0];
    }

    /** Records a second or so of the live view, closes it and returns the file. */
    private File record() {
        ActivityController<MainActivity> live = openFrontLive();
        View button = live.get().findViewById(R.id.ImageButton_Record);
        button.performClick();
        // The OK! toast and the selected background come from a successful start, and the Director
        // must report that it is recording.
        assertEquals("OK!", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.btn_rec, backgroundOf(button));
        assertTrue(Director.getInstance().isRecording());
        // One full blink on and off takes about a second. At 10 fps that records several frames,
        // enough for the frames > 2 check.
        waitFor("the button to blink on", button::isSelected);
        waitFor("the button to blink off", () -> !button.isSelected());
        button.performClick();
        assertFalse(Director.getInstance().isRecording());
        // Live view is paused and stopped before the file is looked up.
        live.pause().stop();
        return saved(".avi");
    }

    @Test
    public void recordWritesAnAviOfTheFramesReceived() throws Exception {
        // AVI is a RIFF file, so every number is read little-endian.
        ByteBuffer avi = ByteBuffer.wrap(Files.readAllBytes(record().toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size at offset 4 counts everything after the first 8 bytes, so a 1,000,000-byte
        // file must hold 999,992 there.
        assertEquals(avi.capacity() - 8, avi.getInt(4));
        // These reads expect a fixed header layout. The avih data starts at offset 32, so offset
        // 48 is the total frame count and 64 and 68 are the width and height.
        assertEquals(640, avi.getInt(64));
        assertEquals(480, avi.getInt(68));
        // "00db" read as a little-endian int equals the chunk id as its four bytes lie in the
        // file.
        int video = ByteBuffer.wrap("00db".getBytes()).order(ByteOrder.LITTLE_ENDIAN).getInt();
        int frames = 0;
        // Offset 330 is the size of the movi LIST, whose data starts at 334. Chunks begin at 338,
        // after the four-byte "movi" type.
        int moviEnd = 334 + avi.getInt(330);
        // Each step skips an 8-byte id and size plus the data rounded up to an even length; for
        // example, a size of 7 moves on 16 bytes.
        for (int chunk = 338; chunk < moviEnd; chunk += 8 + ((avi.getInt(chunk + 4) + 1) & ~1)) {
            if (avi.getInt(chunk) == video) {
                // 640x480 pixels at 2 bytes a pixel make 614,400 bytes in each video chunk. Chunks
                // with other ids, such as audio, are not counted.
                assertEquals(640 * 480 * 2, avi.getInt(chunk + 4));
                frames++;
            }
        }
        assertTrue(frames > 2);
        // The header's total at offset 48 must match the frames counted.
        assertEquals(frames, avi.getInt(48));
        File nowhere = new File(Environment.getExternalStorageDirectory(), "missing/x.avi");
        // A path inside a folder that doesn't exist cannot be opened, so setRecordFile must report
        // false.
        assertFalse(Director.getInstance().setRecordFile(nowhere.getPath()));
    }

    @Test
    public void screenshotSavesTheLastFrameAsJpeg() throws IOException {
        MainActivity live = openFrontLive().get();
        // Waiting for a full frame ensures there is one to save.
        waitFor("a frame", () -> shownSize(live.findViewById(R.id.imageView1)).equals("640x480"));
        live.findViewById(R.id.ImageButton_Screenshot).performClick();
        File jpeg = saved(".jpg");
        // If no .jpg was written, saved() gives null and getName fails here.
        assertEquals(jpeg.getName() + " Saved!", ShadowToast.getTextOfLatestToast());
        byte[] saved = Files.readAllBytes(jpeg.toPath());
        // Decoding the bytes back proves the file is a real image as wide as the frame.
        assertEquals(640, BitmapFactory.decodeByteArray(saved, 0, saved.length).getWidth());
    }

    @Test
    public void aRecordingPlaysFromTheFileListUntilItsEnd() throws Exception {
        // record() leaves one AVI and no other file in the folder, so row 0 is the recording.
        record();
        ActivityController<PlaybackListActivity> files = open(PlaybackListActivity.class, null);
        tapRow((ListView) files.get().findViewById(R.id.listView), 0);
        PlaybackActivity playback = open(PlaybackActivity.class, started(files.get(), PlaybackActivity.class)).get();
        View play = playback.findViewById(R.id.ImageButton_Play);

        // The Play button stays selected while the file plays.
        play.performClick();
        assertTrue(play.isSelected());
        waitFor("a recorded frame", () -> shownSize(playback.findViewById(R.id.imageView1)).equals("640x480"));
        // At the end of the file the button is cleared and the Director stops playing.
        waitFor("the end of the file", () -> !play.isSelected());
        assertFalse(Director.getInstance().isPlaybackPlaying());

        // Pressing play after the end starts the file again, and pressing once more stops it and
        // clears the button.
        play.performClick();
        assertTrue(Director.getInstance().isPlaybackPlaying());
        play.performClick();
        assertFalse(Director.getInstance().isPlaybackPlaying());
        assertFalse(play.isSelected());
        playback.findViewById(R.id.ImageButton_Back).performClick();
        assertTrue(playback.isFinishing());
    }

    @Test
    public void playbackRefusesAFileItDidNotWrite() throws IOException {
        File other = new File(Environment.getExternalStorageDirectory(), "other.mp4");
        // A short file in a format other than the app's recordings.
        Files.write(other.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm'});
        Intent intent = new Intent().putExtra("filepath", other.getPath());
        PlaybackActivity playback = open(PlaybackActivity.class, intent).get();
        playback.findViewById(R.id.ImageButton_Play).performClick();
        assertFalse(Director.getInstance().isPlaybackPlaying());
        assertFalse(Director.getInstance().setPlaybackFilepath(other.getPath()));
    }

    @Test
    public void landscapeHidesThePlaybackBarsAndPortraitRestoresThem() {
        // An empty path is enough, because only the layout is checked.
        ActivityController<PlaybackActivity> screen = open(PlaybackActivity.class, new Intent().putExtra("filepath", ""));
        RuntimeEnvironment.setQualifiers("+land");
        screen.configurationChange();
        assertEquals(View.GONE, screen.get().findViewById(R.id.RelativeLayout1).getVisibility());
        assertEquals(View.GONE, screen.get().findViewById(R.id.LinearLayout1).getVisibility());
        RuntimeEnvironment.setQualifiers("+port");
        screen.configurationChange();
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.RelativeLayout1).getVisibility());
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.LinearLayout1).getVisibility());
    }
}
