/*
 * Gives read-only access to a prebuilt SQLite file of top-up shops that ships in the app assets,
 * through one shared instance. createDataBase copies the asset into the app's database path when
 * no readable copy exists, or when DB_VERSION is higher than the version stored in
 * SharedPrefManager. openDataBase then opens that file, and getNearByShops queries the handle it
 * keeps. Callers must run createDataBase, then openDataBase, before any query.
 */
package es.calnono.tus.Model;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DBShopManager extends SQLiteOpenHelper{
    /**
     * Used both as the asset name inside the APK and as the file name under the app's database
     * directory.
     */
    private static String DB_NAME = "shops.sqlite";
    private SQLiteDatabase mDataBase;
    private static final int DB_VERSION = 1;
    /**
     * Absolute path of the copied file, filled in by the constructor. It is static, so every
     * method reads the value set by the first instance.
     */
    private static String DB_PATH = "";
    private static String field_shop_table = "shops";
    private static String field_shop_name = "name";
    private static String field_shop_street = "address";
    private static String field_shop_city = "city";
    private static String field_shop_type = "type";
    private static String field_shop_latitude = "latitude";
    private static String field_shop_longitude = "longitude";


    private final Context mContext;

    static private  DBShopManager mInstance = null;
    /**
     * Lazily builds the single instance. The context given by the first caller is kept for the
     * life of the process, and contexts passed later are ignored.
     */
    static public DBShopManager getInstance(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new DBShopManager(context);
        }

        return mInstance;
    }

    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     * @param context
     */
    private DBShopManager(Context context)
    {
        super(context, DB_NAME, null, DB_VERSION);
        this.mContext = context;
        DB_PATH = mContext.getDatabasePath(DB_NAME).getPath();
    }

    /**
     * Creates a empty database on the system and rewrites it with your own database.
     * */
    public void createDataBase() throws IOException
    {
        // The local copy counts as present only if the file exists and SQLite can open it, so a
        // damaged file is replaced the same way as a missing one.
        boolean dbExist = checkDataBase();
        if(dbExist)
        {
            Integer appDatabaseVersion = SharedPrefManager.getInstance(mContext).getShopDataBaseVersion();
            // Because the stored version defaults to 1, an existing file is recopied only after
            // the DB_VERSION constant is raised above the value recorded by the last copy.
            if (DB_VERSION > appDatabaseVersion)
            {
                // Asks the helper for a database before copying so that the database directory and
                // file exist at DB_PATH. The copy then overwrites that file.
                this.getReadableDatabase();
                try
                {
                    copyDataBase();
                }
                catch (IOException e)
                {
                    throw new Error("Error copying database");
                }
                // Records the version only after a successful copy. A failed copy throws first, so
                // the next run tries again.
                SharedPrefManager.getInstance(mContext).setShopDataBaseVersion(DB_VERSION);
            }
        }
        else
        {
                this.getReadableDatabase();

                try
                {
                    copyDataBase();
                }
                catch (IOException e)
                {
                    throw new Error("Error copying database");
                }
                SharedPrefManager.getInstance(mContext).setShopDataBaseVersion(DB_VERSION);
            }

    }


    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase()
    {

        SQLiteDatabase checkDB = null;
        try
        {
            String myPath = DB_PATH;
            File dbFile = new File(myPath);
            if (dbFile.exists() && !dbFile.isDirectory())
            {
                // Opened read-only and without localized collators, so this check neither changes
                // the file nor needs the collation metadata table.
                checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS|SQLiteDatabase.OPEN_READONLY);
            }
        }
        catch(SQLiteException e){
        }

        if(checkDB != null){
            checkDB.close();
        }

        // The handle is closed straight away. Only whether the open succeeded matters, and an
        // SQLiteException leaves checkDB null, so the result is false.
        return checkDB != null;
    }

    /**
     * Copies your database from your local assets-folder to the just created empty database in the
     * system folder, from where it can be accessed and handled.
     * This is done by transferring bytestream.
     * */
    private void copyDataBase() throws IOException
    {
        InputStream myInput = mContext.getAssets().open(DB_NAME);
        // Both streams are closed also when the copy fails.
        DBManager.copyToFile(myInput, DB_PATH);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            // Connections opened through this helper use the rollback journal instead of
            // write-ahead logging. The guard skips the call below Jelly Bean, where the method is
            // not available.
            db.disableWriteAheadLogging();
        }
    }

    public boolean openDataBase() throws SQLException {

        // Keeps a separate read-only handle that getNearByShops queries. It is independent of the
        // helper's own connection, and close releases both.
        mDataBase = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
        return mDataBase != null;
    }

    @Override
    public synchronized void close()
    {
        if(mDataBase != null)
            mDataBase.close();
        SQLiteDatabase.releaseMemory();
        super.close();
    }

    /**
     * The tables come from the copied asset file rather than from SQL run here, so the create and
     * upgrade callbacks have nothing to do.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {

    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

    }

    public ArrayList<TopupShop> getNearByShops(Integer numShop, Location center)
    {
        return getNearByShops(numShop, center, false);
    }

    /**
     * Ranks shops in SQL by squared degree distance, keeps the first numShop, then works out real
     * distances in metres and sorts again by those. For example, with centre (43.46, -3.80) and a
     * shop at (43.47, -3.81), the distance column is 0.0001 + 0.0001 = 0.0002. The metre value is
     * Location.distanceTo truncated to int. mDataBase must already be open.
     */
    public ArrayList<TopupShop> getNearByShops(Integer numShop, Location center, boolean filterType)
    {
        ArrayList<TopupShop> topupShopArray = new ArrayList<>();
        String sql = "SELECT " + field_shop_table + ".*, ((" + field_shop_latitude + "-(" + center.getLatitude() + "))*(" + field_shop_latitude + "-(" + center.getLatitude() + "))) + (("
                + field_shop_longitude + " - (" + center.getLongitude() + "))*(" + field_shop_longitude + " - (" + center.getLongitude() + "))) as distance FROM " + field_shop_table;
        if (filterType)
        {
            // When filterType is set, only rows whose type equals one of the two ShopsManager
            // description constants are kept.
            sql += " WHERE " + field_shop_type + " = '" + ShopsManager.kDescripcionTotem + "' OR " + field_shop_type + " = '" + ShopsManager.kDescripcionMaquina + "'";
        }

        sql += " ORDER BY distance ASC LIMIT " + numShop;

        Cursor cursor = mDataBase.rawQuery(sql, null);

        if (cursor.moveToFirst())
        {
            do
            {
                int idName = cursor.getColumnIndex(field_shop_name);
                int idStreet = cursor.getColumnIndex(field_shop_street);
                int idType = cursor.getColumnIndex(field_shop_type);
                int idLatitude = cursor.getColumnIndex(field_shop_latitude);
                int idLongitude = cursor.getColumnIndex(field_shop_longitude);
                TopupShop shop = new TopupShop(cursor.getString(idName), cursor.getString(idStreet), cursor.getString(idType), cursor.getDouble(idLatitude), cursor.getDouble(idLongitude));
                // The SQL ranking treats a degree of latitude and a degree of longitude as equal,
                // so the list is sorted again by the metre distance stored here.
                shop.setDistance((int)center.distanceTo(shop.getLocation()));
                topupShopArray.add(shop);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Collections.sort is stable, so shops at the same metre distance keep the order the SQL
        // query returned.
        Collections.sort(topupShopArray, new Comparator<TopupShop>() {
            @Override
            public int compare(TopupShop topupShop, TopupShop t1) {
                return topupShop.getDistance().compareTo(t1.getDistance());
            }
        });

        return topupShopArray;
    }
}
