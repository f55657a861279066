/*
 * Holds a station group and its stations, filled through setters. Stations are kept in insertion
 * order; addStation appends without checking, while updateStation keys on the station id plus the
 * list id.
 */
package com.pelvarel.api.classes;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of stations. A group stored without a name takes its description as the name.
 */
public class StationGroup {

    private long id;
    private String description;
    private String smallThumbnailUrl;
    private String color;
    private int position;
    private List<Station> stations = new ArrayList<Station>();

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    /**
     * Only null falls back to the description; an empty name is returned as it is, and both null
     * gives null.
     */
    public String getName() { return name != null ? name : description; }
    public void setDescription(String description) { this.description = description; }

    public String getThumbnail() { return smallThumbnailUrl; }
    public String getImageUrl() { return smallThumbnailUrl; }
    public void setSmallThumbnailUrl(String smallThumbnailUrl) { this.smallThumbnailUrl = smallThumbnailUrl; }

    public String getColor() { return color; }
    public String getBackgroundColor() { return color; }
    public void setColor(String color) { this.color = color; }

    public int getPosition() { return position; }

    public List<Station> getStations() { return stations; }

    /**
     * No duplicate check, so the same station can appear twice, and updateStation then replaces
     * only the first match.
     */
    public void addStation(Station station) { stations.add(station); }

    /**
     * Replaces the station with the same station and list id, or adds it when there is none.
     */
    public void updateStation(Station station) {
        for (int i = 0; i < stations.size(); i++) {
            Station s = stations.get(i);
            // Both ids must match: a station with stationId 2 and list id 5 does not replace one
            // with stationId 1 and list id 5.
            if (s.getStationId() == station.getStationId() && s.getListId() == station.getListId()) {
                stations.set(i, station);
                return;
            }
        }
        stations.add(station);
    }

    // Read back from the local store (StitcherDatabase)
    public void setPosition(int position) { this.position = position; }

    /**
     * Declared after the methods that use it, which Java allows for fields; only setName writes
     * it.
     */
    private String name;

    public void setName(String name) { this.name = name; }
}
