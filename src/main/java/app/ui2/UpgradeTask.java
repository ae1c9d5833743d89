/*
 * Runnable bound to an UpgradeActivity and an int kind set in the constructor; run switches on
 * kind over cases 0, 1, 2 and a default, and every branch first calls getClass on the activity.
 */
package app.ui2;

import com.sc.pianosight.UpgradeActivity;

public final class UpgradeTask implements Runnable {
  public final int kind;
  public final UpgradeActivity activity;

  public UpgradeTask(UpgradeActivity activity, int i) {
    this.kind = i;
    this.activity = activity;
  }

  @Override
  public final void run() {
    switch (this.kind) {
      case 0:
        this.activity.getClass();
        throw null;
      case 1:
        this.activity.getClass();
        throw null;
      case 2:
        this.activity.getClass();
        throw null;
      default:
        this.activity.getClass();
        throw null;
    }
  }
}
