/*
 * Finds the app's launcher activity by resolving a MAIN/LAUNCHER Intent limited to the app's
 * package, opens it with Robolectric and prints the view tree under the content frame. Each view
 * prints as one line, indented by depth, with its resource name, class and text.
 */
package com.cyrorex.mobilecam;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric, the app's host here, opens the app as a launcher does and prints what
 * the first screen shows. Not named *Test, so the test run leaves it out; README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The package manager resolves the Intent against the app's manifest. The activity name it
        // returns is loaded as a class so that Robolectric can build it.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        Class<? extends Activity> start = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(start, main).setup().get();
        System.out.println("Started " + start.getSimpleName() + ", showing:");
        print(activity.findViewById(android.R.id.content), "  ");
    }

    private static void print(View view, String indent) {
        // App resource ids carry the package byte 0x7f in their top eight bits, so only those are
        // looked up by name. Framework ids and views without an id print "-".
        String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f
                ? view.getResources().getResourceEntryName(view.getId()) : "-";
        String text = "";
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // The hint is shown only when the field is empty and has one, for example an empty
            // login field prints (hint "...") instead of "".
            text = textView.length() > 0 || textView.getHint() == null
                    ? " \"" + textView.getText() + "\"" : " (hint \"" + textView.getHint() + "\")";
        }
        System.out.println(indent + id + " " + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level down adds two spaces of indent.
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
