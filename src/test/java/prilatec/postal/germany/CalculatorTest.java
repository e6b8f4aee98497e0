/*
 * Robolectric tests that drive the start screen, the postage calculator, the settings list and the
 * leave dialogs, and check texts, prices and stored preferences. Every test begins in setUp and
 * ends in tearDown, so each one starts from the same install state. The calculator tests must
 * enter through the start screen before starting PostalActivitys, and they keep that screen in
 * postal. The type, weigh and click helpers then work on postal. Prices are set asynchronously, so
 * every price check polls with waitFor instead of asserting at once.
 */
package prilatec.postal.germany;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static prilatec.postal.germany.TestSupport.*;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import prilatec.postal.germany.Postal.PostalActivitys;
import prilatec.postal.germany.Postal.Postal_Constant;

/** Launch, the postage calculator, the settings list and leaving, and the tariff rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {
  /**
   * Calculator screen the current test drives; openCalculator or the enter test sets it, and type,
   * weigh and click read it.
   */
  PostalActivitys postal;

  @Before
  public void setUp() {
    freshInstall();
  }

  @After
  public void tearDown() {
    closeAll();
  }

  @Test
  public void launchCopiesTheTariffsAndShowsTheStartScreen() {
    FunctionActivity start = start(FunctionActivity.class);
    // Launch leaves both the working database and its underscore-prefixed backup in the database
    // folder; the damaged-database test depends on that backup name.
    assertTrue(new File(Postal_Constant.strDBFolder, "postal_ger.db").exists());
    assertTrue(new File(Postal_Constant.strDBFolder, "_postal_ger.db").exists());
    // The stored version string joins the app version and the tariff label with a comma.
    assertEquals("V2.0,Januar 2016", config().getString("dbversion", ""));
    // With no scale stored, the connect button offers a search instead of a named connection.
    assertEquals("Waage suchen", text(start, R.id.btn_connect));
    assertEquals(View.VISIBLE, start.findViewById(R.id.layout_note).getVisibility());
    Spanned buy = (Spanned) ((TextView) start.findViewById(R.id.str_notebuy)).getText();
    // The order-form link and the shop link are checked by their visible text, through link(), not
    // by where they point.
    URLSpan[] links = buy.getSpans(0, buy.length(), URLSpan.class);
    assertEquals("Bestellformular", link(buy, links[0]));
    assertEquals("Shopseite", link(buy, links[1]));

    // A stored scale address and name change the next launch: the button names the scale and the
    // buy-a-scale panel is hidden.
    config("bt_address", "00:11:22:33:44:55");
    config("bt_name", "Prilatec BT 01");
    FunctionActivity again = start(FunctionActivity.class);
    assertEquals("Verbinden Prilatec BT 01", text(again, R.id.btn_connect));
    assertEquals(View.GONE, again.findViewById(R.id.lay_buyscale).getVisibility());
  }

  /**
   * Returns the characters a span covers, for example the word a link is drawn over.
   */
  private static String link(Spanned text, URLSpan span) {
    return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
  }

  @Test
  public void enterOpensTheCalculatorAndTheTickHidesTheNote() {
    FunctionActivity start = start(FunctionActivity.class);
    ((CheckBox) start.findViewById(R.id.ck_nodisplay)).setChecked(true);
    // The box is ticked before entering, and that is what hides the note on the next launch, which
    // the last line checks.
    start.findViewById(R.id.btn_enter).performClick();
    assertEquals("Postgebühren Stand Januar 2016", ShadowToast.getTextOfLatestToast());
    postal = follow(start, PostalActivitys.class);
    // The calculator opens on the standard letter service.
    assertEquals("Brief - Standard", text(postal, R.id.services_content));
    assertEquals(View.GONE, start(FunctionActivity.class).findViewById(R.id.layout_note).getVisibility());
  }

  /**
   * Enters with the start screen's button, as a user would, and then starts the calculator
   * directly instead of following the launched intent.
   */
  private void openCalculator() {
    start(FunctionActivity.class).findViewById(R.id.btn_enter).performClick();
    postal = start(PostalActivitys.class);
  }

  /** Types into the weight field key by key, through its input filters. */
  private void type(String typed) {
    Editable field = ((EditText) postal.findViewById(R.id.edt_weight)).getText();
    // Clearing first makes each call replace the weight rather than extend it, and appending one
    // character at a time mirrors typing key by key.
    field.clear();
    for (char c : typed.toCharArray()) field.append(String.valueOf(c));
  }

  private void weigh(String typed, String price) {
    type(typed);
    // The price is filled in by a reading thread and not at once, so this polls until the expected
    // text appears.
    waitFor("price " + price + " for " + typed, () -> price.equals(text(postal, R.id.txt_price)));
  }

  private void click(int id) {
    postal.findViewById(id).performClick();
    idle();
  }

  @Test
  public void typedWeightIsPricedByTheReadingThread() {
    openCalculator();
    // A decimal comma is accepted: 12,5 g is priced as a standard letter at 0,70 €.
    weigh("12,5", "0,70 €");
    // Zero grams gives a zero price, not the price of the smallest tier.
    weigh("0", "0,00 €");
    type("7x");
    // 7x is not a number, so the invalid-value message shows and the price keeps the 0,00 € left
    // by the zero weight before it.
    waitFor("invalid input", () -> "Ungültiger Wert Eingang.".equals(text(postal, R.id.txt_message)));
    assertEquals("0,00 €", text(postal, R.id.txt_price));
    // Clicking the weight field empties it and hides the message.
    click(R.id.edt_weight);
    assertEquals("", text(postal, R.id.edt_weight));
    assertEquals(View.GONE, postal.findViewById(R.id.txt_message).getVisibility());
  }

  @Test
  public void servicesAndWeightTiers() {
    openCalculator();
    // 35 g is over the standard letter's limit, so the service switches itself to Kompakt. Kompakt
    // shows its limit of 50 and costs 0,85 €.
    weigh("35", "0,85 €");
    assertEquals("Dienst geändert: Kompakt", ShadowToast.getTextOfLatestToast());
    assertEquals("Brief - Kompakt", text(postal, R.id.services_content));
    assertEquals("50", text(postal, R.id.txt_maxweight));
    // 700 g moves on to Maxi at 2,60 €. 1200 g is over every letter tier, so the price falls to
    // zero and the over-weight message shows.
    weigh("700", "2,60 €");
    assertEquals("Brief - Maxi", text(postal, R.id.services_content));
    weigh("1200", "0,00 €");
    assertEquals("Gewicht überschreitet das maximale Gewicht für den ausgewählten Dienst.",
        text(postal, R.id.txt_message));
    // After Standard is chosen again by hand, 17 g stays Standard at 0,70 €, 1500 g is over every
    // limit, and 700 g still switches up to Maxi.
    click(R.id.btn_d_s1);
    weigh("17", "0,70 €");
    weigh("1500", "0,00 €");
    weigh("700", "2,60 €");
    assertEquals("Brief - Maxi", text(postal, R.id.services_content));

    // The group checkboxes allow only one choice: checking d_ch3 unchecks d_ch1. In that group 10
    // g costs 0,90 € and 300 g under btn_d_s3 costs 3,70 €.
    click(R.id.d_ch3);
    assertFalse(((CheckBox) postal.findViewById(R.id.d_ch1)).isChecked());
    weigh("10", "0,90 €");
    click(R.id.btn_d_s3);
    weigh("300", "3,70 €");

    click(R.id.d_ch1);
    // Under Postkarte, 15 g costs 0,45 € and btn_d_s1 is disabled.
    click(R.id.btn_d_s8);
    weigh("15", "0,45 €");
    assertEquals("Postkarte", text(postal, R.id.services_content));
    assertFalse(postal.findViewById(R.id.btn_d_s1).isEnabled());

    click(R.id.btn_d_s7);
    weigh("100", "1,90 €");
    assertEquals("Warensendung - Maxi", text(postal, R.id.services_content));

    click(R.id.btn_d_s9);
    // The parcel button opens a list dialog. Item 1, Europa, selects Päckchen - Europa, where 1500
    // g costs 8,89 €.
    AlertDialog parcels = dialog();
    assertEquals("Europa", shadowOf(parcels).getItems()[1].toString());
    shadowOf(parcels).clickOnItem(1);
    idle();
    assertEquals("Päckchen - Europa", text(postal, R.id.services_content));
    weigh("1500", "8,89 €");

    // Back in the d_ch3 group, btn_d_s10 opens another list. Its item 1 selects the international
    // book economy rate, where 600 g costs 5,50 €.
    click(R.id.d_ch3);
    click(R.id.btn_d_s10);
    shadowOf(dialog()).clickOnItem(1);
    idle();
    assertEquals("Bücher International - Economy", text(postal, R.id.services_content));
    weigh("600", "5,50 €");
  }

  @Test
  public void specialServicesAddTheirSurchargeOnce() {
    openCalculator();
    weigh("10", "0,70 €");
    // Pressing Einschreiben twice still adds its surcharge only once: 0,70 € plus 2,50 € gives
    // 3,20 €, and the service line gains a single Einschreiben.
    click(R.id.btn_ds_s1);
    click(R.id.btn_ds_s1);
    waitFor("Einschreiben", () -> "3,20 €".equals(text(postal, R.id.txt_price)));
    assertEquals("Brief - Standard\nEinschreiben", text(postal, R.id.services_content));
    // While Einschreiben is chosen, btn_ds_s2 is disabled and btn_ds_s4 stays available. btn_ds_s4
    // adds 2,20 € more, reaching 5,40 €.
    assertFalse(postal.findViewById(R.id.btn_ds_s2).isEnabled());
    assertTrue(postal.findViewById(R.id.btn_ds_s4).isEnabled());
    click(R.id.btn_ds_s4);
    waitFor("Rückschein", () -> "5,40 €".equals(text(postal, R.id.txt_price)));

    // Choosing btn_d_s5 enables btn_ds_s2 again. Pressing btn_ds_s2 gives 2,85 € and then disables
    // btn_ds_s1 and btn_ds_s5.
    click(R.id.btn_d_s5);
    assertTrue(postal.findViewById(R.id.btn_ds_s2).isEnabled());
    click(R.id.btn_ds_s2);
    waitFor("Einwurf", () -> "2,85 €".equals(text(postal, R.id.txt_price)));
    assertFalse(postal.findViewById(R.id.btn_ds_s1).isEnabled());
    assertFalse(postal.findViewById(R.id.btn_ds_s5).isEnabled());
  }

  @Test
  public void settingsRowsOpenSetupAndCalibration() {
    Setting_lst settings = start(Setting_lst.class);
    ListView rows = settings.getListView();
    // Three rows: row 0 starts no screen, row 1 opens Scale_Config and row 2 opens
    // Activity_Calbrate.
    assertEquals(3, rows.getAdapter().getCount());
    assertEquals("Waage einstellen", rows.getAdapter().getItem(1).toString());
    rows.performItemClick(null, 0, 0);
    assertNull(shadowOf(settings).getNextStartedActivity());
    rows.performItemClick(null, 1, 1);
    assertEquals(Scale_Config.class.getName(),
        shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    rows.performItemClick(null, 2, 2);
    assertEquals(Activity_Calbrate.class.getName(),
        shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
  }

  private AlertDialog pressBack(FunctionActivity start) {
    // Sends a back key-down straight to the activity, then runs pending work so that any dialog it
    // raises is showing before it is returned.
    start.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    idle();
    return dialog();
  }

  /**
   * Picks one radio option in the leave dialog and confirms it.
   */
  private void choose(AlertDialog leave, int radio) {
    ((RadioButton) leave.findViewById(radio)).setChecked(true);
    ok();
  }

  @Test
  public void leavingAsksForADonationOnceAndForARatingOnTheFifteenthStart() throws Exception {
    // A device without the stock browser, with another one
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browse");
    ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    packages.addActivityIfNotPresent(browser);
    // The added browser must answer https VIEW intents; with activity checks on, the page opened
    // on leaving would otherwise have no activity to resolve to.
    IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
    web.addCategory(Intent.CATEGORY_DEFAULT);
    web.addDataScheme("https");
    packages.addIntentFilterForActivity(browser, web);

    FunctionActivity start = start(FunctionActivity.class);
    // The first back press shows a dialog with a radio group. Option rb1 finishes the screen,
    // stores flag_paypal as true and opens a web page in the browser.
    AlertDialog leave = pressBack(start);
    assertNotNull(leave.findViewById(R.id.rg_radio));
    choose(leave, R.id.rb1);
    assertTrue(start.isFinishing());
    assertTrue(config().getBoolean("flag_paypal", false));
    assertTrue(shadowOf(start).getNextStartedActivity().getDataString().startsWith("https://www.paypal.com/"));

    // Once that flag is set, back raises no new dialog, because the latest dialog is still the
    // earlier one, and the screen finishes.
    FunctionActivity second = start(FunctionActivity.class);
    AlertDialog before = dialog();
    assertSame(before, pressBack(second));
    assertTrue(second.isFinishing());

    // With Run_Number preset to 14, the next launch is the fifteenth. Back then shows a different
    // dialog: rb1 sets flag_ratestart and opens a page that names the app's package.
    config("Run_Number", 14);
    FunctionActivity fifteenth = start(FunctionActivity.class);
    AlertDialog rate = pressBack(fifteenth);
    assertNotSame(before, rate);
    choose(rate, R.id.rb1);
    assertTrue(config().getBoolean("flag_ratestart", false));
    assertTrue(shadowOf(fifteenth).getNextStartedActivity().getDataString().contains("prilatec.postal.germany"));
  }

  @Test
  public void tariffVersionsCompareByYearThenMonth() {
    FunctionActivity start = start(FunctionActivity.class);
    // CheckAPKDBVersions(a, b) is true when a is the same as or later than b. The year is compared
    // first, so a later year wins even with an earlier month, and equal labels count as true.
    assertTrue(start.CheckAPKDBVersions("Juli 2016", "Januar 2016"));
    assertFalse(start.CheckAPKDBVersions("Januar 2016", "Juli 2016"));
    assertTrue(start.CheckAPKDBVersions("Januar 2017", "Dezember 2016"));
    assertFalse(start.CheckAPKDBVersions("Dezember 2015", "Januar 2016"));
    assertTrue(start.CheckAPKDBVersions("März 2016", "März 2016"));
  }

  @Test
  public void damagedDatabaseIsRebuiltFromTheBackupElseFromTheBundledFile() throws Exception {
    File dir = new File(Postal_Constant.strDBFolder);
    dir.mkdirs();
    File db = new File(dir, "postal_ger.db");
    File backup = new File(dir, "_postal_ger.db");
    // Builds a small valid backup with its own version label, so a restore from the backup can be
    // told apart from a restore from the bundled file.
    android.database.sqlite.SQLiteDatabase b =
        android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(backup, null);
    b.execSQL("CREATE TABLE RateVersion (Description TEXT)");
    b.execSQL("INSERT INTO RateVersion VALUES ('Backup 2016')");
    b.close();
    damage(db);
    Postal_Constant.intDBFileSize = 1;
    SqlHelp help = new SqlHelp(RuntimeEnvironment.getApplication());
    assertTrue(help.OpenDatabase());
    // With a readable backup, opening replaces the damaged file with a copy of the backup. The
    // copy has the same length and the same label, and its size is stored as dbsize.
    assertEquals("Backup 2016", version(help));
    assertEquals(backup.length(), db.length());
    assertEquals((int) db.length(), config().getInt("dbsize", 0));
    help.CloseConnect();

    // Without a backup, the damaged file is rebuilt from the bundled database, which is recognised
    // by its bundled label.
    backup.delete();
    damage(db);
    help = new SqlHelp(RuntimeEnvironment.getApplication());
    assertTrue(help.OpenDatabase());
    assertEquals("Januar 2016", version(help));
    help.CloseConnect();
  }

  private static void damage(File db) throws Exception {
    try (FileOutputStream out = new FileOutputStream(db)) {
      // Any bytes that are not SQLite make the file unreadable as a database.
      out.write("not a database".getBytes());
    }
  }

  private static String version(SqlHelp help) {
    // Reads the first row's label from RateVersion. The cursor is closed here because the helper's
    // connection stays open until CloseConnect.
    android.database.Cursor c = help.RawQuery("Select Description From RateVersion", null);
    c.moveToFirst();
    String v = c.getString(0);
    c.close();
    return v;
  }
}
