package com.alrelin.fragmentiiklasebachatamusic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.imt.technomusicfree.R;

/** Opened when the alarm falls back to the ringtone: its one button stops the ringtone and closes it. */
public class DijalogAktivnost extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(R.string.alarm_poruka)
				.setCancelable(false)
				.setPositiveButton(R.string.alarm_dugme, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (SvcNotif.ringtone != null) SvcNotif.ringtone.stop();
						finish();
					}
				}).show();
	}
}
