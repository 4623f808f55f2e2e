/*
 * Handles alarm broadcasts: a "done" extra marks that reminder finished, the "prayer-refresh" id
 * refetches prayer data while goAsync keeps the receiver alive, and any other id is fired.
 */
package uz.nurillox.robi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    Core.init(context.getApplicationContext()); if (intent.hasExtra("done")) { Core.updateReminder(intent.getStringExtra("done"), true); return; }
    String id = intent.getStringExtra("id");
    if ("prayer-refresh".equals(id)) { PendingResult pending = goAsync(); Core.fetchPrayer(() -> pending.finish()); }
    else Core.fire(id);
  }
}
