/*
 * Exposes a Capacitor plugin named WalkTracker whose start, status, stop and clear calls drive
 * WalkTrackingService from the web layer. start rejects ids that are not 32 lowercase hex
 * characters and asks for location permission, then notification permission on Android 13 and
 * later. Each permission callback re-enters the flow before begin launches the foreground service.
 * status, stop and clear read or change the service's saved JSON state through its static helpers.
 */
package de.lorrovik.app;

import android.Manifest;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONObject;

@CapacitorPlugin(
        name = "WalkTracker",
        permissions = {
                @Permission(alias = "location", strings = {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                }),
                @Permission(
                        alias = "notifications",
                        strings = Manifest.permission.POST_NOTIFICATIONS
                )
        }
)
public class WalkTrackerPlugin extends Plugin {
    @PluginMethod
    public void start(PluginCall call) {
        // A missing id becomes the empty string, which fails the pattern below and is rejected.
        String walkId = call.getString("id", "");
        if (!walkId.matches("[a-f0-9]{32}")) {
            call.reject("Ungültige Runde");
            return;
        }
        if (getPermissionState("location") != PermissionState.GRANTED) {
            // After the user answers, locationResult runs with this same call.
            requestPermissionForAlias("location", call, "locationResult");
            return;
        }
        // The notification permission only exists from API 33, so older devices go straight to
        // begin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "notificationResult");
            return;
        }
        begin(call);
    }

    @PermissionCallback
    private void locationResult(PluginCall call) {
        if (getPermissionState("location") != PermissionState.GRANTED) {
            call.reject("Bitte genauen Standort für die Gassi-Aufzeichnung erlauben.");
            return;
        }
        // Re-enters start rather than begin so the notification check still runs once location is
        // granted.
        start(call);
    }

    @PermissionCallback
    private void notificationResult(PluginCall call) {
        // Continues whether or not notifications were granted; only location permission blocks a
        // start.
        begin(call);
    }

    private void begin(PluginCall call) {
        try {
            LocationManager manager = getContext().getSystemService(LocationManager.class);
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                call.reject("Bitte GPS in den Standort-Einstellungen einschalten.");
                return;
            }
            JSONObject active = WalkTrackingService.snapshot(getContext());
            // Only a different saved walk that already holds points blocks the start: saved id A
            // with 3 points and requested id B is rejected, while A with no points lets the
            // service replace it with B.
            if (active.has("id") && !call.getString("id").equals(active.optString("id")) && active.optJSONArray("points") != null && active.getJSONArray("points").length() > 0) {
                call.reject("Bitte die gespeicherte Runde zuerst beenden.");
                return;
            }
            Intent service = new Intent(getContext(), WalkTrackingService.class).putExtra("id", call.getString("id"));
            ContextCompat.startForegroundService(getContext(), service);
            // Resolves once the service is requested; whether recording really began shows later
            // through status.
            call.resolve();
        } catch (Exception error) {
            call.reject("Aufzeichnung konnte nicht gestartet werden. Bitte Standort aktivieren und App geöffnet lassen.");
        }
    }

    @PluginMethod
    public void status(PluginCall call) {
        try {
            // The live running flag overwrites the file's stored active value in the result.
            call.resolve(new JSObject(WalkTrackingService.snapshot(getContext()).put("active", WalkTrackingService.running).toString()));
        } catch (Exception error) {
            call.reject("Gespeicherte Route konnte nicht gelesen werden.");
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // halt touches the service's handler and location listener, which both run on the main
        // looper.
        getActivity().runOnUiThread(() -> {
            try {
                WalkTrackingService.halt(getContext());
                call.resolve();
            } catch (Exception error) { call.reject("Aufzeichnung gestoppt, Speicherstatus unklar."); }
        });
    }

    @PluginMethod
    public void clear(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                // Halting first removes location updates before the file is deleted.
                WalkTrackingService.halt(getContext());
                WalkTrackingService.clear(getContext());
                call.resolve();
            } catch (Exception error) {
                call.reject("Lokale Route konnte nicht entfernt werden.");
            }
        });
    }
}
