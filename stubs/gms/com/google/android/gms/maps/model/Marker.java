// Stand-in for Google Play services' Marker (com.google.android.gms.maps.model), which no
// registry serves here. A marker that the map stand-in keeps.
package com.google.android.gms.maps.model;

public final class Marker {

    private final String title;
    private final boolean draggable;
    private LatLng position;

    public Marker(MarkerOptions options) {
        title = options.getTitle();
        draggable = options.isDraggable();
        position = options.getPosition();
    }

    public String getTitle() {
        return title;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }
}
