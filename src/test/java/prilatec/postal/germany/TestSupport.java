package prilatec.postal.germany;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import prilatec.postal.germany.Postal.Postal_Constant;

/** Shared steps of the tests: starting screens as the app does and waiting on its threads. */
final class TestSupport {
  private TestSupport() {}

  /** Clears what the app keeps in static fields and on storage, as a new install would. */
  static void freshInstall() {
    Postal_Constant.flag_bluetooth = false;
    Postal_Constant.intDBFileSize = 0;
    Postal_Constant.strDBVersion = "Januar 2016";
    FunctionActivity.btSocket = null;
    new java.io.File(Postal_Constant.strDBFolder, "postal_ger.db").delete();
    new java.io.File(Postal_Constant.strDBFolder, "_postal_ger.db").delete();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Idles the main looper until cond holds, for at most 15 s of real time. */
  static void waitFor(String what, BooleanSupplier cond) {
    long end = System.currentTimeMillis() + 15000;
    while (System.currentTimeMillis() < end) {
      idle();
      if (cond.getAsBoolean()) return;
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    assertTrue("timed out waiting for " + what, cond.getAsBoolean());
  }

  static <T extends Activity> T start(Class<T> cls) {
    return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
  }

  private static final java.util.List<ActivityController<?>> started = new java.util.ArrayList<>();

  static <T extends Activity> T start(Class<T> cls, Intent intent) {
    ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
    started.add(controller);
    waitFor("the start screen's threads", () -> Thread.getAllStackTraces().keySet().stream()
        .noneMatch(t -> t.getClass().getName().startsWith(FunctionActivity.class.getName() + "$")));
    idle();
    return controller.get();
  }

  /** Destroys every screen a test started, which ends their reading threads. */
  static void closeAll() {
    for (ActivityController<?> controller : started) {
      try {
        controller.pause().stop().destroy();
      } catch (RuntimeException alreadyGone) {
        // finished by the app itself
      }
    }
    started.clear();
    idle();
  }

  /** Destroys a screen that finished itself, as the system does. */
  static void destroy(Activity activity) {
    for (ActivityController<?> controller : started) {
      if (controller.get() == activity) controller.pause().stop().destroy();
    }
    started.removeIf(controller -> controller.get() == activity);
    idle();
  }

  /** Starts the activity that from asked for last, checking that it is of class cls. */
  static <T extends Activity> T follow(Activity from, Class<T> cls) {
    Intent next = shadowOf(from).getNextStartedActivity();
    assertTrue("no start of " + cls.getSimpleName(), next != null
        && cls.getName().equals(next.getComponent().getClassName()));
    return start(cls, next);
  }

  static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  static AlertDialog dialog() {
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  /** The message of the dialog on screen, or "" when none shows. */
  static String message() {
    AlertDialog d = dialog();
    return d == null || !d.isShowing() ? "" : String.valueOf(shadowOf(d).getMessage());
  }

  static String title() {
    return String.valueOf(shadowOf(dialog()).getTitle());
  }

  /** Presses the positive button of the latest dialog. */
  static void ok() {
    dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
  }

  static void config(String key, Object value) {
    android.content.SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
        .getSharedPreferences("App_config", 0).edit();
    if (value instanceof Integer) e.putInt(key, (Integer) value);
    else e.putString(key, (String) value);
    e.commit();
  }

  static android.content.SharedPreferences config() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("App_config", 0);
  }
}
