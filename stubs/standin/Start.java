package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under Robolectric, its host here: brings up the tariff and mailing-list
 * stand-ins, launches the activity that the manifest names as launcher, lets its start-up run and
 * prints what the screen then shows. Asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    TariffServer tariffs = new TariffServer(new java.io.File("src/test/resources/tariffs"));
    MailingListServer mailingList = new MailingListServer();
    try {
      launch();
    } finally {
      tariffs.stop();
      mailingList.stop();
    }
  }

  private void launch() throws Exception {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    Class<? extends Activity> launcher =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
    while (Thread.getAllStackTraces().keySet().stream()
        .anyMatch(t -> t.getClass().getName().startsWith(launcher.getName() + "$"))) {
      Thread.sleep(20); // start-up work of the launcher's own threads, such as the tariff check
    }
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("== " + launcher.getSimpleName());
    print(activity.getWindow().getDecorView());
    if (ShadowToast.shownToastCount() > 0) {
      System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    if (dialog != null && dialog.isShowing()) {
      System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
    }
  }

  private static void print(View view) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
  }
}
