package in.mellavo;

/**
 * App name of this game, also used as the notification channel id.
 */
public class AppConstants {
    /**
     * Also the channel id for notifications; changing it creates a new channel.
     */
    public static String appName = "Word Search";
}
