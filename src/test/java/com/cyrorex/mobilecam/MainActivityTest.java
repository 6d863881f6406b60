/*
 * Drives the live-view screen against the Front camera of the AppDriver server. It covers frames,
 * audio and reconnecting, the event icons and map marker, and SD recording over CLI. It also
 * covers refusals without a camera, talkback across pause and resume, resolution and frame rate,
 * closing, orientation and the options menu. Most tests start from openFrontLive and poll with
 * waitFor, because the app takes frames and events on its own threads.
 */
package com.cyrorex.mobilecam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppDriver {
    private static void assertToast(String text, Runnable action) {
        // Counting toasts catches an action that shows no toast at all, where the latest text
        // alone could still match an earlier toast.
        int before = ShadowToast.shownToastCount();
        action.run();
        assertEquals(before + 1, ShadowToast.shownToastCount());
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveViewShowsTheFramesPlaysTheAudioAndReconnectsWhenLost() {
        AtomicInteger audioBytes = new AtomicInteger();
        // The listener adds up every audio buffer the app writes to an AudioTrack, so any sound
        // that was played makes the count positive.
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> audioBytes.addAndGet(audio.length));
        MainActivity live = openFrontLive().get();
        ImageView video = live.findViewById(R.id.imageView1);
        TextView status = live.findViewById(R.id.textView_Status);
        // A 640x480 drawable means a whole frame of the server's default resolution reached the
        // view.
        waitFor("a 640x480 frame", () -> shownSize(video).equals("640x480"));
        waitFor("audio", () -> audioBytes.get() > 0);
        // While live view runs, the status label stays hidden.
        assertEquals(View.GONE, status.getVisibility());

        // Stopping closes every socket, so the app sees its streams end.
        standIn.stop();
        waitFor("the label to say it reconnects", () -> status.getVisibility() == View.VISIBLE
                && status.getText().toString().equals("CONNECTING..."));
        // INTERRUPT is the Director's status while it tries to reconnect, and the label shows
        // CONNECTING... for that time.
        assertEquals(Director.CAMERA_STATUS_INTERRUPT, Director.getInstance().getCameraStatus());
    }

    @Test
    public void eventsSetTheIconsAndMoveTheMapMarker() {
        MainActivity live = openFrontLive().get();
        // The server's events carry "REGSTAT3 SIGNAL4 GPS2 SD0". The test expects the signal 4, 3G
        // and gps_o icons, and SD0 leaves the SD button off.
        waitFor("the signal icon", () -> imageOf(live.findViewById(R.id.ImageView_Signal)) == R.drawable.icon_signal_4);
        assertEquals(R.drawable.icon_net_3g, imageOf(live.findViewById(R.id.ImageView_NetType)));
        assertEquals(R.drawable.icon_gps_o, imageOf(live.findViewById(R.id.ImageView_GPS)));
        assertEquals(R.drawable.btn_sdrec_off, backgroundOf(live.findViewById(R.id.ImageButton_SDRec)));
        // The map fragment's view is read as a TextView whose text starts with the marker
        // position, "Cam: 25.5, 121.5" for the location set in AppDriver.
        TextView map = (TextView) ((SupportMapFragment) live.getSupportFragmentManager()
                .findFragmentById(R.id.map)).getView();
        waitFor("the marker to move", () -> map.getText().toString().startsWith("Cam: 25.5, 121.5"));

        // The map and camera layouts swap, so only one of them is visible at a time.
        live.findViewById(R.id.ImageButton_Map).performClick();
        assertEquals(View.VISIBLE, live.findViewById(R.id.layout_Map).getVisibility());
        assertEquals(View.GONE, live.findViewById(R.id.layout_Cam).getVisibility());
        live.findViewById(R.id.ImageButton_QuitMap).performClick();
        assertEquals(View.VISIBLE, live.findViewById(R.id.layout_Cam).getVisibility());
        assertEquals(View.GONE, live.findViewById(R.id.layout_Map).getVisibility());
    }

    @Test
    public void sdButtonSwitchesTheCamerasRecording() {
        MainActivity live = openFrontLive().get();
        View sd = live.findViewById(R.id.ImageButton_SDRec);
        // The server sets sdOn only when it receives the CLI line "module set recordtype 1", so
        // this proves the app sent it.
        sd.performClick();
        assertTrue(standIn.sdOn("Front"));
        assertEquals(R.drawable.btn_sdrec_on, backgroundOf(sd));
        // The flag is cleared locally, and waiting for it to return true shows that the app takes
        // the SD state from the camera's next event line, which now says SD1 (sent about once a
        // second).
        Director.getInstance().setSDRecOn(false);
        waitFor("the camera's event to say SD1", () -> Director.getInstance().isSDRecOn());
        // The second click must send recordtype 0 and set the button back to off.
        sd.performClick();
        assertEquals(false, standIn.sdOn("Front"));
        assertEquals(R.drawable.btn_sdrec_off, backgroundOf(sd));
    }

    @Test
    public void withoutACameraTheLiveViewFailsAndItsButtonsRefuse() {
        // The Intent is taken while the server still runs, so only the live view meets a stopped
        // camera.
        Intent front = tapFront();
        standIn.stop();
        MainActivity live = open(MainActivity.class, front).get();
        // FAILURE is what the status label shows once the connection cannot be made.
        waitFor("FAILURE", () -> ((TextView) live.findViewById(R.id.textView_Status)).getText().toString().equals("FAILURE"));
        // With no live view, each button answers with a toast. The map button says NO GPS DATA
        // because no location event ever arrived.
        assertToast("Fail!", () -> live.findViewById(R.id.ImageButton_SDRec).performClick());
        assertToast("NO GPS DATA!", () -> live.findViewById(R.id.ImageButton_Map).performClick());
        assertToast("Fail!", () -> live.findViewById(R.id.ImageButton_Record).performClick());
        assertToast("Fail!", () -> live.findViewById(R.id.ImageButton_Screenshot).performClick());
    }

    @Test
    public void talkbackSendsTheMicrophoneWhileOnAndAgainWhenTheViewReturns() throws InterruptedException {
        ActivityController<MainActivity> screen = openFrontLive();
        MainActivity live = screen.get();
        View talk = live.findViewById(R.id.ImageButton_Talkback);
        // Talkback opens a TALK channel and streams microphone bytes, which the server counts for
        // each camera.
        talk.performClick();
        assertEquals(R.drawable.btn_rec, backgroundOf(talk));
        waitFor("microphone bytes at the camera", () -> standIn.talkBytes("Front") > 0);
        // The count is read after the stop, so it must grow past that value once the screen
        // restarts and resumes. This shows talkback starts again when the view returns.
        screen.pause().stop();
        long beforeReturn = standIn.talkBytes("Front");
        screen.restart().resume();
        waitFor("microphone bytes after the return", () -> standIn.talkBytes("Front") > beforeReturn);
        talk.performClick();
        assertEquals(R.drawable.btn_rec_off, backgroundOf(talk));
        // The server logs "TALK closed" when the app closes the channel.
        waitFor("the talk channel to close", () -> standIn.requests().stream().anyMatch(r -> r.startsWith("Front: TALK closed")));
        long sent = standIn.talkBytes("Front");
        // No bytes may arrive in the 200 ms after the close.
        Thread.sleep(200);
        assertEquals(sent, standIn.talkBytes("Front"));
    }

    @Test
    public void choosingAResolutionBringsItsFramesAndTheCamerasFrameRate() {
        MainActivity live = openFrontLive().get();
        Spinner frameRate = live.findViewById(R.id.spinner_framerate);
        // The frame-rate spinner is set first, so that the later "10 fps" shows the screen took
        // the camera's own answer. The server answers "video show framerate" with the 10 fps given
        // in AppDriver.
        frameRate.setSelection(0);
        ((Spinner) live.findViewById(R.id.spinner_resolution)).setSelection(0);
        // Resolution index 0 matches the server's first size, 320x240, so frames of that size show
        // that the new choice reached the camera.
        waitFor("a 320x240 frame", () -> shownSize(live.findViewById(R.id.imageView1)).equals("320x240"));
        assertEquals("10 fps", frameRate.getSelectedItem());
    }

    @Test
    public void camListButtonFinishesAndClosesTheCamera() {
        ActivityController<MainActivity> live = openFrontLive();
        live.get().findViewById(R.id.ImageButton_CamList).performClick();
        // isFinishing shows that the button finished the screen; the controller then runs pause
        // and stop as the system would.
        assertTrue(live.get().isFinishing());
        live.pause();
        // A frame that the native half handed on just before onPause still arrives.
        live.get().playVideoWrite(new byte[2 * 2 * 2], 2, 2);
        // The status must still end as CLOSED after the late 2x2 frame of 8 bytes.
        live.stop();
        assertEquals(Director.CAMERA_STATUS_CLOSED, Director.getInstance().getCameraStatus());
    }

    @Test
    public void landscapeHidesTheBarsFullScreenAndPortraitRestoresThem() {
        ActivityController<MainActivity> screen = open(MainActivity.class, tapFront());
        MainActivity live = screen.get();
        RuntimeEnvironment.setQualifiers("+land");
        // The same live object is checked afterwards, so the screen must handle the change itself
        // rather than be rebuilt.
        screen.configurationChange();
        assertEquals(View.GONE, live.findViewById(R.id.TableLayout).getVisibility());
        assertEquals(View.GONE, live.findViewById(R.id.layout_CamHeader).getVisibility());
        // In landscape the window must be full screen, with the table and header hidden.
        assertTrue((live.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        RuntimeEnvironment.setQualifiers("+port");
        screen.configurationChange();
        assertEquals(View.VISIBLE, live.findViewById(R.id.TableLayout).getVisibility());
        assertEquals(View.VISIBLE, live.findViewById(R.id.layout_CamHeader).getVisibility());
        assertEquals(0, live.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void optionsMenuHasItsSettingsItem() {
        RoboMenu menu = new RoboMenu();
        // The screen is opened without waiting for live view, because only the inflated menu is
        // checked.
        open(MainActivity.class, tapFront()).get().onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_settings));
    }
}
