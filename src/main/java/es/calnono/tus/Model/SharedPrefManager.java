/*
 * Wraps the app's default SharedPreferences as one shared instance. It stores the recorded
 * versions of the timetable and shop databases, the GTFS timestamp sent with download requests,
 * and the next-update dates for shops, lost objects and fares. Each setter writes its key at once
 * with commit.
 */
package es.calnono.tus.Model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPrefManager {

    private static SharedPrefManager mInstance = null;
    private Context mContext = null;
    SharedPreferences mPreferences;

    /**
     * The first caller's context is the one kept, and it is used to open the default preferences.
     */
    static public SharedPrefManager getInstance(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new SharedPrefManager(context);
        }

        return mInstance;
    }

    private SharedPrefManager(Context context)
    {
        mContext = context;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public Integer getDataBaseVersion() {
        // Falls back to 1 when nothing has been stored yet.
        return mPreferences.getInt("databaseVersion", 1);
    }

    public void setDataBaseVersion(Integer databaseVersion) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt("databaseVersion", databaseVersion);
        // commit writes synchronously on the calling thread. Its boolean result is not checked.
        editor.commit();
    }


    public String getGTFSTimeStamp() {
        // Falls back to a fixed default timestamp until a download has stored a newer one.
        return mPreferences.getString("GTFSTimeStamp", "20180630000001");
    }

    public void setGTFSTimeStamp(String timeStamp) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("GTFSTimeStamp", timeStamp);
        editor.commit();
    }

    public Integer getShopDataBaseVersion() {
        return mPreferences.getInt("shopDatabaseVersion", 1);
    }

    public void setShopDataBaseVersion(Integer databaseVersion) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt("shopDatabaseVersion", databaseVersion);
        editor.commit();
    }

    public String getShopDateNextUpdate() {
        // The three next-update dates return null until they have been set, so callers must handle
        // that case.
        return mPreferences.getString("shopDateNextUpdate", null);
    }

    public void setShopDateNextUpdate(String date) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("shopDateNextUpdate", date);
        editor.commit();
    }

    public String getLostobjectsDateNextUpdate() {
        return mPreferences.getString("lostobjectsDateNextUpdate", null);
    }

    public void setLostobjectsDateNextUpdate(String date) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("lostobjectsDateNextUpdate", date);
        editor.commit();
    }

    public String getFaresDateNextUpdate() {
        return mPreferences.getString("faresDateNextUpdate", null);
    }

    public void setFaresDateNextUpdate(String date) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("faresDateNextUpdate", date);
        editor.commit();
    }
}
