// Stand-in for Google Play services' GoogleMap (com.google.android.gms.maps), which no registry
// serves here. It draws no map: it keeps the camera and markers it is given and lists them on its
// fragment's placeholder view. getMarkers and dragMarker stand in for the user's eye and finger.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class GoogleMap {

    public interface OnMarkerDragListener {

        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private OnMarkerDragListener markerDragListener;
    private LatLng cameraTarget;
    private float cameraZoom = 2f;
    private boolean myLocationEnabled;
    private TextView view;

    GoogleMap() {
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        show();
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        if (!Float.isNaN(update.zoom)) {
            cameraZoom = update.zoom;
        }
        show();
    }

    /**
     * Moves at once; there is no animation to run.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        show();
        return marker;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /**
     * Drags a draggable marker of this map to the position, telling the drag listener as a user's
     * drag would. Returns false when the marker can't be dragged.
     */
    public boolean dragMarker(Marker marker, LatLng position) {
        if (!markers.contains(marker) || !marker.isDraggable()) {
            return false;
        }
        if (markerDragListener != null) {
            markerDragListener.onMarkerDragStart(marker);
        }
        marker.setPosition(position);
        if (markerDragListener != null) {
            markerDragListener.onMarkerDrag(marker);
            markerDragListener.onMarkerDragEnd(marker);
        }
        show();
        return true;
    }

    void setView(TextView view) {
        this.view = view;
        show();
    }

    private void show() {
        if (view == null) {
            return;
        }
        StringBuilder text = new StringBuilder("Map");
        if (cameraTarget != null) {
            text.append(String.format(Locale.US, "\ncentre %.5f, %.5f zoom %.0f",
                    cameraTarget.latitude, cameraTarget.longitude, cameraZoom));
        }
        if (myLocationEnabled) {
            text.append("\nmy location shown");
        }
        for (Marker marker : markers) {
            text.append(String.format(Locale.US, "\npin %s at %.5f, %.5f",
                    marker.getTitle(), marker.getPosition().latitude, marker.getPosition().longitude));
        }
        view.setText(text);
    }
}
