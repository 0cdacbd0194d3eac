/*
 * Moves cross-game quest data in both directions. saveData stores this game's two strings in the
 * preferences that PspnProvider serves. logEvent queries each listed game's provider and sends
 * what it finds to Dart as one quests message. initialize must run first, because both methods use
 * the stored context.
 */
package in.mellavo.pspn;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import in.mellavo.common.ErrorLogger;
import in.mellavo.common.s.FlutterBridge;
import in.mellavo.wordsearch.MainActivity;

import org.json.JSONObject;

/**
 * Shares the quest data between the studio's games: this game's data is kept for its
 * PspnProvider, and the other games' data is read from theirs and sent to Dart.
 */
public class PspnBridge {
    private static Context context;

    public static void initialize(MainActivity activity) {
        context = activity;
    }

    /**
     * apply writes to disk in the background; the provider reads these same keys.
     */
    public static void saveData(String allGamesData, String crossGameProgress) {
        context.getSharedPreferences(PspnProvider.PREFS, Context.MODE_PRIVATE).edit()
                .putString(PspnProvider.ALL_GAMES_DATA, allGamesData)
                .putString(PspnProvider.CROSS_GAME_PROGRESS, crossGameProgress)
                .apply();
    }

    /**
     * Both lists are comma-separated and aligned by index; games whose provider answers nothing
     * are left out.
     */
    public static void logEvent(String androidBundleIds, String androidGameIds) {
        try {
            // The -1 limit keeps trailing empty entries, so index i in both arrays names the same
            // game.
            String[] bundleIds = androidBundleIds.split(",", -1);
            String[] gameIds = androidGameIds.split(",", -1);
            JSONObject data = new JSONObject();
            for (int i = 0; i < bundleIds.length; i++) {
                // Each game's provider is reached at its bundle id plus .pspn, the authority
                // PspnProvider is exported at.
                Uri uri = Uri.parse("content://" + bundleIds[i] + ".pspn");
                // A null cursor or an empty one skips the game; an exception for one game is
                // logged and the loop goes on to the next.
                try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        JSONObject game = new JSONObject();
                        game.put(PspnProvider.ALL_GAMES_DATA, cursor.getString(cursor.getColumnIndexOrThrow(PspnProvider.ALL_GAMES_DATA)));
                        game.put(PspnProvider.CROSS_GAME_PROGRESS, cursor.getString(cursor.getColumnIndexOrThrow(PspnProvider.CROSS_GAME_PROGRESS)));
                        data.put(gameIds[i], game);
                    }
                } catch (Exception e) {
                    Log.i("wordsearch", "pspn: no shared data from " + bundleIds[i]);
                }
            }
            JSONObject message = new JSONObject();
            message.put("route", "pspn");
            message.put("controller", "quests");
            message.put("action", "gettingSharedData");
            message.put("data", data);
            // Example: bundle ids com.studio.none,in.mellavo.wordsearch with game ids 5,22 give
            // data holding only key 22 when only the second game answers. The last flag queues the
            // message until Dart is ready.
            FlutterBridge.sendOrQueue(message.toString(), false, true);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }
}
