/*
 * Runs the app as a device would and prints what it does. It starts the stub station server and
 * the network, launches Glavna, and builds the service that Glavna asked for. It then prints every
 * status and stream-information broadcast, and the notification texts whenever they change. A
 * widget tap plays the chosen station for 6 s, and a second tap stops it.
 */
package com.alrelin.fragmentiiklasebachatamusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;

import com.imt.technomusicfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stationserver.StationServer;

/**
 * The README's start, not a test: plays the host's part (station server, network, service creation, widget taps)
 * as Android would, and prints what the app's own classes do. Station: -Dstanica=N (default 0).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	private final Application app = RuntimeEnvironment.getApplication();
	private String shown = "";

	@Test
	public void run() throws Exception {
		// -Dstanica picks the station id; an id with no row plays nothing.
		int stanica = Integer.getInteger("stanica", 0);
		try (StationServer server = RadioAppTest.stationServer()) {
			RadioAppTest.network(true);
			Robolectric.buildActivity(Glavna.class).setup();
			// Built from the intent that Glavna started, then given one start command, as Android
			// would deliver it.
			Robolectric.buildService(SvcNotif.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
			IntentFilter filter = new IntentFilter("tralalajko");
			filter.addAction("informacije_o_streamu");
			app.registerReceiver(new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					System.out.println(intent.getAction() + ": " + intent.getExtras());
				}
			}, filter);
			System.out.println("Tap on the widget, station " + stanica);
			new WidgetSoundPlayReceiver().onReceive(app, new Intent().putExtra("BR_ZVUKA", stanica));
			// 6 s of real time lets the player connect and lets the first title block, about 1 s
			// in, reach the notification.
			run(6000);
			System.out.println("Tap on the widget again");
			new WidgetSoundPlayReceiver().onReceive(app, new Intent());
			run(2000);
		}
	}

	/** Runs the main looper for this long, printing the custom notification when it changes. */
	private void run(long ms) throws InterruptedException {
		// Real time with 100 ms sleeps, so the player and server threads can run, with the main
		// looper idled each round to deliver what they post.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(100)) {
			shadowOf(Looper.getMainLooper()).idle();
			String now = "(none)";
			for (StatusBarNotification n : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
				View view = n.getNotification().contentView.apply(app, null);
				now = RadioAppTest.text(view, R.id.ime_stanice) + " | " + RadioAppTest.text(view, R.id.info_stanice);
			}
			// Prints only on a change, so each state gives one line instead of one per round.
			if (!now.equals(shown)) System.out.println("Notification: " + (shown = now));
		}
	}
}
