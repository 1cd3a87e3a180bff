/*
 * Keeps a local SQLite store with two tables: queued requests (link, body and status text) and
 * recorded driver positions (latitude, longitude, provider, accuracy and creation time). Location
 * rows are written with the current epoch milliseconds. They are read back in several forms: as
 * LocationDriver beans or a platform Location, one at a time or as a list, as the latest or the
 * most accurate row, as a count of recent good fixes, or as an average latitude. Request rows are
 * inserted, checked by status, overwritten by status, listed and deleted. Each data method gets
 * its own database through getWritableDatabase or getReadableDatabase, so callers only need a
 * Context to build the helper.
 */
package ma.itaxi.driver.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import ma.itaxi.driver.android.beans.LocationDriver;
import ma.itaxi.driver.android.beans.Request;
import ma.itaxi.driver.android.utils.Log;

public class DBHelper extends SQLiteOpenHelper {

    // Database Version
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "iTaxi.db";

    /**
     * These column names also appear as literals in onCreate and in the request methods, so
     * renaming one means changing both places.
     */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_LINK = "link";
    public static final String COLUMN_BODY = "body";
    public static final String COLUMN_STAT = "stat";
    public static final String TABLE_NAME = "requests";
    /**
     * The locations schema and every location query are built from these constants, so a rename
     * here reaches all of them at once.
     */
    public static final String LOCATION_TABLE = "locations";
    public static final String LOCATION_ID = "location_id";
    public static final String LOCATION_LAT = "location_latitude";
    public static final String LOCATION_LNG = "location_lng";
    public static final String LOCATION_PROVIDER = "location_provider";
    public static final String LOCATION_ACCURACY = "location_accuracy";
    public static final String LOCATION_DATE_CREATION = "location_date_creation";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because id is an integer primary key, SQLite assigns it when insertRequest leaves it
        // out.
        db.execSQL("create table requests (id integer primary key, " +
                "link text, body text, stat text)");

        // The declared types only set SQLite column affinity: "double" and "float" both give REAL,
        // so the millisecond timestamp is kept as a real number and read back with getDouble.
        String CREATE_LOCATIONS_TABLE = "create table " + LOCATION_TABLE + " ( "
                + LOCATION_ID + " integer primary key autoincrement , "
                + LOCATION_LAT + " double , "
                + LOCATION_LNG + " double , "
                + LOCATION_PROVIDER + " text , "
                + LOCATION_ACCURACY + " float , "
                + LOCATION_DATE_CREATION + " float  ) ";

        // create locations table
        db.execSQL(CREATE_LOCATIONS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both tables are dropped and rebuilt, so every queued request and stored location is lost
        // on a version change.
        db.execSQL("DROP TABLE IF EXISTS requests");
        db.execSQL("DROP TABLE IF EXISTS " + LOCATION_TABLE);
        onCreate(db);
    }

    /**
     * Rows with identical values are allowed, each with its own id. The method returns true
     * whatever insert reports.
     */
    public boolean insertRequest(String link, String body, String stat) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("link", link);
        contentValues.put("body", body);
        contentValues.put("stat", stat);
        db.insert("requests", null, contentValues);
        return true;
    }

    /**
     * Returns the open cursor positioned before its first row. The caller has to move it and close
     * it.
     */
    public Cursor getData(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select * from requests where id=" + id + "", null);
        return res;
    }

    //######
    // Locations Functions
    /////

    public boolean insertLocation(LocationDriver locationDriver) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(LOCATION_LAT, locationDriver.getLOCATION_LAT());
        contentValues.put(LOCATION_LNG, locationDriver.getLOCATION_LNG());
        contentValues.put(LOCATION_PROVIDER, locationDriver.getLOCATION_PROVIDER());
        contentValues.put(LOCATION_ACCURACY, locationDriver.getLOCATION_ACCURACY());
        // The row is stamped with the current epoch milliseconds rather than any time held by the
        // bean. numGoodLocationUpdatesInPeriod divides by 1000 on that assumption.
        contentValues.put(LOCATION_DATE_CREATION, System.currentTimeMillis());
        db.insert(LOCATION_TABLE, null, contentValues);
        return true;
    }

    /**
     * Every value column of the row with this id is overwritten. Values arrive as strings, and
     * REAL affinity turns numeric text into numbers. date_creation must be epoch milliseconds for
     * the period count to judge the row. If no row matches, nothing changes and true is still
     * returned.
     */
    public boolean updateLocation(String location_id, String latitude, String lng, String provider, String accuracy, String date_creation) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(LOCATION_LAT, latitude);
        contentValues.put(LOCATION_LNG, lng);
        contentValues.put(LOCATION_PROVIDER, provider);
        contentValues.put(LOCATION_ACCURACY, accuracy);
        contentValues.put(LOCATION_DATE_CREATION, date_creation);
        db.update(LOCATION_TABLE, contentValues, LOCATION_ID + " = ? ", new String[]{location_id});
        return true;
    }

    /**
     * Returns the number of rows removed, either 0 or 1, since location_id is the primary key.
     */
    public Integer deleteLocation(Integer id) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(LOCATION_TABLE,
                LOCATION_ID + " = ? ",
                new String[]{Integer.toString(id)});
    }

    /**
     * Reads every stored location into a new list, in whatever order SQLite yields, because the
     * query has no ORDER BY. An empty table gives an empty list.
     */
    public List<LocationDriver> getAllLocations(){

        List<LocationDriver> array = new ArrayList<LocationDriver>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery( "select * from "+LOCATION_TABLE, null );

        while(cursor.moveToNext()){

            // Column indexes are looked up by name, so this mapping does not depend on the column
            // order in CREATE TABLE.
            LocationDriver item = new LocationDriver(cursor.getInt(cursor.getColumnIndex(DBHelper.LOCATION_ID)),
                    cursor.getDouble(cursor.getColumnIndex(DBHelper.LOCATION_LAT)),
                    cursor.getDouble(cursor.getColumnIndex(DBHelper.LOCATION_LNG)),
                    cursor.getString(cursor.getColumnIndex(DBHelper.LOCATION_PROVIDER)),
                    cursor.getFloat(cursor.getColumnIndex(DBHelper.LOCATION_ACCURACY)),
                    cursor.getDouble(cursor.getColumnIndex(DBHelper.LOCATION_DATE_CREATION))
            );
            array.add(item);
        }
        cursor.close();
        return array;
    }


    /**
     * When no row has this id, an empty LocationDriver from the no-argument constructor is
     * returned rather than null.
     */
    public LocationDriver getLocationWithID(String id){
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM "+LOCATION_TABLE+" WHERE "+LOCATION_ID+"=?",new String[] { id });
        LocationDriver item ;
        if(cursor.moveToFirst()){
            item =  new LocationDriver(cursor.getInt(cursor.getColumnIndex(DBHelper.LOCATION_ID)),
                    cursor.getDouble(cursor.getColumnIndex(DBHelper.LOCATION_LAT)),
                    cursor.getDouble(cursor.getColumnIndex(DBHelper.LOCATION_LNG)),
                    cursor.getString(cursor.getColumnIndex(DBHelper.LOCATION_PROVIDER)),
                    cursor.getFloat(cursor.getColumnIndex(DBHelper.LOCATION_ACCURACY)),
                    cursor.getDouble(cursor.getColumnIndex(DBHelper.LOCATION_DATE_CREATION))
            );
        } else {
            item = new LocationDriver();
        }
        cursor.close();
        return item;
    }

    public Location getLastLocation(){
        Location location = null;
        // AUTOINCREMENT ids only grow, so the highest location_id is the most recently inserted
        // row. Provider and creation time are not copied into the Location. The result is null
        // when the table is empty.
        String selectQuery = "SELECT * FROM " + LOCATION_TABLE + " ORDER BY " + LOCATION_ID + " DESC LIMIT 1 ";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            location = new Location("");
            location.setLatitude(cursor.getDouble(cursor.getColumnIndex(LOCATION_LAT)));
            location.setLongitude(cursor.getDouble(cursor.getColumnIndex(LOCATION_LNG)));
            location.setAccuracy(cursor.getFloat(cursor.getColumnIndex(LOCATION_ACCURACY)));
        }
        cursor.close();

        return location;
    }

    // location with best accuracy
    public LocationDriver getBestLastLocation() {
        LocationDriver location;
        // The smallest accuracy value sorts first. For example, rows with 35.0, 8.5 and 12.0
        // return the 8.5 row. A row with NULL accuracy would sort ahead of all numbers in
        // ascending SQLite order.
        String selectQuery = "SELECT * FROM " + LOCATION_TABLE + " ORDER BY " + LOCATION_ACCURACY + " ASC LIMIT 1 ";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            location = new LocationDriver(cursor.getInt(cursor.getColumnIndex(LOCATION_ID)),
                    cursor.getDouble(cursor.getColumnIndex(LOCATION_LAT)),
                    cursor.getDouble(cursor.getColumnIndex(LOCATION_LNG)),
                    cursor.getString(cursor.getColumnIndex(LOCATION_PROVIDER)),
                    cursor.getFloat(cursor.getColumnIndex(LOCATION_ACCURACY)),
                    cursor.getDouble(cursor.getColumnIndex(LOCATION_DATE_CREATION))
            );
        } else {
            // An empty table yields null here, while getLocationWithID yields an empty bean.
            location = null;
        }
        cursor.close();

        return location;

    }

    /**
     * Counts rows whose accuracy is at most `accuracy` and whose age is at most `seconds`. Both
     * arguments are concatenated as plain integers. The JulianDay difference is in days, and
     * multiplying by 86400 turns it into elapsed seconds. Example: a row stamped 90000 ms ago
     * becomes 90 seconds old. With seconds=120 and accuracy 15 against a limit of 20, it is
     * counted. 'now' and 'unixepoch' are both UTC, so the time zone cancels out.
     */
    public int numGoodLocationUpdatesInPeriod(int seconds,int accuracy){
        int num = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT COUNT("+LOCATION_ID+") as num FROM "+LOCATION_TABLE+" WHERE "+
                LOCATION_ACCURACY+" <= "+accuracy +
                " AND ((JulianDay('now') - JulianDay("+LOCATION_DATE_CREATION+" / 1000, 'unixepoch')) * 24*60*60) <= "+ seconds;
        Cursor cursor = db.rawQuery(selectQuery, null);

        // COUNT always yields one row, so num is 0 when nothing matches.
        if (cursor.moveToFirst()) {
            num = cursor.getInt(cursor.getColumnIndex("num"));
        }
        cursor.close();
        return  num;

    }


    /**
     * Averages the latitude of the five rows with the highest ids. For example, 33.1, 33.2, 33.3,
     * 33.4 and 33.5 give 33.3. With fewer rows, only the rows present are averaged.
     */
    public double getLastLocationLatitude(){
        double latitude = 0.0;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT AVG ( items."+LOCATION_LAT+") AS "+LOCATION_LAT+" " +
                "FROM ( " +
                "SELECT locations."+LOCATION_LAT+" FROM "+LOCATION_TABLE+" locations ORDER BY  locations."+LOCATION_ID+" DESC LIMIT 5 ) items";

        Cursor cursor = db.rawQuery(selectQuery, null);

        // An aggregate always yields one row, so this branch runs even on an empty table, where
        // AVG is NULL.
        if (cursor.moveToFirst()) {
            latitude = cursor.getDouble(cursor.getColumnIndex(LOCATION_LAT));
        }
        cursor.close();

        return  latitude;
    }

    //######
    // Requests functions
    /////
        public boolean getStatusRequest(String stat) {
            // Only checks existence: the result is true when at least one request row has exactly
            // this status.
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c = db.rawQuery("SELECT 1 FROM requests WHERE stat=?", new String[] { stat });
            boolean exist = (c.moveToFirst());
            c.close();
            return exist;
        }

        public int numberOfRows(){
        SQLiteDatabase db = this.getReadableDatabase();
        // queryNumEntries returns a long, which is narrowed to int here.
        int numRows = (int) DatabaseUtils.queryNumEntries(db, TABLE_NAME);
        return numRows;
    }
    public boolean updateRequest(String link, String body, String stat) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("link", link);
        contentValues.put("body", body);
        contentValues.put("stat", stat);
        // Rows are matched by the status being written. Every row that already has stat gets this
        // link and body and keeps the same status. No row is added when none matches.
        db.update("requests", contentValues, "stat = ? ", new String[]{stat});
        return true;
    }

    public Integer deleteRequest(Integer id) {
        Log.e("deleteRequest");
        SQLiteDatabase db = this.getWritableDatabase();
        // Returns the number of rows removed, either 0 or 1, as id is the primary key.
        return db.delete("requests",
                "id = ? ",
                new String[]{Integer.toString(id)});
    }

    public Integer deleteAllRequests() {
        Log.e("deleteAllRequests");
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause deletes every row. The return value is how many were removed.
        return db.delete("requests",
                null,
                null);
    }

    public ArrayList<Request> getAllRequests() {
        ArrayList<Request> array_list = new ArrayList<Request>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select * from requests", null);
        // On an empty table moveToFirst fails and isAfterLast is already true, so the loop body
        // never runs.
        res.moveToFirst();

        while (res.isAfterLast() == false) {

            // Only id, link and body are read; the stat column is not carried into the Request.
            Request item = new Request(res.getInt(res.getColumnIndex(DBHelper.COLUMN_ID)),
                    res.getString(res.getColumnIndex(DBHelper.COLUMN_LINK)),
                    res.getString(res.getColumnIndex(DBHelper.COLUMN_BODY))
            );
            array_list.add(item);
            res.moveToNext();
        }
        res.close();
        return array_list;
    }

    @Override
    protected void finalize() throws Throwable {
        // Closes the helper's open database when the object is finalized, before superclass
        // finalization.
        this.close();
        super.finalize();
    }
}
