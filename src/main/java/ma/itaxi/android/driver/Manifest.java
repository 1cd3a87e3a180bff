/*
 * Holds the app's custom permission name strings, C2D_MESSAGE and MAPS_RECEIVE, under the
 * application package prefix.
 */
package ma.itaxi.android.driver;

public final class Manifest {
    public final static class permission {
        public final static java.lang.String C2D_MESSAGE = "ma.itaxi.android.driver.permission.C2D_MESSAGE";
        public final static java.lang.String MAPS_RECEIVE = "ma.itaxi.android.driver.permission.MAPS_RECEIVE";
    }
}
