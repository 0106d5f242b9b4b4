/*
 * Runs the app's service under Robolectric and checks it from outside: tests send the broadcasts
 * it reacts to and read back the broadcasts, toasts, notifications, volumes and ringtone it
 * produces. Sound comes from the stub StationServer on the loopback port, or from a socket that
 * never answers. The MultiPlayer stub decodes on its own thread, so tests wait in real time while
 * idling the main looper, and use idleFor to advance the service's timers. SvcNotif's static
 * fields outlive a test and are reset in setUp; tearDown destroys the service, closes the server
 * and waits for the player threads.
 */
package com.alrelin.fragmentiiklasebachatamusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.imt.technomusicfree.R;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stationserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class RadioAppTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by service(), so tearDown can destroy that test's service before the next test builds
	 * its own.
	 */
	private ServiceController<SvcNotif> controller;
	private SvcNotif svc;
	/**
	 * Set only by tests that start the stub station; tearDown closes it so the port is free for
	 * the next test's bind.
	 */
	private StationServer server;

	@Before
	public void setUp() {
		// SvcNotif keeps this state in static fields that survive from one test to the next, so
		// every test starts from these values.
		SvcNotif.playStatus = null;
		SvcNotif.mojaKontrolnaPromenljivaDaLiImaZvuka = false;
		SvcNotif.svirao_pa_pozvan = SvcNotif.svirao_offhook = false;
		SvcNotif.curVolume_OFFHOOK = 0;
		SvcNotif.ringtone = null;
		// Every test starts online; the offline tests call network(false) before creating the
		// service.
		network(true);
	}

	@After
	public void tearDown() throws InterruptedException {
		if (controller != null) controller.destroy();
		if (server != null) server.close();
		// Player threads are named MultiPlayer; waiting up to 5 s for each one keeps a finished
		// test's playback from calling back during the next test.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("MultiPlayer")) t.join(5000);
	}

	/** The host's part: a device whose WIFI and MOBILE networks are connected or not. */
	static void network(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both network types get the same state, so code that checks either WIFI or MOBILE sees
		// the same answer.
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
					: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected ? NetworkInfo.State.CONNECTED
					: NetworkInfo.State.DISCONNECTED);
			// Written by reflection because NetworkInfo has no public setter for the type name, so
			// code that reads getTypeName sees WIFI or MOBILE.
			ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
			shadowOf(cm).setNetworkInfo(type, info);
		}
	}

	static StationServer stationServer() throws java.io.IOException {
		// Serves the files in stubs/stanice, relative to the working directory, on the port that
		// the shipped station URLs use, and stops by itself after 60 s.
		return new StationServer(new File("stubs/stanice"), StationServer.PORT, 60).start();
	}

	private SvcNotif service() {
		// Only create() is called, with no start command, so the tests reach the service through
		// its broadcast actions.
		controller = Robolectric.buildService(SvcNotif.class).create();
		return svc = controller.get();
	}

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		// sendBroadcast only queues the delivery on the main looper; idling it runs the receivers
		// before the test checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void play(int id) {
		send(new Intent(SvcNotif.ACT_PLAY_URL).putExtra("idStaniceZaPlay", id));
	}

	/**
	 * Scans every broadcast since the last clearBroadcastIntents, so a match can also come from an
	 * earlier play in the same test.
	 */
	private boolean sent(String action, String key, String value) {
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (action.equals(i.getAction()) && value.equals(i.getStringExtra(key))) return true;
		return false;
	}

	private boolean said(String msg) {
		return sent("tralalajko", "some_msg", msg);
	}

	/** Runs the main looper while the player's thread works, until the condition holds (10 s at most). */
	private void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// 100 rounds of 100 ms make the 10 s bound. The real sleep lets the player and server
		// threads work, and idle delivers what they posted to the main looper.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private void idleFor(long ms) {
		// Advances the looper's clock and runs the delayed messages due in that span without real
		// waiting, so timers of several seconds are tested at once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void launchStartsTheServiceWhoseNotificationOpensGlavna() {
		Robolectric.buildActivity(Glavna.class).setup();
		assertEquals(SvcNotif.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The pending intent of the service's notification must lead back to Glavna.
		Intent opens = shadowOf(service().notifikacija.contentIntent).getSavedIntent();
		assertEquals(Glavna.class.getName(), opens.getComponent().getClassName());
	}

	@Test
	public void playsMp3OverHttpAndAacOverIcyWithTheirMetadata() throws Exception {
		server = stationServer();
		service();
		String[] names = app.getResources().getStringArray(R.array.imena_stanica);
		// The stub server's StreamTitle is the name of the file it serves, so these names are the
		// titles expected for station ids 0 and 1.
		String[] files = { "techno.mp3", "minimal.aac" };
		for (int id = 0; id < 2; id++) {
			// Cleared for each station; otherwise sent() would still find station 0's messages
			// when checking station 1.
			shadowOf(app).clearBroadcastIntents();
			play(id);
			// Checked without waiting, as this message goes out while the play intent is handled
			// on the main looper.
			assertTrue(said("StanicaStartovana"));
			waitUntil(() -> said("StanicaAktivna"));
			String file = files[id];
			// The title arrives only after the first metadata block, which the server sends after
			// METAINT bytes: 16000 bytes at 16000 bytes per second is about 1 s.
			waitUntil(() -> sent("informacije_o_streamu", "stream_title", file));
			assertEquals(file, SvcNotif.vrednostZaPrikaz);
			// Inflates the custom view of the only active notification to read the texts it shows.
			View custom = notifications().getActiveNotifications()[0].getNotification().contentView.apply(app, null);
			assertEquals(names[id], text(custom, R.id.ime_stanice));
			assertEquals(file, text(custom, R.id.info_stanice));
			assertEquals(SvcNotif.PlayStatus.PLAY, SvcNotif.vratiPlayStatus());
			assertTrue(SvcNotif.DaLiSvira() && SvcNotif.vratiPlayStatusAudio());
		}
		assertSame(svc, ((SvcNotif.LocalBinder) svc.onBind(new Intent())).getService());
	}

	@Test
	public void stopEndsThePlaybackAndSoundInTimeDisarmsTheTimer() throws Exception {
		server = stationServer();
		service();
		play(0);
		waitUntil(() -> said("StanicaAktivna"));
		// 11 s of looper time passes the 10 s no-sound timer, and no stop broadcast shows that
		// sound arriving disarmed it.
		idleFor(11000);
		assertFalse(said("StanicaZaustavljena"));
		send(new Intent(SvcNotif.ACT_STOP_PLAYER));
		// Awaited rather than checked at once, as the playing thread leaves its decode loop in its
		// own time.
		waitUntil(() -> said("StanicaZaustavljena"));
		assertEquals(SvcNotif.PlayStatus.STOP, SvcNotif.vratiPlayStatus());
		assertFalse(SvcNotif.DaLiSvira());
		assertEquals(0, notifications().getActiveNotifications().length);
	}

	@Test
	public void anUnknownStationIsNotPlayed() {
		service();
		// Id 99 has no row, so the lookup gives an empty stream and the service neither announces
		// a start nor sets a play status.
		play(99);
		assertFalse(said("StanicaStartovana"));
		assertNull(SvcNotif.vratiPlayStatus());
	}

	@Test
	public void lookupFindsTheShippedStationsAndNoOther() {
		DatabaseRadioStanica db = new DatabaseRadioStanica(app);
		assertEquals(app.getResources().getStringArray(R.array.imena_stanica)[1], db.vratiStanicuSaId_ijem(1).IME);
		assertTrue(db.vratiStanicuSaId_ijem(0).STREAM.startsWith("http://localhost:" + StationServer.PORT));
		// The shipped list has no station with id 2, so its STREAM stays empty.
		assertEquals("", db.vratiStanicuSaId_ijem(2).STREAM);
		db.close();
	}

	@Test
	public void offlineShowsAToastThenStops() {
		network(false);
		service();
		play(0);
		// The toast shows at once, but the stop broadcast comes only after a delay of at most 500
		// ms of looper time.
		assertEquals(app.getString(R.string.nema_interneta), ShadowToast.getTextOfLatestToast());
		assertFalse(said("StanicaZaustavljena"));
		idleFor(500);
		assertTrue(said("StanicaZaustavljena"));
	}

	@Test
	public void aStationThatIsNotThereGivesAPlayerExceptionAndNoTimer() throws Exception {
		service();
		// No server is started, so the connection to the station's port is refused and the player
		// reports an exception; 11 s later, no stop shows that no no-sound timer was left running.
		play(0);
		waitUntil(() -> said("Player exception"));
		idleFor(11000);
		assertFalse(said("StanicaZaustavljena"));
	}

	/** A station server that takes the connection and never answers. */
	private static ServerSocket silentStation() throws java.io.IOException {
		ServerSocket silent = new ServerSocket();
		// Reuse lets it bind a port that an earlier test has just closed. accept is never called,
		// so the client's connection waits in the backlog and no answer ever comes.
		silent.setReuseAddress(true);
		silent.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), StationServer.PORT));
		return silent;
	}

	private Intent alarm() {
		// Gives the MediaPlayer shadow a 5 s sound for the default alarm URI, so the alarm
		// ringtone can be played.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
				new ShadowMediaPlayer.MediaInfo(5000, 0));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		// The pusten_iz_alarma extra turns this into an alarm start, the case the ringtone tests
		// below use.
		return new Intent(SvcNotif.ACT_PLAY_URL).putExtra("idStaniceZaPlay", 0).putExtra("pusten_iz_alarma", 5);
	}

	@Test
	public void noSoundWithinTenSecondsStopsThePlayer() throws Exception {
		try (ServerSocket silent = silentStation()) {
			service();
			play(0);
			// Nothing stops at 9.9 s and the stop comes at 10 s, so the no-sound bound is 10 s
			// from the play.
			idleFor(9900);
			assertFalse(said("StanicaZaustavljena"));
			idleFor(100);
			assertTrue(said("StanicaZaustavljena"));
		}
	}

	@Test
	public void alarmWithoutStreamRingsAndItsDialogStopsTheRingtone() {
		// Built before going offline; offline, the alarm rings at once and opens DijalogAktivnost,
		// whose button must stop the ringtone.
		Intent alarm = alarm();
		network(false);
		service();
		send(alarm);
		assertTrue(SvcNotif.ringtone.isPlaying());
		Intent dialog = shadowOf(app).getNextStartedActivity();
		assertEquals(DijalogAktivnost.class.getName(), dialog.getComponent().getClassName());
		DijalogAktivnost activity = Robolectric.buildActivity(DijalogAktivnost.class, dialog).setup().get();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(SvcNotif.ringtone.isPlaying());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void alarmWithNoSoundFourSecondsAfterTheStartRingsInsteadOfTheTimer() throws Exception {
		try (ServerSocket silent = silentStation()) {
			service();
			send(alarm());
			// For an alarm start the check comes at 4 s: no ringtone at 3.9 s, ringing at 4 s.
			// Another 10 s brings no stop, so the 10 s timer did not run as well.
			idleFor(3900);
			assertNull(SvcNotif.ringtone);
			idleFor(100);
			assertTrue(SvcNotif.ringtone.isPlaying());
			idleFor(10000);
			assertFalse(said("StanicaZaustavljena"));
		}
	}

	@Test
	public void callsMuteTheSoundAndRaiseItBackAfterwards() throws Exception {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		// Music volume 2 is the level the service must restore after each call.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
		server = stationServer();
		service();
		// A call while nothing plays leaves the volume alone.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "123");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE, "");
		play(0);
		waitUntil(() -> said("StanicaAktivna"));
		// Ringing and answered calls both mute the music. After the call, the volume comes back in
		// steps: still below 2 one second later, then back to 2.
		for (int call : new int[] { TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK }) {
			phone.setCallState(call, "123");
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
			phone.setCallState(TelephonyManager.CALL_STATE_IDLE, "");
			idleFor(1000);
			assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) < 2);
			waitUntil(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 2);
		}
		// A device that holds the volume lower (a headset's safe limit) ends the rise there.
		shadowOf(audio).setStreamMaxVolume(1);
		// With the maximum at 1 the rise cannot reach 2, and the check is that the raising thread,
		// named pojacavanje, still ends within waitUntil's 10 s.
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "123");
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE, "");
		idleFor(1000);
		waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("pojacavanje")));
	}

	@Test
	public void foregroundNotificationShowsChangesAndHides() {
		service();
		// Each action is checked through the last notification the service put in the foreground,
		// and hiding must stop the foreground state.
		send(new Intent(SvcNotif.ACT_show_NOTIF));
		Notification shown = shadowOf(svc).getLastForegroundNotification();
		assertEquals(app.getString(R.string.app_name), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		send(new Intent(SvcNotif.ACT_TEXT).putExtra("TEXT1", "Artist").putExtra("TEXT2", "Station"));
		Notification changed = shadowOf(svc).getLastForegroundNotification();
		assertEquals("Artist", changed.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Station", changed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		send(new Intent(SvcNotif.ACT_hide_NOTIF));
		assertTrue(shadowOf(svc).isForegroundStopped());
	}

	@Test
	public void widgetTapPlaysTheTappedStationOrStopsTheSound() {
		// A tap with BR_ZVUKA starts the service and broadcasts a play for that station. Once
		// sound is flagged, a tap with no extra broadcasts a stop instead.
		new WidgetSoundPlayReceiver().onReceive(app, new Intent().putExtra("BR_ZVUKA", 1));
		assertEquals(SvcNotif.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		Intent sent = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(SvcNotif.ACT_PLAY_URL, sent.getAction());
		assertEquals(1, sent.getIntExtra("idStaniceZaPlay", -1));
		SvcNotif.mojaKontrolnaPromenljivaDaLiImaZvuka = true;
		new WidgetSoundPlayReceiver().onReceive(app, new Intent());
		assertEquals(SvcNotif.ACT_STOP_PLAYER, shadowOf(app).getBroadcastIntents().get(1).getAction());
	}
}
