/*
 * start registers a local broadcast receiver that prints each audio cache event, then opens the
 * entry activity through the ServiceRunner. It then performs one action per word group of the
 * "start" property and, after the first open and after each action, calls runHost and then show.
 * runHost hands the runner a condition that counts passes, and show prints the title, the visible
 * song titles, a showing alert dialog and the newest toast.
 */
package com.meldalix.songs.amardig;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * README's start command; no test (surefire runs it only when named with -Dtest=StartApp).
 * Robolectric is the app's host here: this starts the launcher, does the host's part (runs each
 * service the app starts, idles the loopers) and prints what the screen shows. The property
 * "activity" names the launcher entry (AudioplayerActivity when not given); "start" acts as the
 * user: "tap N" downloads song N, "long N" long-presses it (its track info), "restart" closes the
 * app and opens it again (ServiceRunner.restart).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Built with the test instance, so it is the runner BindingContext answers for.
     */
    private final ServiceRunner host = new ServiceRunner();
    /**
     * How many toasts were already printed; show prints only when the count grew and then only the
     * latest text, so two toasts between calls print one line.
     */
    private int toasts;

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // as Android does for an app: java.io.tmpdir is its cache folder, where the songs go
        System.setProperty("java.io.tmpdir", context.getCacheDir().getPath());
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "CANCELLED",
                "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction("com.meldalix.songs.amardig.AudioCache.broadcast." + event);
        }
        // An intent matches only if every category it carries is in the filter, so this admits
        // cache broadcasts that carry the default category as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String action = intent.getAction();
                // Prints the part after the last dot, e.g. "…broadcast.DOWNLOADED" gives
                // "DOWNLOADED", then the extras bundle.
                System.out.println("audio cache: " + action.substring(action.lastIndexOf('.') + 1)
                        + " " + intent.getExtras());
            }
        }, filter);

        // A simple class name in this package; forName throws ClassNotFoundException when it is
        // missing, asSubclass throws ClassCastException when it is no AudioplayerActivity.
        Class<? extends AudioplayerActivity> entry = Class.forName(StartApp.class.getPackage().getName()
                + "." + System.getProperty("activity", "AudioplayerActivity")).asSubclass(AudioplayerActivity.class);
        ActivityController<? extends AudioplayerActivity> player = host.open(entry);
        runHost();
        show(player.get());
        // "tap 2 restart" splits into ["tap", "2", "restart"]; an empty property gives [""], which
        // the loop's isEmpty test stops at once.
        String[] args = System.getProperty("start", "").trim().split("\\s+");
        for (int i = 0; i < args.length && !args[i].isEmpty(); i++) {
            if ("restart".equals(args[i])) {
                System.out.println("> restart");
                player = host.restart(player);
            } else {
                RecyclerView grid = (RecyclerView) player.get().findViewById(R.id.song_grid);
                // Numbers count from 1 as show prints them, so "tap 2" uses child 1 of the grid.
                int song = Integer.parseInt(args[i + 1]) - 1;
                System.out.println("> " + args[i] + " " + args[i + 1]);
                // The post-increment moves i onto the number, which the loop's i++ then skips; any
                // word but "tap" and "restart", such as "long", long-presses.
                if ("tap".equals(args[i++])) {
                    grid.getChildAt(song).performClick();
                } else {
                    grid.getChildAt(song).performLongClick();
                }
            }
            runHost();
            show(player.get());
        }
    }

    /** Runs the services the app starts and idles the loopers until they have been quiet a while. */
    private void runHost() throws Exception {
        // An array so the lambda can count; the count is not reset when a service starts, so until
        // returns on the 301st quiet check, after at least 300 sleeps of 5 ms, about 1.5 s.
        int[] quiet = {0};
        host.until(() -> ++quiet[0] > 300);
    }

    private void show(AudioplayerActivity activity) {
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.song_grid);
        System.out.println("screen: " + activity.getTitle());
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("  song " + (i + 1) + ": "
                    + ((TextView) grid.getChildAt(i).findViewById(R.id.song_title)).getText());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may have been dismissed, hence isShowing; a ProgressDialog is also an
        // AlertDialog, so a showing one is printed too.
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println("  dialog: " + shadowOf((AlertDialog) dialog).getTitle() + "\n    "
                    + shadowOf((AlertDialog) dialog).getMessage().toString().replace("\n", "\n    "));
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
