/*
 * Tests location questions against Robolectric's ShadowLocationManager. @Before opens the shared
 * device form and enables both the GPS and network providers. Each test taps question buttons,
 * delivers fixes through simulateLocation, and checks the answer text, the registered listeners
 * and the map screen. Every helper that clicks or delivers a fix idles the main looper afterwards,
 * so listener callbacks and view updates finish before the assertions run. mapOf obtains the map
 * screen's GoogleMap through the fragment's async callback, so the pin can be read and dragged.
 */
package za.co.raldevex.android.forms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import za.co.raldevex.android.forms.AppDriver;
import za.co.raldevex.android.forms.FormDriver;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.ServerRule;

/** Location questions: a fix from GPS or the network, cancel and clear, and the map with its pin. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLocationTest {

    @Rule
    public ServerRule server = new ServerRule();

    private FormCompletionActivity form;
    /**
     * Shadow of the form's LocationManager; the providers enabled in openForm stay on for every
     * test unless a test turns them off.
     */
    private ShadowLocationManager locations;

    @Before
    public void openForm() throws Exception {
        form = FormDriver.openForm(server, DeviceBarcodeTest.FORM);
        locations = shadowOf((LocationManager) form.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @Test
    public void aGpsFixIsShownOnTheMapAndADraggedPinIsTheAnswerSent() throws Exception {
        click("Spot", R.id.LocationAnswerButton);
        // Tapping starts a request: the text switches to the resolving message and exactly one GPS
        // listener is registered.
        assertEquals(string(R.string.location_question_resolving), text("Spot"));
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        fix(LocationManager.GPS_PROVIDER, -33.9249, 18.4241);
        assertEquals("lat=-33.9249, long=18.4241", text("Spot"));
        // The request ends with the first fix, so no listener remains for any provider.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        click("Spot", R.id.LocationShowMapButton);
        Activity map = AppDriver.startNextActivity();
        assertTrue(String.valueOf(map), map instanceof LocationViewActivity);
        GoogleMap googleMap = mapOf(map);
        Marker pin = googleMap.getMarkers().get(0);
        assertEquals(-33.9249, pin.getPosition().latitude, 0);
        assertEquals(18.4241, pin.getPosition().longitude, 0);
        // Spot's pin can be dragged, and a toast says so. Dragging it to (-33.9, 18.5) and closing
        // the map replaces the answer, written as lat=..., long=... both on screen and in the XML.
        assertEquals(string(R.string.location_question_pin_is_draggable_toast), ShadowToast.getTextOfLatestToast());

        assertTrue(googleMap.dragMarker(pin, new LatLng(-33.9, 18.5)));
        map.finish();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("lat=-33.9, long=18.5", text("Spot"));
        String xml = FormDriver.submit(server, form);
        assertTrue(xml, xml.contains("<spot>lat=-33.9, long=18.5</spot>"));
    }

    @Test
    public void withoutGpsTheNetworkGivesTheFixAndAPinThatMayNotBeDraggedStays() throws Exception {
        // With GPS off, no GPS listener is registered and the network provider alone supplies the
        // fix.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        click("Place", R.id.LocationAnswerButton);
        assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        fix(LocationManager.NETWORK_PROVIDER, 51.5, -0.12);
        assertEquals("lat=51.5, long=-0.12", text("Place"));

        click("Place", R.id.LocationShowMapButton);
        Activity map = AppDriver.startNextActivity();
        GoogleMap googleMap = mapOf(map);
        Marker pin = googleMap.getMarkers().get(0);
        // Place's pin is fixed: dragMarker returns false and no toast appears.
        assertFalse(pin.isDraggable());
        assertFalse(googleMap.dragMarker(pin, new LatLng(1, 1)));
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelOrALostProviderDropsTheRequestClearEmptiesAndNoProviderShowsTheError() throws Exception {
        click("Place", R.id.LocationAnswerButton);
        // Cancel removes the listeners, so the fix that follows is ignored and the no-location
        // text stays with the answer button visible.
        click("Place", R.id.LocationCancelButton);
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        fix(LocationManager.GPS_PROVIDER, 10, 20);
        assertEquals(string(R.string.location_question_no_location), text("Place"));
        assertEquals(View.VISIBLE, view("Place", R.id.LocationAnswerButton).getVisibility());

        click("Place", R.id.LocationAnswerButton);
        fix(LocationManager.GPS_PROVIDER, 10, 20);
        // Clear only shows once there is an answer; using it restores the no-location text and
        // hides the map button.
        assertEquals(View.VISIBLE, view("Place", R.id.LocationClearButton).getVisibility());
        click("Place", R.id.LocationClearButton);
        assertEquals(string(R.string.location_question_no_location), text("Place"));
        assertEquals(View.GONE, view("Place", R.id.LocationShowMapButton).getVisibility());

        click("Place", R.id.LocationAnswerButton);
        // Turning GPS off mid-request drops the whole request, even though the network provider is
        // still enabled.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(string(R.string.location_question_no_location), text("Place"));
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        // With neither provider enabled, a tap shows the error dialog instead of starting a
        // request, and the text stays on no location.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        click("Place", R.id.LocationAnswerButton);
        AlertDialog error = (AlertDialog) AppDriver.shownDialog();
        assertNotNull(error);
        assertEquals(string(R.string.location_error_message),
                shadowOf(error).getMessage().toString());
        assertEquals(string(R.string.location_question_no_location), text("Place"));
    }

    @Test
    public void aTapAsksForTheLocationOnceAProviderIsOnAfterTheFormAskedByItselfWithNone() throws Exception {
        // Discards the open form, then serves a copy titled Here whose Place input has autoResolve
        // set, so that input asks for a location as soon as the form opens.
        FormDriver.click(form, R.id.FormCompletionDiscardButton);
        String xml = SendSteps.read(server.copy(DeviceBarcodeTest.FORM, "forms/2.xml"));
        server.write("forms/2.xml", xml.replace("<title>Device</title>", "<title>Here</title>")
                .replace("<input ref=\"place\">", "<input ref=\"place\" autoResolve=\"true\">"));
        // The device's location is off while the form asks by itself, then turned on.
        locations.setLocationEnabled(false);
        // Opened from the forms list while location is off, the automatic request ends on the
        // no-location text.
        form = FormDriver.tapForm((FormsListActivity) ServerRule.launch(), "Here");
        assertEquals(string(R.string.location_question_no_location), text("Place"));

        // Once location is on, a tap must start a fresh request, showing no dialog and the
        // resolving message.
        locations.setLocationEnabled(true);
        click("Place", R.id.LocationAnswerButton);
        assertNull(AppDriver.shownDialog());
        assertEquals(string(R.string.location_question_resolving), text("Place"));
    }

    private void fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix goes to listeners registered for the given provider; idling runs their callbacks
        // and the view updates.
        locations.simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The map that the map screen shows, once it is ready. */
    private static GoogleMap mapOf(Activity activity) {
        // The first idle lets the map screen attach its fragment. getMapAsync then posts its
        // callback, the second idle runs it and fills the reference, and the result stays null if
        // the map never became ready.
        shadowOf(Looper.getMainLooper()).idle();
        SupportMapFragment fragment = (SupportMapFragment) ((LocationViewActivity) activity)
                .getSupportFragmentManager().findFragmentById(R.id.map);
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        fragment.getMapAsync(map::set);
        shadowOf(Looper.getMainLooper()).idle();
        return map.get();
    }

    private View view(String label, int id) {
        return FormDriver.question(form, label).findViewById(id);
    }

    private void click(String label, int id) {
        view(label, id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(String label) {
        return ((TextView) view(label, R.id.LocationAnswerText)).getText().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
