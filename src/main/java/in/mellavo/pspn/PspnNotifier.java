package in.mellavo.pspn;

import in.mellavo.NotificationScheduler;

import java.util.Calendar;

/**
 * Schedules the daily quest notification (slot 4) for the quest's unlock time.
 */
public class PspnNotifier {
    private static final int DAILY_QUEST_SLOT = 4;

    // dailyQuestUnlockTime is in epoch seconds
    public static void showNotification(int dailyQuestUnlockTime, boolean shouldShowDailyQuestNotif, boolean isDailyQuestCompleted) {
        if (shouldShowDailyQuestNotif && !isDailyQuestCompleted) {
            Calendar unlock = Calendar.getInstance();
            // Widened to long before multiplying. Seconds times 1000 in int would overflow past
            // about 24.8 days.
            unlock.setTimeInMillis(dailyQuestUnlockTime * 1000L);
            // Only hour, minute and second in the device's time zone are passed. The unlock's date
            // is not.
            NotificationScheduler.scheduleAlarm(DAILY_QUEST_SLOT, unlock.get(Calendar.HOUR_OF_DAY),
                    unlock.get(Calendar.MINUTE), unlock.get(Calendar.SECOND));
        }
    }
}
