/*
 * Opens the About screen from MainActivity's toolbar, then checks the version line and a hidden
 * gesture sequence. Clicking and long-pressing the name leaves the face view gone, but the same
 * steps after a long press on the logo reveal it. Each click on the face then swaps the text box
 * between the app name and the developer mail.
 */
package ru.welsavia.aerostat.ui.about;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.welsavia.aerostat.R;
import ru.welsavia.aerostat.TestSupport;
import ru.welsavia.aerostat.ui.main.MainActivity;

import static org.junit.Assert.assertEquals;
import static ru.welsavia.aerostat.TestSupport.waitUntil;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

    @After
    public void tearDown() {
        TestSupport.closeActivities();
    }

    @Test
    public void showsTheVersionAndTheHiddenMail() {
        TestSupport.bindPlayerService();
        MainActivity activity = TestSupport.launch().get();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_about, 0);
        // The fragment is added asynchronously, so wait until its version view exists.
        waitUntil(() -> activity.findViewById(R.id.about_version) != null);
        assertEquals(activity.getString(R.string.version, "2.12.6"),
                ((TextView) activity.findViewById(R.id.about_version)).getText().toString());

        View logo = activity.findViewById(R.id.about_logo);
        View name = activity.findViewById(R.id.about_company_name);
        View face = activity.findViewById(R.id.about_face);
        TextView textBox = activity.findViewById(R.id.about_textbox);
        // Without the logo's long press first, this pair of gestures must leave the face hidden.
        name.performClick();
        name.performLongClick();
        assertEquals(View.GONE, face.getVisibility());

        // The logo's long press has to come before the name's click and long press for the face to
        // appear.
        logo.performLongClick();
        name.performClick();
        name.performLongClick();
        assertEquals(View.VISIBLE, face.getVisibility());
        face.performClick();
        assertEquals(activity.getString(R.string.app_name), textBox.getText().toString());
        // A second click moves the text on from the app name to the mail.
        face.performClick();
        assertEquals(activity.getString(R.string.dev_mail), textBox.getText().toString());
    }
}
