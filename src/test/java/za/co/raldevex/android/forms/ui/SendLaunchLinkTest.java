package za.co.raldevex.android.forms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import za.co.raldevex.android.forms.AppDriver;
import za.co.raldevex.android.forms.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class SendLaunchLinkTest {

    @Rule
    public final ServerRule server = new ServerRule();

    @Test
    public void openFormLinksOpenTheFormByIdOrByNamespaceBesideAFormWithoutDefinition() throws Exception {
        // Form 1 comes from broken.xml, so lookups must still work when another assigned form is
        // in that state.
        server.copy("/send/broken.xml", "forms/1.xml");
        server.copy("/send/survey.xml", "forms/2.xml");
        server.copy("/send/visit.xml", "forms/3.xml");
        server.assign();
        ServerRule.launch();

        // The form's id on the server is 3, and the screen title must be that form's name.
        Activity opened = open("dmforms://open_form?formId=3");
        assertEquals("Site Visit", opened.getTitle().toString());
        // Nothing was typed, so back closes the form straight away before the next link is opened.
        opened.onBackPressed();
        assertTrue(opened.isFinishing());

        // The namespace holds ':' and '/' characters, so it is URI-encoded to stay a single query
        // value.
        opened = open("dmforms://open_form?formNamespace=" + Uri.encode("http://example.org/send/survey"));
        assertEquals("Survey", opened.getTitle().toString());
    }

    private static Activity open(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        Activity base = Robolectric.buildActivity(BaseActivity.class, view).setup().get();
        Activity opened = AppDriver.settle(base);
        // The message names the activity that opened if the link did not reach the form screen.
        assertTrue(link + " opened " + opened, opened instanceof FormCompletionActivity);
        return opened;
    }
}
