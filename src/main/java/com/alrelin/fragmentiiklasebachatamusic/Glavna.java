package com.alrelin.fragmentiiklasebachatamusic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** The launcher activity, which the notifications open: it starts the radio service. */
public class Glavna extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startService(new Intent(this, SvcNotif.class));
	}
}
