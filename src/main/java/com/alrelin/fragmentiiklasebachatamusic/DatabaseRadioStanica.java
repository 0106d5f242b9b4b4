/*
 * Keeps the radio stations in a SQLite table, filled once from two parallel string arrays, and
 * looks up one station's name and stream URL by row id.
 */
package com.alrelin.fragmentiiklasebachatamusic;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.imt.technomusicfree.R;

/** The station database, filled on creation from the station list in res/values, ids from 0. */
public class DatabaseRadioStanica extends SQLiteOpenHelper {

	public static class Stanica {
		public String IME = "";
		public String STREAM = "";
	}

	private final Context mContext;

	public DatabaseRadioStanica(Context context) {
		// onCreate runs only when stanice.db does not exist yet, so the table keeps the arrays as
		// they were when the database was first opened.
		super(context, "stanice.db", null, 1);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE stanice (_id INTEGER PRIMARY KEY, ime TEXT, stream TEXT)");
		String[] imena = mContext.getResources().getStringArray(R.array.imena_stanica);
		String[] streamovi = mContext.getResources().getStringArray(R.array.streamovi_stanica);
		// Row ids are the array indexes, so id 0 is the first name; the stream array must be at
		// least as long as the name array, or this loop throws.
		for (int i = 0; i < imena.length; i++)
			db.execSQL("INSERT INTO stanice VALUES (?, ?, ?)", new Object[] { i, imena[i], streamovi[i] });
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** The station with this id; one with an empty STREAM when there is none. */
	public Stanica vratiStanicuSaId_ijem(int id) {
		Stanica stanica = new Stanica();
		// The id is bound as text, and SQLite converts it to a number when comparing it with the
		// INTEGER key, so "1" finds row 1.
		Cursor c = getReadableDatabase().rawQuery("SELECT ime, stream FROM stanice WHERE _id = ?",
				new String[] { String.valueOf(id) });
		if (c.moveToFirst()) {
			stanica.IME = c.getString(0);
			stanica.STREAM = c.getString(1);
		}
		c.close();
		return stanica;
	}
}
