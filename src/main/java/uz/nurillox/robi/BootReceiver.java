/*
 * After boot, initializes Core with the application context and calls Core.reschedule.
 */
package uz.nurillox.robi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) { Core.init(context.getApplicationContext()); Core.reschedule(); }
}
