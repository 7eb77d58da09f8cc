/*
 * The stand-in's own place list, in place of the Baidu search service's data (an online service,
 * not served here): the places of stubs/data/places.txt, one "latitude,longitude address" a line.
 * The geocoder, the route search and the location client's addresses look places up in it.
 */
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PlaceList {
    private static Map<String, LatLng> places;

    private static synchronized Map<String, LatLng> places() {
        if (places == null) {
            places = new LinkedHashMap<String, LatLng>();
            try {
                for (String line : Files.readAllLines(new File("stubs/data/places.txt").toPath(), StandardCharsets.UTF_8)) {
                    String[] p = line.trim().split("[, ]", 3);
                    if (p.length == 3 && !line.startsWith("#")) {
                        places.put(p[2].trim(), new LatLng(Double.parseDouble(p[0]), Double.parseDouble(p[1])));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return places;
    }

    /** The point of an address in a city, or null for an address the list does not know. */
    public static LatLng find(String city, String address) {
        return address == null || (city != null && !address.startsWith(city)) ? null : places().get(address);
    }

    /** The address of the place nearest to a point, or null for an empty list. */
    public static String nearest(LatLng point) {
        String found = null;
        double best = Double.MAX_VALUE;
        for (Map.Entry<String, LatLng> e : places().entrySet()) {
            double d = meters(point, e.getValue());
            if (d < best) {
                best = d;
                found = e.getKey();
            }
        }
        return found;
    }

    /** Metres between two near points. */
    public static double meters(LatLng a, LatLng b) {
        double dy = b.latitude - a.latitude;
        double dx = (b.longitude - a.longitude) * Math.cos(Math.toRadians((a.latitude + b.latitude) / 2));
        return Math.sqrt(dx * dx + dy * dy) * 111195;
    }
}
