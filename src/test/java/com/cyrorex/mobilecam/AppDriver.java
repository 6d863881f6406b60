/*
 * Base class for the screen tests. Before each test it starts a CameraStandIn that serves this
 * account and two cameras; after each test it resets the Director singleton and stops that server.
 * Its helpers build on one another: loginScreen, login, listCameras, tapFront, openFrontLive. Each
 * takes the app one screen further, and opens the next screen from the Intent the previous one
 * started. Where the app answers on its own threads, the helpers poll with waitFor. The Director
 * singleton outlives a test, so the reset in stopStandIn has to run before the next test begins.
 */
package com.cyrorex.mobilecam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.camera.CameraStandIn;

/**
 * Steps through the app's screens as a person would, against the camera stand-in: a list server
 * with an active camera, Front, and an inactive one, Back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppDriver {
    /**
     * The account the server in standIn accepts. login() always types USER but takes the password
     * as an argument, so a test can send a wrong one.
     */
    static final String USER = "admin";
    static final String PASSWORD = "1234";
    CameraStandIn standIn;

    @Before
    public void startStandIn() throws IOException {
        // Port 0 lets the system pick a free port, which port() reads back. The event line, the
        // location and the 10 fps are values the live-view tests later expect: the signal 4 icon,
        // the marker text "Cam: 25.5, 121.5" and "10 fps".
        standIn = new CameraStandIn(0, USER, PASSWORD, "REGSTAT3 SIGNAL4 GPS2", "25.5,121.5", 10);
        // The server lists cameras in the order they are added, so Front is row 0 and Back is row
        // 1. The tests tap rows by those positions.
        standIn.addCamera("Front", 0, true);
        standIn.addCamera("Back", 0, false);
    }

    @After
    public void stopStandIn() {
        // Ends every native thread, as the next start of the app would.
        Director.getInstance().init();
        // Closing every socket and server also ends the server's loops, so the next test starts on
        // new ports with no old connections.
        standIn.stop();
    }

    static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        // setup() runs create, start, post-create, resume and visible, so the returned controller
        // holds a screen that is on show. A null intent lets Robolectric build a plain one.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    static LoginActivity loginScreen() {
        return open(LoginActivity.class, null).get();
    }

    /** Types the account and the stand-in's address, taps Login and opens the list it starts. */
    ActivityController<SearcherActivity> login(LoginActivity login, String password) {
        ((TextView) login.findViewById(R.id.editText1)).setText(USER);
        ((TextView) login.findViewById(R.id.editText2)).setText(password);
        ((TextView) login.findViewById(R.id.editText3)).setText("localhost:" + standIn.port());
        login.findViewById(R.id.ImageButton_Login).performClick();
        // Under Robolectric the click only records the activity it starts. started() reads that
        // Intent back and checks that it names SearcherActivity, and the list screen is then built
        // here from it.
        return open(SearcherActivity.class, started(login, SearcherActivity.class));
    }

    ActivityController<SearcherActivity> listCameras() {
        ActivityController<SearcherActivity> list = login(loginScreen(), PASSWORD);
        // The rows come over a socket from the server, so this polls. A count of 2 means both
        // camera lines were read.
        waitFor("the two cameras", () -> list.get().listView.getCount() == 2);
        return list;
    }

    /** Taps Front in the camera list, which pauses behind the live view as on a device. */
    Intent tapFront() {
        ActivityController<SearcherActivity> list = listCameras();
        tapRow(list.get().listView, 0);
        // The list is paused and stopped the way a device pauses it behind the live screen. The
        // MainActivity Intent is returned rather than opened, so a test can change the server
        // before the live view starts.
        list.pause().stop();
        return started(list.get(), MainActivity.class);
    }

    ActivityController<MainActivity> openFrontLive() {
        ActivityController<MainActivity> live = open(MainActivity.class, tapFront());
        waitFor("live view", () -> Director.getInstance().getCameraStatus() == Director.CAMERA_STATUS_LIVEVIEW);
        return live;
    }

    static Intent started(Activity from, Class<? extends Activity> screen) {
        // Each call takes the next recorded start off a queue, so the Intent from one tap can be
        // fetched only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static void tapRow(ListView list, int position) {
        // The row view is built through the adapter, so no layout pass is needed; the position is
        // also passed as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Each round first runs 10 ms of the main looper's fake time, so UI work posted by
            // other threads gets done. It then sleeps 20 ms of real time so the socket threads can
            // make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is 10 seconds of real clock time, which at 20 ms of sleep per round
            // allows at most about 500 rounds.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static int imageOf(ImageView view) {
        // This gives the resource id the drawable was created from, so tests can compare it with
        // R.drawable constants.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static int backgroundOf(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** Width and height of what an image view shows, or 0 by 0. */
    static String shownSize(ImageView view) {
        return view.getDrawable() == null ? "0x0"
                : view.getDrawable().getIntrinsicWidth() + "x" + view.getDrawable().getIntrinsicHeight();
    }
}
