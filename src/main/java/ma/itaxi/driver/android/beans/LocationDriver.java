/*
 * Holds one location fix: an id, latitude, longitude, provider name, accuracy and a creation value
 * stored as a double. Every field is public and also has a getter and setter, so both routes read
 * and write the same values. Accuracy lives in the field locationAccuracy, although its
 * constructor parameter and accessors use the LOCATION_ACCURACY naming.
 */
package ma.itaxi.driver.android.beans;

public class LocationDriver {

    public int LOCATION_ID;
    public double LOCATION_LAT;
    public double LOCATION_LNG;
    public String LOCATION_PROVIDER;
    public float locationAccuracy;
    public double LOCATION_DATE_CREATION;

    /**
     * Leaves the numeric fields at zero and the provider null.
     */
    public LocationDriver() {
    }

    public LocationDriver(int LOCATION_ID, double LOCATION_LAT, double LOCATION_LNG, String LOCATION_PROVIDER, float LOCATION_ACCURACY, double LOCATION_DATE_CREATION) {
        this.LOCATION_ID = LOCATION_ID;
        this.LOCATION_LAT = LOCATION_LAT;
        this.LOCATION_LNG = LOCATION_LNG;
        this.LOCATION_PROVIDER = LOCATION_PROVIDER;
        this.locationAccuracy = LOCATION_ACCURACY;
        this.LOCATION_DATE_CREATION = LOCATION_DATE_CREATION;
    }

    public int getLOCATION_ID() {
        return LOCATION_ID;
    }

    public void setLOCATION_ID(int LOCATION_ID) {
        this.LOCATION_ID = LOCATION_ID;
    }

    public double getLOCATION_LAT() {
        return LOCATION_LAT;
    }

    public void setLOCATION_LAT(double LOCATION_LAT) {
        this.LOCATION_LAT = LOCATION_LAT;
    }

    public double getLOCATION_LNG() {
        return LOCATION_LNG;
    }

    public void setLOCATION_LNG(double LOCATION_LNG) {
        this.LOCATION_LNG = LOCATION_LNG;
    }

    public String getLOCATION_PROVIDER() {
        return LOCATION_PROVIDER;
    }

    public void setLOCATION_PROVIDER(String LOCATION_PROVIDER) {
        this.LOCATION_PROVIDER = LOCATION_PROVIDER;
    }

    /**
     * Reads the locationAccuracy field; there is no separate LOCATION_ACCURACY field.
     */
    public float getLOCATION_ACCURACY() {
        return locationAccuracy;
    }

    public void setLOCATION_ACCURACY(float LOCATION_ACCURACY) {
        this.locationAccuracy = LOCATION_ACCURACY;
    }

    public double getLOCATION_DATE_CREATION() {
        return LOCATION_DATE_CREATION;
    }

    public void setLOCATION_DATE_CREATION(double LOCATION_DATE_CREATION) {
        this.LOCATION_DATE_CREATION = LOCATION_DATE_CREATION;
    }
}
