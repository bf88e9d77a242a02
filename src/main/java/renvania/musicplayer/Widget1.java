package renvania.musicplayer;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * The home screen player widget. MainService draws it (updateWidget); an update asks the service
 * to fill in the current song and the button actions.
 */
public class Widget1 extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            Intent i = new Intent(context, MainService.class);
            i.putExtra("fill_widget_details", true);
            context.startForegroundService(i);
        } catch (Exception e) {
        }
    }
}
