package com.alrelin.fragmentiiklasebachatamusic;

import android.os.Handler;
import android.os.Looper;

/** A one-shot timer on the main looper: when it runs out no sound came, and the service stops as for a failed stream. */
public class timerKlasa {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable istekao;

	public timerKlasa(final SvcNotif servis) {
		istekao = new Runnable() {
			public void run() {
				servis.zaustaviPlayer();
				servis.posaljiBroadcast();
			}
		};
	}

	public void pokreniTimer(int sekunde) {
		handler.removeCallbacks(istekao);
		handler.postDelayed(istekao, sekunde * 1000L);
	}

	public void ugasiTimer() {
		handler.removeCallbacks(istekao);
	}
}
