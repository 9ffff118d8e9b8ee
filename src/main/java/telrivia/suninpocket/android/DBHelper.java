/*
 * Opens the app's SQLite database file through SQLiteOpenHelper and, when the file is first
 * created, builds two tables: QPIGS holds a row of numeric readings per DATE plus an ON_SERVER
 * value, and EVENTS holds a DATE with a text CODE. The public constants give other code the table
 * and column names, so queries should use them rather than literals.
 */
package telrivia.suninpocket.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper 
{
	public final static String TABLE_QPIGS = "QPIGS";
	public final static String TABLE_EVENTS = "EVENTS";
	/**
	 * Both tables use the ID and DATE column names.
	 */
	public final static String ID = "ID";
	public final static String DATE = "DATE";
	public final static String CODE = "CODE";
	public final static String ON_SERVER = "ON_SERVER";
	public final static String BBB_B = "BBB_B";
	public final static String CC_C = "CC_C";
	public final static String DDD_D = "DDD_D";
	public final static String EE_E = "EE_E";
	public final static String FFFF = "FFFF";
	public final static String GGGG = "GGGG";
	public final static String HHH = "HHH";
	public final static String III = "III";
	public final static String JJ_JJ = "JJ_JJ";
	public final static String KKK = "KKK";
	public final static String OOO = "OOO";
	public final static String TTTT = "TTTT";
	public final static String EEEE = "EEEE";
	public final static String UUU_U = "UUU_U";
	public final static String WW_WW = "WW_WW";
	public final static String PPPPP = "PPPPP";
	public final static String B0 = "B0";
	public final static String B1 = "B1";
	public final static String B2 = "B2";
	public final static String B3 = "B3";
	public final static String B4 = "B4";
	public final static String B5 = "B5";
	public final static String B6 = "B6";
	public final static String B7 = "B7";
	public final static String B8 = "B8";
	public final static String B9 = "B9";
	public final static String B10 = "B10";
	public final static String MMMMM = "MMMMM";

	public static final String DB_NAME = "PocketSun.db";
    /**
     * SQLiteOpenHelper compares this value with the version stored in an existing file and calls
     * onUpgrade, not onCreate, when this value is higher. Schema changes made only in onCreate
     * therefore reach newly created database files alone.
     */
    public static final int DB_VER = 1;

    public DBHelper(Context context) 
    {
        // A null cursor factory makes queries return the default cursor type.
        super(context, DB_NAME, null, DB_VER);
    }

    /**
     * Runs only when the database file does not yet exist, on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    @Override
    public void onCreate(SQLiteDatabase db) 
    {
        db.execSQL("CREATE TABLE " + TABLE_QPIGS + "("+ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+DATE+" INTEGER,"+BBB_B+" REAL,"+CC_C+" REAL,"+DDD_D+" REAL,"+EE_E+" REAL,"+FFFF+" INTEGER,"+GGGG+" INTEGER,"+HHH+" INTEGER,"+III+" INTEGER,"+JJ_JJ+" REAL,"+KKK+" INTEGER,"+OOO+" INTEGER,"+TTTT+" INTEGER,"+EEEE+" INTEGER,"+UUU_U+" REAL,"+WW_WW+" REAL,"+PPPPP+" INTEGER,"+B0+" INTEGER,"+B1+" INTEGER,"+B2+" INTEGER,"+B3+" INTEGER,"+B4+" INTEGER,"+B5+" INTEGER,"+B6+" INTEGER,"+B7+" INTEGER,"+B8+" INTEGER,"+B9+" INTEGER,"+B10+" INTEGER,"+MMMMM+" INTEGER,"+ON_SERVER+" NUMERIC);");
        db.execSQL("CREATE TABLE " + TABLE_EVENTS + "("+ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+DATE+" INTEGER,"+CODE+" TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
    {
    }

}
