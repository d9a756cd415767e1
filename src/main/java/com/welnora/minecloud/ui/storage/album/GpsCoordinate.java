package com.welnora.minecloud.ui.storage.album;

import java.util.Locale;

/**
 * A photo position as the box reports it: latitude and longitude in millionths of a degree, always
 * positive, with the hemisphere in the refs ("N"/"S", "E"/"W"), the way the picture's EXIF holds
 * them. Two photos count as taken at one place when both refs agree and each axis differs by at
 * most RANGE.
 */
public final class GpsCoordinate {
    /**
     * Half the side of the square around a position that counts as the same place: 0.01 degree,
     * about one kilometre.
     */
    private static final int RANGE = 10000;

    private final int latBound;
    private final int lonBound;
    private final String latRef;
    private final String lonRef;

    private GpsCoordinate(int latBound, int lonBound, String latRef, String lonRef) {
        this.latBound = latBound;
        this.lonBound = lonBound;
        this.latRef = latRef;
        this.lonRef = lonRef;
    }

    public static GpsCoordinate fromExif(int lat, int lon, String latRef, String lonRef) {
        return new GpsCoordinate(lat, lon, latRef, lonRef);
    }

    public boolean isSameLocation(GpsCoordinate other) {
        return other != null && String.valueOf(latRef).equalsIgnoreCase(String.valueOf(other.latRef))
                && String.valueOf(lonRef).equalsIgnoreCase(String.valueOf(other.lonRef))
                && Math.abs(latBound - other.latBound) <= RANGE && Math.abs(lonBound - other.lonBound) <= RANGE;
    }

    /**
     * The two opposite corners of the square that isSameLocation accepts, in the box's units, for a
     * query of the photos taken at this place. Values below 0 are kept at 0.
     */
    public GpsCoordinate[] getCorners() {
        return new GpsCoordinate[]{
                new GpsCoordinate(Math.max(0, latBound - RANGE), Math.max(0, lonBound - RANGE), latRef, lonRef),
                new GpsCoordinate(latBound + RANGE, lonBound + RANGE, latRef, lonRef)};
    }

    public int getLatBound() {
        return latBound;
    }

    public int getLonBound() {
        return lonBound;
    }

    public String getLatRef() {
        return latRef;
    }

    public String getLonRef() {
        return lonRef;
    }

    /**
     * Signed degrees, south negative.
     */
    public double getLatitude() {
        return ("S".equalsIgnoreCase(latRef) ? -latBound : latBound) / 1000000.0;
    }

    /**
     * Signed degrees, west negative.
     */
    public double getLongitude() {
        return ("W".equalsIgnoreCase(lonRef) ? -lonBound : lonBound) / 1000000.0;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%.6f,%.6f", getLatitude(), getLongitude());
    }
}
