/*
 * Tests the saved-file list without any server. Before each test it writes two empty files, named
 * with a timestamp and ending in .jpg and .avi, in the MobileCam folder on external storage. The
 * list must show both, an image row must ask the system to view the image, and a recording row
 * must open PlaybackActivity with the file's path. Delete in the context menu must remove both the
 * file and its row. Rows are found by the file's index in mFileList, so the tests don't depend on
 * the order the screen sorts in.
 */
package com.cyrorex.mobilecam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PlaybackListActivityTest {
    private File image;
    private File recording;

    @Before
    public void saveFiles() throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "MobileCam");
        // mkdirs creates the MobileCam folder that the screen lists.
        dir.mkdirs();
        image = new File(dir, "20260101_120000.jpg");
        recording = new File(dir, "20260101_120100.avi");
        // Empty files are enough, because only the names and extensions decide what a row shows
        // and opens.
        new FileOutputStream(image).close();
        new FileOutputStream(recording).close();
    }

    private static int rowOf(PlaybackListActivity screen, File file) {
        // Files compare by path, so this gives the row of a listed file, or -1 if the screen did
        // not list it.
        return screen.mFileList.indexOf(file);
    }

    @Test
    public void listsTheSavedFilesAndOpensImagesAndRecordings() {
        PlaybackListActivity screen = Robolectric.buildActivity(PlaybackListActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.listView);
        // Exactly the two files written in saveFiles are listed.
        assertEquals(2, list.getCount());
        int imageRow = rowOf(screen, image);
        TextView name = list.getAdapter().getView(imageRow, null, list).findViewById(R.id.textViewFilename);
        assertEquals(image.getName(), name.getText().toString());

        AppDriver.tapRow(list, imageRow);
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals(Uri.fromFile(image), view.getData());

        // A row for a recording starts the app's own player, with the absolute path as the
        // "filepath" extra.
        AppDriver.tapRow(list, rowOf(screen, recording));
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(recording.getAbsolutePath(), play.getStringExtra("filepath"));
    }

    @Test
    public void deleteInTheContextMenuRemovesTheFileAndItsRow() {
        PlaybackListActivity screen = Robolectric.buildActivity(PlaybackListActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.listView);
        int row = rowOf(screen, recording);
        // RoboMenuItem(0) carries item id 0, which the screen treats as Delete. getMenuInfo is
        // overridden to give the row's position, as a long press on that row would.
        screen.onContextItemSelected(new RoboMenuItem(0) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(list.getChildAt(row), row, row);
            }
        });
        // The file must be gone from storage as well as from the list and mFileList.
        assertFalse(recording.exists());
        assertEquals(1, list.getCount());
        assertEquals(image, screen.mFileList.get(0));
    }
}
