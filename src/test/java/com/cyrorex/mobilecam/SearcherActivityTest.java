/*
 * Tests the camera list screen after a login to the AppDriver server. Rows must show each camera's
 * name, host and an active or inactive icon, and a changed password must empty the list at its
 * next request. Tapping the inactive Back must refuse, while tapping the active Front starts
 * MainActivity. File List must open the saved files, and Logout must close the list.
 */
package com.cyrorex.mobilecam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SearcherActivityTest extends AppDriver {
    @Test
    public void rowsShowEachCameraAndADeniedAccountEmptiesTheList() {
        ListView list = listCameras().get().listView;
        View front = list.getAdapter().getView(0, null, list);
        View back = list.getAdapter().getView(1, null, list);
        assertEquals("Front", ((TextView) front.findViewById(R.id.textViewCamName)).getText().toString());
        assertEquals("Back", ((TextView) back.findViewById(R.id.textViewCamName)).getText().toString());
        // The host is the server's local address, which can differ between machines, so the test
        // only checks that it isn't empty.
        assertTrue(((TextView) front.findViewById(R.id.textViewCamHost)).length() > 0);
        assertEquals(R.drawable.cam_active, imageOf((ImageView) front.findViewById(R.id.imageViewCamActive)));
        assertEquals(R.drawable.cam_inactive, imageOf((ImageView) back.findViewById(R.id.imageViewCamActive)));

        // The screen's next LIST request carries the new password, and the server answers DENIED.
        // The wait shows that the screen asks again by itself and clears its rows on a refusal.
        Director.getInstance().setPassword("wrong");
        waitFor("the list to empty", () -> list.getCount() == 0);
        assertTrue(standIn.requests().contains("LIST server: LIST admin wrong"));
    }

    @Test
    public void anActiveCameraOpensTheLiveViewAndAnInactiveOneFails() {
        SearcherActivity list = listCameras().get();
        // Back is inactive, so the tap gives a toast and starts no screen.
        tapRow(list.listView, 1);
        assertEquals("Fail!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());

        // Front is active, so the tap starts MainActivity and sets the Director's camera index to
        // its row, 0.
        tapRow(list.listView, 0);
        started(list, MainActivity.class);
        assertEquals(0, Director.getInstance().getCameraIndex());
    }

    @Test
    public void fileListOpensTheSavedFilesAndLogoutClosesTheList() {
        ActivityController<SearcherActivity> list = listCameras();
        list.get().findViewById(R.id.ImageButton_FileList).performClick();
        started(list.get(), PlaybackListActivity.class);
        list.get().findViewById(R.id.ImageButton_Logout).performClick();
        // Logout finishes the list screen.
        assertTrue(list.get().isFinishing());
    }
}
