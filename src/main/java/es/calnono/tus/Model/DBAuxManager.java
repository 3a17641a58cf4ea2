/*
 * Keeps the user's favorite stops in a SQLite table of its own, one row per favorite holding its
 * position, alias, stop id, icon name and line id. getInstance hands out one shared instance. Each
 * public method fetches the writable database into mDataBase before it uses it. Inserts and
 * deletes shift the positions of the other rows inside a transaction, so positions stay a run from
 * 0 with no gaps. Readers rebuild FavBusStop objects from rows by column name.
 */
package es.calnono.tus.Model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import es.calnono.tus.Globales;

import java.util.ArrayList;

/**
 * Base de datos propia de la aplicación con las paradas favoritas. Cada favorita ocupa una
 * posición; las posiciones van de 0 a n-1 sin huecos.
 */
public class DBAuxManager extends SQLiteOpenHelper {
    private static String DB_NAME = "tus_aux.sqlite";
    private static final int DB_VERSION = 1;

    // Favoritas
    private static final String KEY_FAV_TABLE = "favorites";
    private static final String KEY_FAV_POSITION = "position";
    private static final String KEY_FAV_ALIAS = "alias";
    private static final String KEY_FAV_STOP_ID = "stopId";
    private static final String KEY_FAV_ICON = "iconName";
    private static final String KEY_FAV_LINE_ID = "favLineId";

    /**
     * Single shared helper, built from the context given on the first getInstance call; contexts
     * passed on later calls are not used.
     */
    private static DBAuxManager mInstance = null;

    /**
     * Last handle returned by getWritableDatabase; every query method sets it first, and close
     * closes it.
     */
    private SQLiteDatabase mDataBase;

    public static DBAuxManager getInstance(Context ctx) {

        if (mInstance == null) {
            mInstance = new DBAuxManager(ctx);
        }
        return mInstance;
    }

    private DBAuxManager(Context ctx)
    {
        super(ctx, DB_NAME, null, DB_VERSION);
    }

    /**
     * Runs on each open of the database, so write-ahead logging is switched off every time on API
     * 16 and above, where that call exists.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            db.disableWriteAheadLogging();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        debug("Creo base de datos " + KEY_FAV_TABLE);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + KEY_FAV_TABLE + " ("
                + KEY_FAV_POSITION + " INTEGER NOT NULL,"
                + KEY_FAV_ALIAS + " TEXT NOT NULL,"
                + KEY_FAV_STOP_ID + " INTEGER NOT NULL,"
                + KEY_FAV_ICON + " TEXT,"
                + KEY_FAV_LINE_ID + " INTEGER)");
    }

    /**
     * Raising DB_VERSION drops the table and recreates it empty, so all stored favorites are lost
     * on upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        debug("onUpgrade " + KEY_FAV_TABLE + " " + oldVersion + " " + newVersion);
        db.execSQL("DROP TABLE IF EXISTS " + KEY_FAV_TABLE + ";");
        onCreate(db);
    }

    @Override
    public synchronized void close() {
        if(mDataBase!=null) mDataBase.close();
        SQLiteDatabase.releaseMemory();
        super.close();
    }

    /**
     * Todas las favoritas por posición; su índice es la posición guardada.
     */
    public ArrayList<FavBusStop> getAllFavorites() {
        // An empty table gives an empty list; because positions have no gaps, the list index
        // equals each row's stored position.
        ArrayList<FavBusStop> favorites = new ArrayList<>();

        mDataBase = this.getWritableDatabase();
        String selectQuery = "select * from " + KEY_FAV_TABLE + " order by " + KEY_FAV_POSITION + " asc";
        Cursor cursor = mDataBase.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                favorites.add(favFromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return favorites;
    }

    /**
     * Guarda la favorita en la posición de su índice; las que estaban en esa posición o en una
     * posterior bajan un puesto.
     */
    public void addFavorite(FavBusStop fav) {
        mDataBase = this.getWritableDatabase();
        // The shift and the insert share one transaction; an exception before
        // setTransactionSuccessful makes endTransaction roll both back.
        mDataBase.beginTransaction();
        try {
            // Shifting first frees the target slot: with positions 0,1,2 and an index of 1, the
            // rows at 1 and 2 become 2 and 3, then the new row takes 1. An index of
            // getFavLastSequenceNumber()+1 shifts nothing and appends at the end.
            mDataBase.execSQL("update " + KEY_FAV_TABLE + " set " + KEY_FAV_POSITION + " = " + KEY_FAV_POSITION + " + 1"
                    + " where " + KEY_FAV_POSITION + " >= ?", new Object[]{fav.getIndex()});

            ContentValues valores = new ContentValues();
            valores.put(KEY_FAV_POSITION, fav.getIndex());
            valores.put(KEY_FAV_ALIAS, fav.getAlias());
            valores.put(KEY_FAV_STOP_ID, fav.getTusId());
            valores.put(KEY_FAV_ICON, fav.getIconName());
            valores.put(KEY_FAV_LINE_ID, fav.getFavLineId());
            long resp = mDataBase.insert(KEY_FAV_TABLE, null, valores);
            // insert reports failure by returning -1 instead of throwing, and here that is only
            // logged.
            if (resp == -1) {
                debug("Error al insertar favorita " + valores);
            }
            mDataBase.setTransactionSuccessful();
        } finally {
            mDataBase.endTransaction();
        }
    }

    /**
     * Borra la favorita de esa parada; las posteriores suben un puesto.
     */
    public void deleteFavorite(FavBusStop fav) {
        // The stored row supplies the position used below, so only the stop id is taken from the
        // fav argument and its own index plays no part.
        FavBusStop stored = getFavBusStopByStopId(fav.getTusId());
        if (stored == null) {
            debug("No hay favorita de la parada " + fav.getTusId());
            return;
        }
        mDataBase = this.getWritableDatabase();
        mDataBase.beginTransaction();
        try {
            mDataBase.delete(KEY_FAV_TABLE, KEY_FAV_STOP_ID + " = ?", new String[]{String.valueOf(stored.getTusId())});
            // Closes the gap: with positions 0,1,2,3 and the deleted favorite at 1, the rows at 2
            // and 3 move to 1 and 2.
            mDataBase.execSQL("update " + KEY_FAV_TABLE + " set " + KEY_FAV_POSITION + " = " + KEY_FAV_POSITION + " - 1"
                    + " where " + KEY_FAV_POSITION + " > ?", new Object[]{stored.getIndex()});
            mDataBase.setTransactionSuccessful();
        } finally {
            mDataBase.endTransaction();
        }
    }

    public Boolean isFavBusStopByStopId(Integer stopId) {
        return getFavBusStopByStopId(stopId) != null;
    }

    /**
     * null cuando la parada no es favorita.
     */
    public FavBusStop getFavBusStopByStopId(Integer stopId) {
        FavBusStop res = null;

        mDataBase = this.getWritableDatabase();
        // If a stop were stored more than once, the row with the lowest position is the one
        // returned.
        String selectQuery = "select * from " + KEY_FAV_TABLE + " where " + KEY_FAV_STOP_ID + " = ?"
                + " order by " + KEY_FAV_POSITION + " asc limit 1";
        Cursor cursor = mDataBase.rawQuery(selectQuery, new String[]{String.valueOf(stopId)});
        if (cursor.moveToFirst()) {
            res = favFromCursor(cursor);
        }
        cursor.close();
        return res;
    }

    /**
     * La mayor posición guardada, o -1 sin favoritas, de modo que la primera ocupa la 0.
     */
    public Integer getFavLastSequenceNumber() {
        mDataBase = this.getWritableDatabase();
        String countQuery = "select max(" + KEY_FAV_POSITION + ") from " + KEY_FAV_TABLE;
        Cursor cursor = mDataBase.rawQuery(countQuery, null);
        int last = -1;
        // max() over an empty table still returns one row holding NULL, so the isNull check is
        // what keeps the result at -1.
        if (cursor.moveToFirst() && !cursor.isNull(0)) last = cursor.getInt(0);
        cursor.close();
        return last;
    }

    /**
     * Columns are found by name, so this works with the select * queries above whatever the column
     * order.
     */
    private FavBusStop favFromCursor(Cursor cursor) {
        return new FavBusStop(cursor.getInt(cursor.getColumnIndex(KEY_FAV_POSITION)),
                cursor.getString(cursor.getColumnIndex(KEY_FAV_ALIAS)),
                cursor.getInt(cursor.getColumnIndex(KEY_FAV_STOP_ID)),
                cursor.getString(cursor.getColumnIndex(KEY_FAV_ICON)),
                cursor.getInt(cursor.getColumnIndex(KEY_FAV_LINE_ID)));
    }

    private void debug (String error) {
        Globales.depurar("DBAux: " + error);
    }
}
