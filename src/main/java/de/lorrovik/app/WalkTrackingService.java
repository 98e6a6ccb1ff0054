/*
 * Records GPS fixes for one walk in a foreground service and keeps the walk as a JSON object with
 * id, points, started and active in a no-backup file written through AtomicFile. The static
 * snapshot, save, markStopped and clear methods lock on the class, as do the instance's state
 * updates, so plugin calls and location callbacks never interleave a read-modify-write. Recording
 * ends on the stop action, an invalid id, the 12-hour limit, 10,000 points, GPS switching off or
 * an error, and onDestroy then marks the walk inactive.
 */
package de.lorrovik.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class WalkTrackingService extends Service implements LocationListener {
    /**
     * Read by the plugin's status; set true only once location updates are requested, cleared by
     * halt and onDestroy.
     */
    public static volatile boolean running = false;
    /**
     * Set in onCreate and cleared in onDestroy so the static halt can reach the live handler and
     * listener.
     */
    private static WalkTrackingService instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationManager manager;
    private String walkId;

    private static AtomicFile file(Context context) {
        return new AtomicFile(new File(context.getNoBackupFilesDir(), "active-walk.json"));
    }

    public static synchronized JSONObject snapshot(Context context) throws Exception {
        // Without a file the result has no id, so the plugin's check for a different saved walk
        // never blocks.
        if (!file(context).getBaseFile().exists()) return new JSONObject().put("active", false).put("points", new JSONArray());
        return new JSONObject(new String(file(context).readFully(), StandardCharsets.UTF_8));
    }

    private static synchronized void save(Context context, JSONObject state) throws Exception {
        AtomicFile target = file(context);
        // startWrite writes a new file that finishWrite swaps in; failWrite discards it, so a
        // failed write leaves the previous state in place.
        FileOutputStream output = target.startWrite();
        try {
            output.write(state.toString().getBytes(StandardCharsets.UTF_8));
            target.finishWrite(output);
        } catch (Exception error) {
            target.failWrite(output);
            throw error;
        }
    }

    public static synchronized void markStopped(Context context) throws Exception {
        JSONObject state = snapshot(context);
        // Only the flag changes; id, points and start time stay so the app can still save the
        // route.
        state.put("active", false);
        save(context, state);
    }

    public static synchronized void clear(Context context) {
        file(context).delete();
    }

    public static void halt(Context context) throws Exception {
        running = false;
        if (instance != null) {
            instance.handler.removeCallbacksAndMessages(null);
            if (instance.manager != null) instance.manager.removeUpdates(instance);
        }
        // With no file present, this writes one holding active false and an empty points list.
        markStopped(context);
        context.stopService(new Intent(context, WalkTrackingService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's stop button sends the STOP action; a null intent is handled the same
        // way.
        if (intent == null || "STOP".equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String id = intent.getStringExtra("id");
        if (id == null || !id.matches("[a-f0-9]{32}")) {
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            NotificationManager alerts = getSystemService(NotificationManager.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("walk-tracking", "Gassi-Aufzeichnung", NotificationManager.IMPORTANCE_LOW);
                alerts.createNotificationChannel(channel);
            }
            PendingIntent openIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent stopIntent = PendingIntent.getService(this, 1, new Intent(this, WalkTrackingService.class).setAction("STOP"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, "walk-tracking") : new Notification.Builder(this);
            Notification notification = builder.setSmallIcon(R.drawable.ic_stat_wuff)
                    .setContentTitle("LorroVik – Jetzt unterwegs")
                    .setContentText("Private GPS-Aufzeichnung läuft. Zum Speichern App öffnen.")
                    .setOngoing(true).setContentIntent(openIntent)
                    .addAction(new Notification.Action.Builder(null, "GPS stoppen", stopIntent).build())
                    .build();
            // Enters the foreground before any file or GPS work; from API 29 the location service
            // type is declared.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(1107, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else startForeground(1107, notification);
            synchronized (WalkTrackingService.class) {
                JSONObject state = snapshot(this);
                // A repeated id resumes its points and original start time; any other id replaces
                // the saved walk with an empty one.
                if (!id.equals(state.optString("id"))) state = new JSONObject().put("id", id).put("points", new JSONArray()).put("started", System.currentTimeMillis());
                state.put("active", true);
                save(this, state);
                walkId = id;
                // A walk is recorded for at most 12 hours after it started.
                long lifetime = 43_200_000L - (System.currentTimeMillis() - state.optLong("started", System.currentTimeMillis()));
                // Example: a walk started 3 hours ago gives 43,200,000 − 10,800,000 = 32,400,000
                // ms, nine hours left; one started 13 hours ago gives a negative value and the
                // service stops at once.
                if (lifetime <= 0) {
                    stopSelf();
                    return START_NOT_STICKY;
                }
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(this::stopSelf, lifetime);
            }
            manager = getSystemService(LocationManager.class);
            // Drops any registration from an earlier start command before requesting updates
            // again.
            manager.removeUpdates(this);
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) throw new IllegalStateException();
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5_000, 0, this, Looper.getMainLooper());
            running = true;
        } catch (Exception error) {
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            synchronized (WalkTrackingService.class) {
                JSONObject state = snapshot(this);
                // Ignores fixes once the walk was halted, cleared or replaced; a missing file
                // yields active false.
                if (!state.optBoolean("active") || !walkId.equals(state.optString("id"))) return;
                JSONArray points = state.getJSONArray("points");
                // Stops at 10,000 points rather than growing the file further.
                if (points.length() >= 10_000) {
                    stopSelf();
                    return;
                }
                // Fixes less accurate than 40 metres are skipped.
                if (location.getAccuracy() > 40) return;
                long timestamp = location.getTime() / 1000L;
                // Keeps points at least 5 seconds apart: with a last t of 1000, a fix at 1003 is
                // dropped and one at 1005 is kept.
                if (points.length() > 0 && timestamp - points.getJSONObject(points.length() - 1).getLong("t") < 5) return;
                points.put(new JSONObject()
                        .put("lat", location.getLatitude()).put("lng", location.getLongitude())
                        .put("accuracy", location.getAccuracy()).put("t", timestamp)
                        .put("mock", location.isFromMockProvider()));
                save(this, state);
            }
        } catch (Exception ignored) {
            stopSelf();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        running = false;
        handler.removeCallbacksAndMessages(null);
        if (manager != null) manager.removeUpdates(this);
        // The existence check keeps a clear that already deleted the file from being undone by a
        // new write.
        try { if (file(this).getBaseFile().exists()) markStopped(this); } catch (Exception ignored) { }
        instance = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
