/*
 * Checks the text a widget shows for a Location: the address if it is non-empty, else both
 * coordinates formatted, else the given default, which is also used for a null Location.
 */
package com.mitador.spectre.widgets;

import static org.junit.Assert.assertEquals;

import com.mitador.spectre.ibot.api.Location;
import org.junit.Test;

/** The address a widget shows: the address, else both coordinates, else the default. */
public class AddressFallbackTest {
    /**
     * Builds a Location from the three fields and asks the widget provider for its text, with
     * "n/a" as the default.
     */
    private static String address(String address, Double lat, Double lon) {
        Location l = new Location();
        l.address = address;
        l.lat = lat;
        l.lon = lon;
        return DeviceAppWidgetProvider.Companion.getAddress(l, "n/a");
    }

    @Test
    public void addressThenCoordinatesThenDefault() {
        assertEquals("1 Main St", address("1 Main St", 1.5, 2.5));
        // An empty address counts as no address, so the text falls back to the coordinates.
        assertEquals("Latitude: 1.5, Longitude: 2.5", address("", 1.5, 2.5));
        // A single coordinate isn't enough; with the longitude missing the default is shown.
        assertEquals("n/a", address(null, 1.5, null));
        assertEquals("n/a", DeviceAppWidgetProvider.Companion.getAddress(null, "n/a"));
    }
}
