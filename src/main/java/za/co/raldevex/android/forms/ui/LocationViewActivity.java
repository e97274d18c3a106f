/*
 * Map screen for one location answer of the active submission, selected by the answer path in the
 * launching intent. After the layout loads, the map fragment is asked for its map asynchronously.
 * onMapReady then centres the camera on the stored location and adds a titled pin. When the answer
 * is not read-only and its question permits dragging, the pin can be dragged, and each drag end
 * writes a new location back into the answer and re-centres the map.
 */
package za.co.raldevex.android.forms.ui;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Date;

import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.data.FormStore;
import za.co.raldevex.android.forms.data.Submission;
import za.co.raldevex.android.forms.data.answers.LocationAnswer;

/**
 * Shows a location answer on a map. When the answer is editable and the
 * question allows it, the user can drag the pin to change the location.
 */
public class LocationViewActivity extends FragmentActivity implements OnMapReadyCallback{

	/**
	 * Callers put the answer path under this key, and parseIntentData reads it back from the same
	 * key.
	 */
	public static final String INTENT_EXTRA_ANSWER_PATH_KEY = "za.co.raldevex.android.forms.ui.LocationViewActivity.answerPath";

	private LocationAnswer answer;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// Parse the intent data.
		if(!parseIntentData()){
			// When the intent cannot be resolved, the layout and map are never loaded, so
			// onMapReady is not reached through this path.
			finish();
		}else{
            setContentView(R.layout.location_view_activity);
            SupportMapFragment mapFragment =
                    (SupportMapFragment) getSupportFragmentManager()
                            .findFragmentById(R.id.map);
            // The map arrives later through onMapReady, and this activity is passed as the
            // callback.
            mapFragment.getMapAsync(this);
        }
    }
	
	@Override
	public void onMapReady(GoogleMap map){
		if(answer != null){

			// Retrieve the location.
			Location ourLocation = answer.getAnswer();
			LatLng ourLatLng = new LatLng(ourLocation.getLatitude(), ourLocation.getLongitude());
			
			// Put a pin where the location is.
			MarkerOptions marker = new MarkerOptions().title(answer.getTitle()).position(ourLatLng);
			// The pin is draggable only when both conditions hold. The same flag later decides
			// whether the drag listener and the toast are added.
			final boolean draggable = !answer.isReadonly() && answer.getQuestion().isUserDraggable();
			if(draggable){
				marker.draggable(true);
			}

			// Enable my location layer and move camera to our location.
			map.setMyLocationEnabled(true);
			// The camera jumps straight to the stored position with no animation. Only the later
			// drag updates animate.
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(ourLatLng, 15f));
			map.addMarker(marker);

			// If the user can drag the pin around, add a drag listener
			// that will update the location.
			if(draggable){
				map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener(){
					@Override
					public void onMarkerDragStart(Marker marker){}
					
					@Override
					public void onMarkerDragEnd(Marker marker){
						// Update the answer.
						LatLng ourLatLng = marker.getPosition();
						// The replacement Location carries only latitude, longitude and the
						// current time. Any other data of the previous answer, such as accuracy or
						// altitude, is not carried over.
						Location ourLocation = new Location("");
						ourLocation.setLatitude(ourLatLng.latitude);
						ourLocation.setLongitude(ourLatLng.longitude);
						ourLocation.setTime(new Date().getTime());
						answer.setAnswer(ourLocation);

						// Move camera with animation to the new location.
						// (Display center located at new Marker location)
						map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
					}
					
					@Override
					public void onMarkerDrag(Marker marker){}
				});
				
				// Inform the user that the location pin is draggable.
				Toast.makeText(LocationViewActivity.this, R.string.location_question_pin_is_draggable_toast, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private boolean parseIntentData(){
		boolean success = false;
		Submission submission;
		Intent intent = getIntent();

		// Get the intent data containing the path to the location answer we're supposed to display.
		String path = intent.getStringExtra(INTENT_EXTRA_ANSWER_PATH_KEY);

		if(path == null){
			FormsLog.logError(this, "LocationViewActivity", "parseIntentData", "missing answer path");
		}else{
			submission = FormStore.getInstance().getActiveSubmission();
			if(submission == null){
				FormsLog.logError(this, "LocationViewActivity", "parseIntentData", "no active submission");
			}else{
				try{
					// A path that names a non-location answer fails the cast, which is caught and
					// logged, so the activity finishes.
					answer = (LocationAnswer)submission.getAnswer(path);
					success = true;
				}catch(Exception e){
					FormsLog.logError(this, "LocationViewActivity", "parseIntentData", e);
				}
			}
		}

		return success;
	}
}
