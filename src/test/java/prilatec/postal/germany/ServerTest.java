/*
 * Robolectric tests for the version check, the tariff download and registration, each run against
 * server objects the test starts. TariffServer serves files from a temporary folder, and
 * MailingListServer records the addresses submitted to it. serveVersions writes the versions text
 * that the app fetches at launch and from the update menu. It creates the server only once, so a
 * test can change the served versions between checks. tearDown stops whichever servers were
 * started, and a test that starts none checks how the app behaves when no answer comes.
 */
package prilatec.postal.germany;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static prilatec.postal.germany.TestSupport.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import prilatec.postal.germany.Postal.PostalActivitys;
import prilatec.postal.germany.Postal.Postal_Constant;
import standin.MailingListServer;
import standin.TariffServer;

/** Registration and tariff update, against the server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
  /**
   * Toast shown for any version check that gets no usable answer.
   */
  static final String CHECK_FAILED =
      "Fehler beim Überprüfen neuesten Versionen. Bitte versuchen Sie es später erneut.";
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  TariffServer tariffs;
  MailingListServer mailingList;

  @Before
  public void setUp() {
    freshInstall();
  }

  @After
  public void tearDown() {
    if (tariffs != null) tariffs.stop();
    if (mailingList != null) mailingList.stop();
    closeAll();
  }

  /** The tariff server serves versions from the test's folder, and a database only if put there. */
  private void serveVersions(String versions) throws Exception {
    // The versions text, an APK version and a tariff label separated by a comma, is written under
    // the served root.
    File text = new File(folder.getRoot(), "android/Versions/germany.txt");
    text.getParentFile().mkdirs();
    Files.write(text.toPath(), versions.getBytes());
    // The server is created on the first call only; later calls just rewrite the file.
    if (tariffs == null) tariffs = new TariffServer(folder.getRoot());
  }

  private static final String UPDATED = "Die Tarife wurden aktualisiert.";

  /** Presses the dialog's update button and waits for the download to end with toast. */
  private static void download(String toast) {
    // Reset so that a toast from before the click can't satisfy the wait.
    ShadowToast.reset();
    ok();
    waitFor("download", () -> toast.equals(ShadowToast.getTextOfLatestToast()));
  }

  @Test
  public void newerTariffsAreOfferedAtLaunchDownloadedAndUsed() throws Exception {
    File served = folder.newFolder("android", "DBDownload");
    // Without this database on the server the download fails, which failedDownloadKeepsTheTariffs
    // relies on.
    Files.copy(new File("src/test/resources/tariffs/android/DBDownload/postal_ger.db").toPath(),
        new File(served, "postal_ger.db").toPath());
    // The served tariff label is later than the installed one, so launch offers the update.
    serveVersions("V2.0,Juli 2016");
    FunctionActivity start = start(FunctionActivity.class);
    assertEquals("Neue Tarife Verfügbar", title());
    assertEquals("App Tarife: Januar 2016\nNeue Tarife: Juli 2016", message());
    download(UPDATED);
    File db = new File(Postal_Constant.strDBFolder, "postal_ger.db");
    // A successful download leaves a backup, and stores the new file's size and the served version
    // string.
    assertTrue(new File(Postal_Constant.strDBFolder, "_postal_ger.db").exists());
    assertEquals(db.length(), config().getInt("dbsize", 0));
    assertEquals("V2.0,Juli 2016", config().getString("dbversion", ""));

    start.findViewById(R.id.btn_enter).performClick();
    PostalActivitys postal = follow(start, PostalActivitys.class);
    ((TextView) postal.findViewById(R.id.edt_weight)).setText("10");
    // 10 g now costs 0,80 € instead of the 0,70 € of the bundled tariffs.
    waitFor("new price", () -> "0,80 €".equals(text(postal, R.id.txt_price)));

    // A second update in the same session is taken as it is, not for a damaged file.
    SQLiteDatabase next = SQLiteDatabase.openDatabase(new File(served, "postal_ger.db").getPath(), null, 0);
    // The served file's label is changed to match the new versions text.
    next.execSQL("UPDATE RateVersion SET Description = ?", new Object[] {"Januar 2017"});
    next.close();
    serveVersions("V2.0,Januar 2017");
    shadowOf(start).clickMenuItem(R.id.Fmenu_Update);
    waitFor("offer", () -> message().endsWith("Neue Tarife: Januar 2017"));
    download(UPDATED);
    assertEquals("V2.0,Januar 2017", config().getString("dbversion", ""));
    // dbsize equals the new file's length again.
    assertEquals(db.length(), config().getInt("dbsize", 0));
  }

  @Test
  public void failedDownloadKeepsTheTariffs() throws Exception {
    serveVersions("V2.0,Juli 2016");
    start(FunctionActivity.class);
    // No database is served, so the download fails. The dialog closes, and the installed tariffs
    // and the stored version stay as they were.
    download("Fehler beim Herunterladen der Tarife. Bitte versuchen Sie es später erneut.");
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    assertTrue(new File(Postal_Constant.strDBFolder, "postal_ger.db").exists());
    assertEquals("Januar 2016", Postal_Constant.strDBVersion);
    assertEquals("V2.0,Januar 2016", config().getString("dbversion", ""));
  }

  @Test
  public void updateMenuWithEqualVersionsSaysUpToDate() throws Exception {
    serveVersions("V2.0,Januar 2016");
    FunctionActivity start = start(FunctionActivity.class);
    // Equal versions raise no dialog at launch; only the menu answers, listing both current
    // versions.
    assertNull(dialog());
    shadowOf(start).clickMenuItem(R.id.Fmenu_Update);
    waitFor("answer", () -> dialog() != null);
    assertEquals("APK-und Tarife-Versionen werden derzeit aktualisiert.\nAPK: V2.0\nTarife: Januar 2016",
        message());
  }

  @Test
  public void newerApkIsOffered() throws Exception {
    // A higher APK version with equal tariffs brings the APK offer instead.
    serveVersions("V2.1,Januar 2016");
    start(FunctionActivity.class);
    assertEquals("Neue APK Verfügbar", title());
    assertEquals("Installierte APK: V2.0\nNeue APK: V2.1", message());
  }

  @Test
  public void updateWithoutAUsableAnswerShowsTheErrorToast() throws Exception {
    // No server is running here, so the check fails with a toast and no dialog.
    FunctionActivity start = start(FunctionActivity.class);
    ShadowToast.reset();
    shadowOf(start).clickMenuItem(R.id.Fmenu_Update);
    waitFor("answer", () -> CHECK_FAILED.equals(ShadowToast.getTextOfLatestToast()));
    assertNull(dialog());
    // An answer that is no "APK,tariff" pair, such as a maintenance page.
    serveVersions("Wartungsarbeiten bis 18 Uhr");
    ShadowToast.reset();
    shadowOf(start).clickMenuItem(R.id.Fmenu_Update);
    waitFor("answer", () -> CHECK_FAILED.equals(ShadowToast.getTextOfLatestToast()));
    assertNull(dialog());
  }

  private RegistActivity registration() {
    FunctionActivity start = start(FunctionActivity.class);
    shadowOf(start).clickMenuItem(R.id.menu_regist);
    RegistActivity regist = follow(start, RegistActivity.class);
    ((TextView) regist.findViewById(R.id.edt_firstname)).setText("Anna");
    ((TextView) regist.findViewById(R.id.edt_lastname)).setText("Muster");
    ((TextView) regist.findViewById(R.id.edt_email)).setText("anna.muster@example.org");
    return regist;
  }

  private static void submit(RegistActivity regist) {
    // idle runs posted work, so a validation message is already shown when the caller asserts.
    regist.findViewById(R.id.btn_sub).performClick();
    idle();
  }

  private static TextView info(RegistActivity regist) {
    return regist.findViewById(R.id.txt_info);
  }

  @Test
  public void registrationReachesTheMailingList() throws Exception {
    mailingList = new MailingListServer();
    RegistActivity regist = registration();
    submit(regist);
    // The first submit is added, shown in green, and the server holds the address once.
    // Resubmitting the same address is refused, shown in red.
    waitFor("added", () -> text(regist, R.id.txt_info).contains("added to"));
    assertEquals(Color.GREEN, info(regist).getCurrentTextColor());
    assertEquals("[anna.muster@example.org]", mailingList.addresses().toString());
    info(regist).setText("");
    submit(regist);
    waitFor("refused", () -> text(regist, R.id.txt_info).contains("already"));
    assertEquals(Color.RED, info(regist).getCurrentTextColor());
  }

  @Test
  public void registrationChecksItsFieldsAndTheNetwork() throws Exception {
    mailingList = new MailingListServer();
    RegistActivity regist = registration();
    ((TextView) regist.findViewById(R.id.edt_email)).setText("anna@");
    // A malformed address is caught before anything is sent.
    submit(regist);
    assertEquals("Bitte geben Sie eine gültige E-Mail-Adresse ein.", text(regist, R.id.txt_info));
    ((TextView) regist.findViewById(R.id.edt_email)).setText("anna.muster@example.org");
    ((TextView) regist.findViewById(R.id.edt_lastname)).setText(" ");
    submit(regist);
    ((TextView) regist.findViewById(R.id.edt_lastname)).setText("Muster");
    ConnectivityManager network = (ConnectivityManager) regist.getSystemService(Context.CONNECTIVITY_SERVICE);
    // With no active network, submit stops with a toast.
    shadowOf(network).setActiveNetworkInfo(null);
    submit(regist);
    assertEquals("Kein Netzwerk verfügbar.", ShadowToast.getTextOfLatestToast());
    Thread.sleep(300);
    // The pause gives a stray request time to arrive. None of the three submits, with a bad
    // address, a blank name or no network, reached the server.
    assertEquals(0, mailingList.requests());
  }

  @Test
  public void registrationWithTheServerDownShowsTheError() {
    // No MailingListServer is started, so the submit fails and the error shows in red.
    RegistActivity regist = registration();
    submit(regist);
    waitFor("error", () -> text(regist, R.id.txt_info).startsWith("Die Registrierung ist fehlgeschlagen."));
    assertEquals(Color.RED, info(regist).getCurrentTextColor());
  }
}
