/*
 * Launches MainActivity through the full Robolectric lifecycle and checks its title and the four
 * list entries in order. It then checks that tapping entry i starts the activity class at position
 * i of classes.
 */
package com.syvebex.ringtonedoraemonoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheFourScreensAndATapStartsTheMatchingOne() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Doraemon Ringtones", activity.getTitle().toString());
        ListView list = activity.findViewById(R.id.list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(list.getAdapter().getItem(i).toString());
        }
        assertEquals(Arrays.asList("Ringtones", "Notification Sounds", "Alarm Sounds", "Sound Effects"), titles);

        String[] classes = {"Audio364753", "Audio364754", "Audio364756", "Audio364757"};
        for (int i = 0; i < classes.length; i++) {
            // getNextStartedActivity removes the activity it returns from the queue, so each
            // assertion sees only the activity started by this tap.
            list.performItemClick(list.getChildAt(i), i, i);
            assertEquals(activity.getPackageName() + "." + classes[i],
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // The first row still shows its label after all the taps.
        assertEquals("Ringtones", ((TextView) list.getChildAt(0)).getText().toString());
    }
}
