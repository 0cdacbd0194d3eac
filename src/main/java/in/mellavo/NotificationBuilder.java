/*
 * Collects the pieces of a custom notification. The constructor loads a title, large and small
 * icons, a background and two layouts from app resources, and setters supply the icon ids and
 * text. createCompactView and createExpandedView turn these into RemoteViews for the compact and
 * expanded layouts. The icon setters must run before those calls, since unset icon ids are 0.
 */
package in.mellavo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

class NotificationBuilder {
    Context context;
    /**
     * Resource ids for the icon slots are 0 until the matching setter runs, while backgroundRes
     * starts as the default background set in the constructor.
     */
    int primaryIcon, secondaryIcon, tertiaryIcon, quaternaryIcon, backgroundRes;
    private int smallIcon;
    private Bitmap largeIcon;
    private String title, text, subText;
    private Resources resources;
    int compactLayoutRes, expandedLayoutRes ;

    public NotificationBuilder(Context context){
        this.context = context;
        this.resources = context.getResources();

        title = context.getResources().getString(R.string.ps_notif_title);

        // Decoded once here, so each builder holds its own bitmap.
        largeIcon = BitmapFactory.decodeResource(resources, R.drawable.icon_ready);
        smallIcon = R.drawable.wope_notification_small;

        backgroundRes = R.drawable.wope_notification_background;
        compactLayoutRes = R.layout.wope_day_offer_layout_compact;
        expandedLayoutRes = R.layout.wope_day_offer_layout_medium ;
    }


    /**
     * Fills the primary, secondary and tertiary icons; the quaternary icon appears only in the
     * expanded view.
     */
    public RemoteViews createCompactView(){
        // RemoteViews take the package name so the layout can be inflated outside this app's
        // process.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), compactLayoutRes);

        remoteViews.setImageViewResource(R.id.notification_primary_icon, primaryIcon);
        remoteViews.setImageViewResource(R.id.notification_secondary_icon, secondaryIcon);
        remoteViews.setImageViewResource(R.id.notification_tertiary_icon, tertiaryIcon);
        // The background is applied as an image resource on the container view.
        remoteViews.setImageViewResource(R.id.notification_container, backgroundRes);

        return remoteViews;
    }

    /**
     * Uses the medium layout's own view ids and shows the quaternary icon in place of the tertiary
     * one.
     */
    public RemoteViews createExpandedView(){
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), expandedLayoutRes);

        remoteViews.setImageViewResource(R.id.notification_primary_icon_medium, primaryIcon);
        remoteViews.setImageViewResource(R.id.notification_secondary_icon_medium, secondaryIcon);
        remoteViews.setImageViewResource(R.id.notification_quaternary_icon_medium, quaternaryIcon);
        remoteViews.setImageViewResource(R.id.notification_container_medium, backgroundRes);

        return remoteViews;
    }

    public Bitmap getLargeIcon() {
        return largeIcon;
    }

    public String getSubText() {
        return subText;
    }

    public String getText() {
        return text;
    }

    public int getSmallIcon() {
        return smallIcon;
    }

    public String getTitle() {
        return title;
    }

    public void setPrimaryIcon(int primaryIcon) {
        this.primaryIcon = primaryIcon;
    }

    public void setBackgroundRes(int backgroundRes) {
        this.backgroundRes = backgroundRes;
    }

    public void setSecondaryIcon(int secondaryIcon) {
        this.secondaryIcon = secondaryIcon;
    }

    public void setTertiaryIcon(int tertiaryIcon) {
        this.tertiaryIcon = tertiaryIcon;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setQuaternaryIcon(int quaternaryIcon) {
        this.quaternaryIcon = quaternaryIcon;
    }
}
