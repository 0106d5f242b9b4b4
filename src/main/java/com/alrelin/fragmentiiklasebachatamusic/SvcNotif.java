package com.alrelin.fragmentiiklasebachatamusic;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.imt.technomusicfree.R;
import com.spoledge.aacdecoder.IcyURLStreamHandler;
import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class SvcNotif extends Service implements PlayerCallback {

	/**
	 * Of these states, only PLAY (playerStarted) and STOP (playerStopped) are ever assigned in
	 * this class.
	 */
	enum PlayStatus {
		PLAY, STOP, PAUSE, PREPARING
	}

	/**
	 * Created in onCreate and armed in PlayStart unless the start came from an alarm. It is
	 * disarmed when the first audio arrives, when the player stops or fails, and in
	 * posaljiBroadcast.
	 */
	private static timerKlasa tk;
	public final static boolean DEBUG = false;
	/**
	 * These action strings are the ones the receiver registered in onCreate filters on.
	 */
	public static final String ALARM_NO_STREAM = "com.imt.technomusicfree.ALARM_NO_STREAM";
	public static final String ACT_PLAY_URL = "com.imt.technomusicfree.ACT_PLAY_URL";
	public static final String ACT_STOP_PLAYER = "com.imt.technomusicfree.ACT_STOP_PLAYER";
	public static final String TEST_STREAM = "com.imt.technomusicfree.TEST_STREAM";
	public static final String ACT_hide_NOTIF = "com.imt.technomusicfree.hideNOTIFICATION";
	public static final String ACT_show_NOTIF = "com.imt.technomusicfree.showNOTIFICATION";
	public static final String ACT_TEXT = "com.imt.technomusicfree.showTEXT";
	public static final String ACT_showALARM_NOTIF = "com.imt.technomusicfree.showALARMNOTIFICATION";
	public static final String PODESI_DUGME = "com.imt.technomusicfree.PODESI_DUGME";
	public static final String setujIndikatorZaAlarm = "com.imt.technomusicfree.setujIndikatorZaAlarm";
	/**
	 * Static so that each call to PlayALarmLocal can stop the ringtone started by the previous one
	 * before playing a new one.
	 */
	public static Ringtone ringtone=null;
	/**
	 * Records whether sound was flowing when the phone started ringing. The idle state uses it,
	 * together with svirao_offhook, to decide whether to restore the volume.
	 */
	public static boolean svirao_pa_pozvan;
	public static boolean svirao_offhook;
	public static boolean showing=false;
	public int maksimalnaJacina;
	private static final int ID_NOTIFIKACIJE = 37;
	/**
	 * -1 means no station is playing. A play request sets it to the requested id, and the stop and
	 * exception callbacks reset it.
	 */
	public static int idTrenutneStaniceIzServisa=-1;
	/**
	 * Last requested station id. It is kept after a stop and is used to look up the station name
	 * for the notification.
	 */
	public static int prethodnopustena = -1;
	/**
	 * Display text: "-----" when stopped, otherwise the stream title, else the stream URL, else
	 * the untitled string, as chosen in playerMetadata.
	 */
	public static String vrednostZaPrikaz="-----";
	private AudioManager AudioMojManager;
	private MultiPlayer uniPlayer;
	public CallStateListener callStateListener;

	public static NotificationCompat.Builder mojBuilder;

	public int curVolume;
	/**
	 * Volume captured when a call is answered. postepenoPojacavaj restores to the larger of this
	 * value and curVolume.
	 */
	public static int curVolume_OFFHOOK=0;
	private Context mContext;

	/**
	 * Becomes true once the player delivers PCM, and is cleared by playerStopped and
	 * playerException. It is volatile so that a write from another thread is seen by the waiting
	 * loop in PlayStart.
	 */
	public static volatile boolean mojaKontrolnaPromenljivaDaLiImaZvuka;
	private SharedPreferences mPreferences = null;

	private Notification mNotification = null;
	@SuppressWarnings("unused")
	private boolean timerStop = false;
	private static final String TAG = "MusicService";
	public static PlayStatus playStatus;
	public static boolean playStatusAudio = false;

	private Handler uiHandler;
	private NotificationManager mNM;

	public static String[][] stationInfo;
	String stream_title = "";
	String stream_url = "";
	String stream_zanr = "";
	public String lastUrl = "";
	public Notification notifikacija;
	String ime_stanice;

	SvcNotif servis;

	/**
	 * Returns false before any player callback, because playStatus is still null then.
	 */
	public static boolean DaLiSvira() {
		return playStatus == PlayStatus.PLAY;
	}

	/**
	 * Returns true if any WIFI or MOBILE network is both connected and available. It returns false
	 * when the connectivity service is missing.
	 */
	public boolean isOnline() {
		boolean connected = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			for (NetworkInfo ni : cm.getAllNetworkInfo()) {
				if (ni.getTypeName().equalsIgnoreCase("WIFI")
						|| ni.getTypeName().equalsIgnoreCase("MOBILE"))
					if (ni.isConnected() && ni.isAvailable()) {
						connected = true;
					}
			}
			return connected;
		} else {
			return connected;
		}
	}

	@Override
	public void onCreate() {
		
		AudioMojManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// This starting volume is the target for postepenoPojacavaj until a ringing call
		// overwrites curVolume.
		curVolume =AudioMojManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		maksimalnaJacina=AudioMojManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		Log.i("poziv","Maksimalna jacina zvuka-->"+Integer.toString(maksimalnaJacina));
		servis = this;
		ime_stanice=getResources().getString(R.string.app_name);
		tk = new timerKlasa(servis);
		
		mNM =(NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		
	    
	    // This notification is built once here and then changed in place: playerMetadata edits its
	    // RemoteViews, and playerPCMFeedBuffer posts it under ID_NOTIFIKACIJE.
	    mojBuilder = new NotificationCompat.Builder(this)
	        .setContentTitle("")
	        .setContentText("")
	        .setSmallIcon(R.drawable.ic_notif);
		notifikacija=mojBuilder.build();
		
		Intent notificationIntent = new Intent(getApplicationContext(), Glavna.class);
	    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); 
	    // FLAG_CANCEL_CURRENT replaces any earlier pending intent that has the same request code
	    // 0.
	    PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	    notifikacija.contentIntent=contentIntent;
	    
	    RemoteViews contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notifikacija_za_radio);
	    notifikacija.contentView = contentView;
	    
	    
	    mojaKontrolnaPromenljivaDaLiImaZvuka = false;
	    
		if (uniPlayer == null) {
			// The service passes itself as the PlayerCallback, so every player event arrives at
			// the methods below.
			uniPlayer = new MultiPlayer(this,1000,500);
		}
		
		Log.i(TAG, "++OnCreate++");
		
		mContext = getApplicationContext();
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		stationInfo = new String[2][30];

		IntentFilter intf = new IntentFilter();
		intf.addAction(ACT_hide_NOTIF);
		intf.addAction(ACT_show_NOTIF);
		intf.addAction(ACT_TEXT);
		intf.addAction(ACT_showALARM_NOTIF);
		intf.addAction(ACT_PLAY_URL);
		intf.addAction(ACT_STOP_PLAYER);
		intf.addAction(ALARM_NO_STREAM);
		intf.addAction(TEST_STREAM);
		intf.addAction(PODESI_DUGME);
		intf.addAction(setujIndikatorZaAlarm);
		// From here on, each matching broadcast is dispatched by the receiver field at the end of
		// the class.
		this.registerReceiver(receiver, intf);
		
		callStateListener =new CallStateListener();
		tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		// Register a handler for icy:// stream URLs
		try {
			// The URL stream handler factory can be set only once per JVM, and a second call
			// throws an Error. That is why Throwable is caught. Returning null for other protocols
			// keeps the default handlers in use.
			URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
				public URLStreamHandler createURLStreamHandler(String protocol) {
					Log.d("oncreate",
							"Asking for stream handler for protocol: '"
									+ protocol + "'");
					if ("icy".equals(protocol))
						return new IcyURLStreamHandler();
					return null;
				}
			});
		} catch (Throwable t) {
			Log.w("oncreate",
					"Cannot set the ICY URLStreamHandler - maybe already set ? - "
							+ t);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("LocalService", "Received start id " + startId + ": " + intent);
		// With START_STICKY the system recreates the service after killing it. The intent is
		// ignored here because all the work arrives through broadcasts or binding.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Tears down in the reverse of onCreate: first the notification, then the receiver and the
		// call listener, and finally the player.
		super.onDestroy();
		showing=false;
		mNM.cancel(ID_NOTIFIKACIJE);
		unregisterReceiver(receiver);
		tm.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
		zaustaviPlayer();
	}

	@SuppressWarnings("deprecation")
	public void showNotification(String artist, String title, String station) {
		Log.i("svcNOTIF", "SowNotif");
		CharSequence text = getText(R.string.app_name);
		Log.i("svcNOTIFALARM", "SowNotif");

		mNotification = new Notification(R.drawable.ic_notif, text,
				System.currentTimeMillis());

		updateNotification();


	}

	@SuppressWarnings("deprecation")
	public void hideNotification() {
		showing=false;
		
		// stopForeground(true) removes the foreground notification. Setting mNotification to null
		// makes later ACT_TEXT updates do nothing until showNotification runs again.
		stopForeground(true);
		mNotification = null;
		Log.i("Svc-rec", "Mnotif=null");
	}

	@SuppressWarnings("deprecation")
	public void updateNotification() {
		updateNotification(getResources().getString(R.string.app_name),"","Ready..");
	}

	@SuppressWarnings("deprecation")
	public void updateNotification(String artist, String title, String station) {
		// Does nothing unless showNotification has created mNotification.
		if (mNotification != null) {


			NotificationManager nm = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);

			PendingIntent contentIntent;

			// A notification made with the plain constructor has a null contentIntent, so this
			// branch builds a pending intent that opens Glavna.
			if (mNotification.contentIntent == null) {
				contentIntent = PendingIntent.getActivity(
						mContext,
						0,
						new Intent(mContext, Glavna.class)
								.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
						PendingIntent.FLAG_UPDATE_CURRENT);
			} else {
				contentIntent = mNotification.contentIntent;
			}

			// For example, station "Ready.." with an empty title gives "Ready..", and with title
			// "X" it gives "Ready.. - X". A null station becomes "null".
			String contentText = String.valueOf(station)
					+ (title.length() > 0 ? (" - " + title) : "");
			Notification n = new NotificationCompat.Builder(this)
			        .setContentIntent(contentIntent)
			        .setSmallIcon(R.drawable.ic_launcher)
			        .setContentTitle(artist)
			        .setTicker(artist)
			        .setPriority(NotificationCompat.PRIORITY_HIGH)
			        .setWhen(System.currentTimeMillis())
			        .setAutoCancel(false)
			        .addAction(R.drawable.stop,"Stop",contentIntent)
			        .setContentText(contentText).build();
			
			
			 // Uses the same ID_NOTIFIKACIJE as notifikacija, so skloniNotifikaciju cancels
			 // whichever of the two is shown.
			 startForeground(ID_NOTIFIKACIJE,n);
			showing=true;
			Log.e("notif", artist+""+station);
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Lets clients that bind in the same process call the service instance directly.
	 */
	public class LocalBinder extends Binder {
		SvcNotif getService() {
			return SvcNotif.this;
		}
	}

	/**
	 * Picks the default alarm sound, falling back to the notification sound and then the ringtone.
	 * If a ringtone is obtained, it plays it and opens DijalogAktivnost. FLAG_ACTIVITY_NEW_TASK is
	 * required to start an activity from a service context.
	 */
	private void PlayALarmLocal() {
		Uri notification = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_ALARM);
		
		if (notification == null) {
			notification = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			if (notification == null) {
				notification = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			}
		}
		
		if (ringtone !=null) {
			ringtone.stop();
		}
		ringtone = RingtoneManager.getRingtone(getApplicationContext(),notification);
		
		if (ringtone !=null) {
			ringtone.play();

			Intent ii = new Intent(getApplicationContext(), DijalogAktivnost.class);
			ii.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(ii);

		} 

	}

	
	/**
	 * Set by the receiver when pusten_iz_alarma is 5. It makes PlayStart skip the timer and
	 * schedule a ringtone fallback.
	 */
	public boolean prekoAlarma=false;
	/**
	 * Set by playerMetadata and consumed by the next PCM feed, which then refreshes and posts the
	 * notification.
	 */
	public boolean trebaPrikazati=false;
	
	/**
	 * Blocks the calling thread, which is the receiver's thread for play requests, for at least
	 * one second. It keeps sleeping in 1000 ms steps until playerStopped or playerException clears
	 * the sound flag. An interrupt abandons the start.
	 */
	private void PlayStart(String url) {
		timerStop = false;
		zaustaviPlayer();

		// Wait until the previous stream has stopped producing sound
		do {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
			Log.i("poruka","--------------------------->zaglavljuje");
		} while (mojaKontrolnaPromenljivaDaLiImaZvuka);



		if (uniPlayer == null) {
			uniPlayer = new MultiPlayer(this,1000,500);

		}
		
		mojaKontrolnaPromenljivaDaLiImaZvuka=false;
		
		// Tells listeners that a station is starting. Exceptions from arming the timer or from the
		// broadcast are swallowed so that playback still starts.
		Intent i = new Intent("tralalajko").putExtra("some_msg","StanicaStartovana");
		Log.i("poruka","Iz servisa------------->stanica je startovana");
		try {
			if(!prekoAlarma)tk.pokreniTimer(10);
			servis.sendBroadcast(i);
		} catch (Exception e1) {
		}
		// Started once the timer is armed, so that a stream that fails at once disarms it.
		uniPlayer.playAsync(url);
		if (prekoAlarma){
		// After 4000 ms, if no PCM has arrived, the alarm falls back to the local ringtone so that
		// the user still hears an alarm.
		Handler hn = new Handler();
		hn.postDelayed(new Runnable() {
			public void run() {
				if (!mojaKontrolnaPromenljivaDaLiImaZvuka){
					Log.i("testiranje","---------->Poziva play alarm local");
					PlayALarmLocal();
					prekoAlarma = false;
				}
			}
		}, 4000);
		}
	
	}

	/**
	 * Only sets PLAY. The sound flag waits for the first PCM buffer in playerPCMFeedBuffer.
	 */
	public void playerStarted() {

		Log.e("PLAYER", "started");
		
		playStatus = PlayStatus.PLAY;
		
		
		

	}
	public void PosaljiPocetniBroadcast(){
	}
	

	/**
	 * Resets the shared playback state, cancels the notification and broadcasts
	 * StanicaZaustavljena. prethodnopustena is kept.
	 */
	public void playerStopped(int sessionId) {

		tk.ugasiTimer();
		trebaPrikazati=false;
		skloniNotifikaciju();
		Log.i("testiranje","prosao je ovde---------> zove ugasiNotifikaciju");
		Log.i("poruka","iz callback-a salje da je zaustavljen");
			Log.e("PLAYER", "stopped");
			playStatus = PlayStatus.STOP;
			idTrenutneStaniceIzServisa=-1;
			mojaKontrolnaPromenljivaDaLiImaZvuka = false;
			vrednostZaPrikaz="-----";
			
			Intent i = new Intent("tralalajko").putExtra("some_msg","StanicaZaustavljena");
			sendBroadcast(i);
			Log.i("poruka","poruka je poslata da je player zaustavljen");

		
	}

	/**
	 * Performs the same reset as playerStopped and broadcasts "Player exception" instead, but
	 * leaves playStatus unchanged.
	 */
	public void playerException(Throwable t) {
		vrednostZaPrikaz="-----";
		Intent i = new Intent("tralalajko").putExtra("some_msg",
				"Player exception");
		sendBroadcast(i);
		idTrenutneStaniceIzServisa=-1;
		mojaKontrolnaPromenljivaDaLiImaZvuka = false;
		 tk.ugasiTimer();
		trebaPrikazati=false;
		skloniNotifikaciju();
		Log.i("poruka","poruka je poslata da je player bacio izuzetak");
	}

	public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs,
			int audioBufferCapacityMs) {
		playStatusAudio = isPlaying;
		Log.i("provera", "playerPCMFeedBuffer");

			
			// The flag is false only for the first buffer after a start, so StanicaAktivna is
			// broadcast and the timer is disarmed once per start.
			if(!mojaKontrolnaPromenljivaDaLiImaZvuka){
				Log.i("poruka", "poruka je poslata da je player pusten");
				Intent readyIntent = new Intent("tralalajko").putExtra("some_msg","StanicaAktivna");
				tk.ugasiTimer();
				sendBroadcast(readyIntent);
	
			}
			
			
			
			mojaKontrolnaPromenljivaDaLiImaZvuka = true;

			// Runs only after metadata has arrived. It looks up the station name by
			// prethodnopustena, posts the edited notifikacija and broadcasts the title, URL and
			// genre with action "informacije_o_streamu".
			if (trebaPrikazati)
			{	
				trebaPrikazati=false;
				DatabaseRadioStanica dbrs = new DatabaseRadioStanica(getApplicationContext());
				ime_stanice=dbrs.vratiStanicuSaId_ijem(prethodnopustena).IME;
				dbrs.close();
				notifikacija.tickerText=getResources().getString(R.string.app_name);
				notifikacija.contentView.setTextViewText(R.id.ime_stanice, ime_stanice);
				Log.i("testiranje","updateuje tekst");
				mNM.notify(ID_NOTIFIKACIJE, notifikacija);

				Intent br_intent = new Intent();
				br_intent.putExtra("stream_title", stream_title);
				br_intent.putExtra("stream_url", stream_url);
				br_intent.putExtra("stream_zanr", stream_zanr);
				br_intent.setAction("informacije_o_streamu");
				mContext.sendBroadcast(br_intent);
				Log.i("testiranje","prosao je ovde---------> zove prikaziNotifikaciju");

			}
	}

	public void playerMetadata(String key, String value) {
		// Each key group overwrites its field, so the latest value wins. For example, StreamTitle
		// "A" displays "A". If only icy-url "u" is known, "u" is displayed, and if neither is
		// known the untitled string is shown.
		if (("StreamTitle".equals(key)) || ("icy-name".equals(key))
				|| ("icy-description".equals(key))) {
			stream_title = value;
		}
		else if (("StreamUrl".equals(key)) || ("icy-url".equals(key))) {
			stream_url = value;
		}
		else if ("icy-genre".equals(key)) {
			stream_zanr = value;
		}
		
		else Log.i("informacije","nema informacija");
		
		if (!stream_title.equals(""))vrednostZaPrikaz=stream_title;
		else if (!stream_url.equals(""))vrednostZaPrikaz=stream_url;
		else  vrednostZaPrikaz=getResources().getString(R.string.untitled);
		
		// This only edits the RemoteViews. The change becomes visible when playerPCMFeedBuffer
		// next posts the notification.
		notifikacija.contentView.setTextViewText(R.id.info_stanice, vrednostZaPrikaz);
		notifikacija.contentView.setTextViewText(R.id.ime_stanice, ime_stanice);
		
	
		trebaPrikazati=true;

	}

	public static boolean vratiPlayStatusAudio() {
		return playStatusAudio;
	}


	public static PlayStatus vratiPlayStatus() {
		return playStatus;
	}
	
	/**
	 * Clears the metadata so that the next stream starts blank. Any exception from stop is
	 * swallowed so that PlayStart and onDestroy continue.
	 */
	public void zaustaviPlayer(){
		vrednostZaPrikaz="-----";
		stream_title = "";
		stream_url = "";
		stream_zanr = "";
		
		try{uniPlayer.stop();
		Log.i("rekurzija","rekurzija");}
		catch (Exception e){
			
		}
		
		
		Log.i("poruka","iz callback-a salje da je zaustavljen");
		
	}
 /**
  * Cancels the notification by id and swallows any exception.
  */
 public void skloniNotifikaciju(){
	 
	 try{
		
			 mNM.cancel(ID_NOTIFIKACIJE);
		 
		
		
	 }
		 catch (Exception e){
		      
		 }
		 }
 /**
  * Runs 500 ms after an offline play request to report the stopped state and disarm the timer.
  */
 public void posaljiBroadcast(){
		vrednostZaPrikaz="-----";
		
			Intent i = new Intent("tralalajko").putExtra("some_msg","StanicaZaustavljena");
			sendBroadcast(i);
			trebaPrikazati=false;
			Log.i("poruka","poruka je poslata da je player zaustavljen");
			tk.ugasiTimer();
}
	/**
	 * Raises STREAM_MUSIC by 1 every 500 ms until it reaches curVolume. For example, going from 0
	 * to 3 sets 1, 2 and 3, taking about 1.5 s. Any exception jumps straight to the target.
	 */
	public void postepenoPojacavaj(){
		
		int stepUp=1;
		
		int trenutnaVrednostZvuka;
		
		trenutnaVrednostZvuka =AudioMojManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		Log.e("trenutnaVrednostZvuka", ""+trenutnaVrednostZvuka);
		Log.e("curVolume", ""+curVolume);
		
		// Taking the larger value matters when a call rings and is then answered. Ringing saved
		// the real volume in curVolume and muted the stream, so the off-hook state reads 0 into
		// curVolume_OFFHOOK.
		if (curVolume_OFFHOOK>curVolume){
			curVolume=curVolume_OFFHOOK;
		}
		while(trenutnaVrednostZvuka<curVolume){
		try {
			AudioMojManager.setStreamVolume(AudioManager.STREAM_MUSIC,trenutnaVrednostZvuka+stepUp,0);
			// A volume that the system keeps where it was ends the loop.
			if (AudioMojManager.getStreamVolume(AudioManager.STREAM_MUSIC) <= trenutnaVrednostZvuka) break;
			trenutnaVrednostZvuka =AudioMojManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			Thread.sleep(500);
			Log.i("poziv","pojacava zvuk na: "+Integer.toString(trenutnaVrednostZvuka));
		} catch (Exception e2) {
			AudioMojManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume, 0);
			break;
		}
		}
		
	}

	@Override
	public void playerAudioTrackCreated(AudioTrack arg0) {
		
	}
	public TelephonyManager tm;

	/**
	 * Ringing and off-hook both record whether sound was flowing, save the current volume and mute
	 * the stream only if it was playing. The idle state restores the volume when either flag is
	 * set.
	 */
	private class CallStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {

			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				Log.e("MPR", "DaLiImaZvuka" + mojaKontrolnaPromenljivaDaLiImaZvuka);
				if (mojaKontrolnaPromenljivaDaLiImaZvuka == true) {
					svirao_pa_pozvan = true;
				} else {
					svirao_pa_pozvan = false;
				}

				try { 
					// The volume is saved even when nothing is playing, and that value becomes the
					// restore target.
					curVolume = AudioMojManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					if (svirao_pa_pozvan) AudioMojManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
						Log.i("poziv","mutira");
				} catch (Exception e1) {

				}

				
				break;

			case TelephonyManager.CALL_STATE_IDLE:
				
				Log.e("MPR", "Its Idle" + ", da li je svirao poziv"
						 + ":offhook:" + svirao_offhook + ":"
						+ svirao_offhook);

				if (svirao_pa_pozvan || svirao_offhook) {
					
					Log.e("POJACAVAJ!!!!!!!!!", "idStanice"
							+ prethodnopustena);
					
					
					// The volume rises step by step on a thread of its own, not on the main thread.
					final HandlerThread pojacavanje = new HandlerThread("pojacavanje");
					pojacavanje.start();
					// The handler runs on the new thread's looper, so the sleeps in
					// postepenoPojacavaj block only that thread. The thread quits when the work is
					// done.
					Handler hn = new Handler(pojacavanje.getLooper());
					hn.postDelayed(new Runnable() {
						public void run() {
							postepenoPojacavaj();
							pojacavanje.quit();
						}
					}, 1000);

					
				

					Log.i("poziv","un_mutira");
				}

				break;

			case TelephonyManager.CALL_STATE_OFFHOOK:
				Log.e("MPR", "Its OffHook");
				Log.e("MPR", "DaLiImaZvuka" + mojaKontrolnaPromenljivaDaLiImaZvuka);
				if (mojaKontrolnaPromenljivaDaLiImaZvuka == true) {
					svirao_offhook = true;
				} else {
					svirao_offhook = false;
				}

				try {  

					curVolume_OFFHOOK = AudioMojManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					if (svirao_offhook) AudioMojManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
					Log.i("poziv","mutira");
					
				} catch (Exception e) {

				}

				break;
			default:

				break;

			}
		}
	}
	
	
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			Log.i("Svc-rec IZ SERVISA", action);
			if (action.equals(ACT_show_NOTIF)) {
				showNotification(intent.getStringExtra("TEXT1"), "", intent.getStringExtra("TEXT2"));
			} else if (action.equals(ACT_hide_NOTIF)) {
				hideNotification();
			} else if (action.equals(ACT_TEXT)) {

				updateNotification(intent.getStringExtra("TEXT1"), "", intent.getStringExtra("TEXT2"));

			} else if (action.equals(ACT_showALARM_NOTIF)) {
				int brojZvuka = intent.getIntExtra("BrZvuka", -1);


			}

			else if (action.equals(ACT_PLAY_URL)) {
				
				
				// A missing station id defaults to 0.
				int id = intent.getIntExtra("idStaniceZaPlay", 0); 
				
				prekoAlarma=false;
				int izalarma = intent.getIntExtra("pusten_iz_alarma", 0);
				// The extra value 5 marks a play request that comes from an alarm.
				if (izalarma == 5 )
					{		prekoAlarma=true;
							Log.i("testiranje","----------> Pozvan preko alarma " + "play");
					}
				
				DatabaseRadioStanica dbrs = new DatabaseRadioStanica(getApplicationContext());
	    		String tUrl = dbrs.vratiStanicuSaId_ijem(id).STREAM;
	    		dbrs.close();
	    			
	    		prethodnopustena=id;
	    		idTrenutneStaniceIzServisa=id;
	    		
	    		Log.i("provera_servisa", "----------------------->pozvao servis");
					
					
					// An empty stream URL leaves the request unhandled.
					if (!"".equals(tUrl))
					{	
						try {
							
							// When online, the stream plays. When offline, an alarm falls back to
							// the local ringtone. Any other request shows a toast, stops the
							// player and sends a delayed stopped broadcast.
							if( isOnline() ) {
								PlayStart ( tUrl );
							}
							
							else {
								if(prekoAlarma){
									PlayALarmLocal();
									prekoAlarma=false;
								}
								
								else {
									Handler hn = new Handler();
									hn.postDelayed(new Runnable() {
										public void run() {
											posaljiBroadcast();
										}
										}, 500);
									Toast.makeText(getApplicationContext(),
											getResources().getString(R.string.nema_interneta),Toast.LENGTH_SHORT).show();  
									zaustaviPlayer();
								}
							}
								
								
							// Recorded whether or not the stream actually started.
							lastUrl = tUrl;
							
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						
						
					}
				} else if (action.equals(ACT_STOP_PLAYER)) {
					
				
					zaustaviPlayer();

			}
			 
		}
	};
	
}
