/*
 * Toggles playback in SvcNotif from a home-screen widget button. Each broadcast starts the
 * service, checks SvcNotif's static sound flag, then broadcasts either a stop action or a play
 * action carrying a station id. It then rebuilds the widget layout, rebinding the button to fire
 * this same receiver and swapping its image. The only shared state is that static flag, read here
 * but never written.
 */
package com.alrelin.fragmentiiklasebachatamusic;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.imt.technomusicfree.R;

public class WidgetSoundPlayReceiver extends BroadcastReceiver {

    /**
     * Overwritten on every broadcast and 0 when the incoming intent lacks the "BR_ZVUKA" extra.
     */
    int idStanice = 0;
    RemoteViews remoteViews;
    Context mContext;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        mContext = context;
        context.startService(new Intent( context, SvcNotif.class));

        idStanice = intent.getIntExtra("BR_ZVUKA", 0);
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget1);
        // Clicking sends an intent to this receiver with no extras, so the id read above falls
        // back to 0. Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent.
        remoteViews.setOnClickPendingIntent(R.id.button, PendingIntent.getBroadcast(context, 0,
                new Intent(context, WidgetSoundPlayReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));


        // Toggle playback: stop if sound is playing, otherwise start the selected station
        if(SvcNotif.mojaKontrolnaPromenljivaDaLiImaZvuka)
        {
            Intent br_intent = new Intent();
            br_intent.setAction(SvcNotif.ACT_STOP_PLAYER);
            mContext.sendBroadcast(br_intent);

            remoteViews.setImageViewResource(R.id.button, R.drawable.stop);
        }else
        {
            Intent br_intent = new Intent();
            br_intent.setAction(SvcNotif.ACT_PLAY_URL);
            // The id is forwarded under a different key from the one it arrived under.
            br_intent.putExtra("idStaniceZaPlay",idStanice);
            context.sendBroadcast(br_intent);

            remoteViews.setImageViewResource(R.id.button, R.drawable.play_p);
        }

        ComponentName theWidget = new ComponentName(context, WidgetSoundPlayReceiver.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Updating by component replaces the views of every widget instance bound to this
        // receiver, not only the one clicked.
        manager.updateAppWidget(theWidget, remoteViews);
        Log.i("broad2", "ShNOT");

    }
}
