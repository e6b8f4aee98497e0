/*
 * Robolectric tests for the Bluetooth scale: connecting from the start screen, searching and
 * pairing, weighing in the calculator and the live display, scale setup and calibration. Each test
 * creates a new BluetoothScale object. Once the app has opened its static
 * FunctionActivity.btSocket, the object is attached to it, so it can feed readings and record the
 * text commands the app sends. Tests compare received() with the expected commands in order.
 * Readings and commands run on background threads, so checks go through waitFor, and tearDown
 * detaches the scale before closing everything.
 */
package prilatec.postal.germany;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static prilatec.postal.germany.TestSupport.*;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import prilatec.postal.germany.Postal.PostalActivitys;
import prilatec.postal.germany.Postal.Postal_Constant;
import standin.BluetoothScale;

/** The Bluetooth postal scale, through its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScaleTest {
  /**
   * The same hardware address is used for the scale object and for the stored bt_address
   * preference, so the app connects to this scale.
   */
  static final String ADDRESS = "00:11:22:33:44:55";
  /**
   * Text the app shows, as a toast or a label, when connecting or a later send fails.
   */
  static final String FAILED = "Verbindung zur Waage fehlgeschlagen.";
  BluetoothScale scale;

  @Before
  public void setUp() {
    freshInstall();
    // A new scale for each test, so commands recorded in one test never appear in another test's
    // received().
    scale = new BluetoothScale(ADDRESS, "Prilatec BT 01");
  }

  @After
  public void tearDown() {
    scale.detach();
    closeAll();
  }

  /** The stored scale is connected from the start screen. */
  private FunctionActivity connect() {
    // The address and name are stored before launch because the connect button uses them to
    // connect directly instead of searching.
    config("bt_address", ADDRESS);
    config("bt_name", "Prilatec BT 01");
    FunctionActivity start = start(FunctionActivity.class);
    start.findViewById(R.id.btn_connect).performClick();
    // btSocket is usable only once the button shows the disconnect text, so the scale is attached
    // after that and not before.
    waitFor("connection", () -> "Trennen Prilatec BT 01".equals(text(start, R.id.btn_connect)));
    scale.attach(FunctionActivity.btSocket);
    return start;
  }

  /** The link drops: the scale is gone, and the app's socket streams fail. */
  private void dropLink() throws IOException {
    // Detaching alone would leave the app's streams open. Closing them makes the app's next read
    // or write fail, as on a lost link.
    scale.detach();
    FunctionActivity.btSocket.getInputStream().close();
    FunctionActivity.btSocket.getOutputStream().close();
  }

  private static void waitForConnection() {
    // For screens that open their own connection, where there is no button text to wait for.
    waitFor("connection", () -> FunctionActivity.btSocket != null && FunctionActivity.btSocket.isConnected());
  }

  private void waitForCommand(String command) {
    waitFor("command " + command, () -> scale.received().contains(command));
  }

  @Test
  public void calculatorWeighsOnTheScale() throws InterruptedException {
    FunctionActivity start = connect();
    start.findViewById(R.id.btn_enter).performClick();
    PostalActivitys postal = follow(start, PostalActivitys.class);
    scale.put(123.4);
    // The calculator shows whole grams: 123.4 g reads as 123 and costs 1,45 €, and by then the
    // scale has received 07 00 01.
    waitFor("123 g", () -> "123".equals(text(postal, R.id.edt_weight))
        && "1,45 €".equals(text(postal, R.id.txt_price)));
    assertTrue(scale.received().contains("07 00 01"));

    // With ounce mode on, a put of 100 shows 100.07. The mode is switched off again before the
    // tare steps, which rely on grams.
    scale.useOunces(true);
    scale.put(100);
    waitFor("ounces", () -> "100.07".equals(text(postal, R.id.edt_weight)));
    scale.useOunces(false);

    // After taring at 100, a reading of 90 shows - 10 with a zero price. The tare item first sends
    // 07 00 72.
    shadowOf(postal).clickMenuItem(R.id.menu_tare);
    waitForCommand("07 00 72");
    waitFor("tared", () -> "0".equals(text(postal, R.id.edt_weight)));
    scale.put(90);
    waitFor("negative", () -> "- 10".equals(text(postal, R.id.edt_weight))
        && "0,00 €".equals(text(postal, R.id.txt_price)));
    Thread.sleep(300); // the same reading comes again
    idle();
    // A repeated reading of the same negative weight leaves the price at zero.
    assertEquals("0,00 €", text(postal, R.id.txt_price));
    // Zeroing happens at 90. After leaving and re-entering the calculator, 140 reads as 140 − 90 =
    // 50, so the zero point outlasts the calculator screen.
    shadowOf(postal).clickMenuItem(R.id.menu_zero);
    waitForCommand("07 00 71");
    waitFor("zeroed", () -> "0".equals(text(postal, R.id.edt_weight)));

    shadowOf(postal).clickMenuItem(R.id.menu_exit);
    destroy(postal);
    start.findViewById(R.id.btn_enter).performClick();
    PostalActivitys again = follow(start, PostalActivitys.class);
    scale.put(140);
    waitFor("50 g after re-entering", () -> "50".equals(text(again, R.id.edt_weight)));

    // The battery item sends 07 00 0F and 07 00 7D, and shows the percentage the scale reports as
    // a toast.
    scale.setBattery(65);
    shadowOf(again).clickMenuItem(R.id.menu_battery);
    waitFor("battery", () -> "Batterie: 65%".equals(ShadowToast.getTextOfLatestToast()));
    assertTrue(scale.received().containsAll(Arrays.asList("07 00 0F", "07 00 7D")));
  }

  @Test
  public void secondActivityPairsAndConnectsAFoundScale() {
    FunctionActivity start = start(FunctionActivity.class);
    start.findViewById(R.id.btn_connect).performClick();
    // The search request is kept so its result can be handed back to the start screen later.
    Intent request = shadowOf(start).peekNextStartedActivity();
    SecondActivity second = follow(start, SecondActivity.class);
    // The scale is offered to the search screen as a found device, and an unpaired device is
    // listed with (No Pair).
    BluetoothScale.host(second, scale);
    idle();
    ListView list = second.findViewById(R.id.lvDevices);
    assertEquals("Prilatec BT 01  | (No Pair)", list.getAdapter().getItem(0));
    // A first click on an unpaired device pairs it. Hosting again refreshes the row, which is then
    // marked (Paired).
    list.performItemClick(null, 0, 0);
    BluetoothScale.host(second, scale);
    idle();
    assertEquals("Prilatec BT 01   (Paired)", list.getAdapter().getItem(0));

    // Clicking a paired device asks for confirmation. Confirming connects, stores the address and
    // finishes with result code 2222.
    list.performItemClick(null, 0, 0);
    ok();
    waitFor("connected", second::isFinishing);
    assertEquals(2222, shadowOf(second).getResultCode());
    assertEquals(ADDRESS, config().getString("bt_address", ""));
    // The result is handed over by hand, after which the start screen offers to disconnect the
    // named scale on an open socket.
    shadowOf(start).receiveResult(request, 2222, null);
    assertEquals("Trennen " + config().getString("bt_name", ""), text(start, R.id.btn_connect));
    assertTrue(FunctionActivity.btSocket.isConnected());
  }

  @Test
  public void secondActivityWithNothingFoundShowsTheBuyMessage() {
    SecondActivity second = start(SecondActivity.class);
    // Hosting with no device ends the search empty, so the buy message and the no-scale toast
    // appear.
    BluetoothScale.host(second);
    idle();
    assertEquals(View.VISIBLE, second.findViewById(R.id.layout_mess).getVisibility());
    assertEquals("Keine Waage gefunden.", ShadowToast.getTextOfLatestToast());
    // Menu.FIRST searches again, which hides the message and restarts discovery. Menu.FIRST + 1
    // closes the screen.
    shadowOf(second).clickMenuItem(Menu.FIRST);
    assertEquals(View.GONE, second.findViewById(R.id.layout_mess).getVisibility());
    assertTrue(android.bluetooth.BluetoothAdapter.getDefaultAdapter().isDiscovering());
    shadowOf(second).clickMenuItem(Menu.FIRST + 1);
    assertTrue(second.isFinishing());
  }

  @Test
  public void searchWaitsForBluetoothAndListsOnlyNamedScales() {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    // With Bluetooth off, the screen first asks the system to enable it.
    shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
    ActivityController<SecondActivity> screen = Robolectric.buildActivity(SecondActivity.class).setup();
    SecondActivity second = screen.get();
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(second).getNextStartedActivity().getAction());
    screen.pause(); // the enable prompt is in front
    // Losing focus to that prompt must not finish the screen, or it would be gone when Bluetooth
    // comes on.
    assertFalse(second.isFinishing());
    shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
    screen.resume();
    second.findViewById(R.id.btnsearch).performClick();
    // A scale that is still bonding is listed as unpaired, and a device with no name is left out,
    // so only one row appears.
    shadowOf(scale.device).setBondState(BluetoothDevice.BOND_BONDING);
    BluetoothScale.host(second, new BluetoothScale("66:77:88:99:AA:BB", null), scale);
    idle();
    ListView list = second.findViewById(R.id.lvDevices);
    assertEquals(1, list.getAdapter().getCount());
    assertEquals("Prilatec BT 01  | (No Pair)", list.getAdapter().getItem(0));
    list.performItemClick(null, 0, 0);
    // No result of clicking during bonding is checked here. The screen is taken down through its
    // whole lifecycle.
    screen.pause().stop().destroy();
  }

  @Test
  public void storedScaleConnectsAndASecondPressCloses() {
    FunctionActivity start = connect();
    // Connecting shows a toast and sets Postal_Constant.flag_bluetooth. A second press
    // disconnects, leaves btSocket unconnected and clears the flag.
    assertEquals("Mit der Waage verbunden.", ShadowToast.getTextOfLatestToast());
    assertTrue(Postal_Constant.flag_bluetooth);
    start.findViewById(R.id.btn_connect).performClick();
    assertEquals("Verbinden Prilatec BT 01", text(start, R.id.btn_connect));
    assertFalse(FunctionActivity.btSocket.isConnected());
    assertFalse(Postal_Constant.flag_bluetooth);
  }

  @Test
  public void failingConnectOpensTheSearch() throws Exception {
    // With the scale switched off, connecting to the stored address fails, and after the failure
    // toast the app opens the search screen.
    scale.switchOff();
    config("bt_address", ADDRESS);
    FunctionActivity start = start(FunctionActivity.class);
    start.findViewById(R.id.btn_connect).performClick();
    waitFor("failure", () -> "Verbindung zur Waage fehlgeschlagen.".equals(ShadowToast.getTextOfLatestToast()));
    follow(start, SecondActivity.class);
  }

  @Test
  public void scaleSetupSendsAndSavesItsParameters() {
    // The stored parameters prefill the setup: capacity text 3000, and dot 2 and division 5 both
    // appear as spinner position 2.
    config("capacity", "3000");
    config("dot", 2);
    config("division", 5);
    FunctionActivity start = connect();
    shadowOf(start).clickMenuItem(R.id.menu_btconfig);
    Scale_Config setup = follow(start, Scale_Config.class);
    assertEquals("3000", text(setup, R.id.edit_capacity));
    assertEquals(2, ((Spinner) setup.findViewById(R.id.spinner_dot)).getSelectedItemPosition());
    assertEquals(2, ((Spinner) setup.findViewById(R.id.spinner_division)).getSelectedItemPosition());
    ((TextView) setup.findViewById(R.id.edit_capacity)).setText("2000");
    setup.findViewById(R.id.btn_save).performClick();
    waitFor("success", () -> message().equals("Die Waage wurde erfolgreich eingestellt."));
    // Saving sends m04000052 and then w, in that order. The capacity is stored as 2000 and the
    // division keeps 5.
    assertEquals(Arrays.asList("m04000052", "w"), scale.received());
    assertEquals("2000", config().getString("capacity", ""));
    assertEquals(5, config().getInt("division", 0));
    ok();
    assertTrue(setup.isFinishing());
  }

  @Test
  public void scaleSetupRejectsBadCapacities() throws InterruptedException {
    config("bt_address", ADDRESS);
    Scale_Config setup = start(Scale_Config.class);
    waitForConnection();
    scale.attach(FunctionActivity.btSocket);
    ((TextView) setup.findViewById(R.id.edit_capacity)).setText("30a");
    setup.findViewById(R.id.btn_save).performClick();
    // The capacity is checked before anything is sent: 30a gives a format error and 1000000 a
    // parameter error.
    assertEquals("Data Format Error", title());
    ((TextView) setup.findViewById(R.id.edit_capacity)).setText("1000000");
    setup.findViewById(R.id.btn_save).performClick();
    assertEquals("Parameterfehler", title());
    Thread.sleep(300); // a command sent by mistake reaches the stand-in within this time
    assertEquals(List.of(), scale.received());
  }

  private List<String> calibrate(int points) {
    // Clearing the static socket makes the calibration screen open its own connection.
    // waitForConnection waits for that connection before the scale is attached.
    FunctionActivity.btSocket = null;
    Activity_Calbrate calibration = start(Activity_Calbrate.class);
    ((Spinner) calibration.findViewById(R.id.spinner_point)).setSelection(points - 1);
    // Spinner positions start at 0, so points - 1 selects position 0 for one point.
    calibration.findViewById(R.id.btn_save).performClick();
    waitForConnection();
    scale.attach(FunctionActivity.btSocket);
    // The dialogs come in order: empty the platform, then one load per point, then success. Each
    // one is confirmed with ok.
    waitFor("empty platform", () -> message().startsWith("Entfernen Sie"));
    ok();
    for (int point = 1; point <= points; point++) {
      // This is whole-number division: with two points, point 1 asks for 3000 * 1 / 2 = 1500 g and
      // point 2 for 3000 g.
      String load = "Bitte legen Sie " + 3000 * point / points + " (g)";
      waitFor(load, () -> message().startsWith(load));
      ok();
    }
    waitFor("done", () -> message().equals("Sie haben Ihre Waage erfolgreich kalibriert."));
    ok();
    assertTrue(calibration.isFinishing());
    // Read before detaching, because the next calibration uses a new scale.
    List<String> received = scale.received();
    scale.detach();
    return received;
  }

  @Test
  public void calibrationWalksThroughItsDialogs() {
    config("capacity", "3000");
    config("bt_address", ADDRESS);
    // One point sends cn1, z, c1, w. Two points send cn2, z, c1, c2, w, with one c command per
    // load.
    assertEquals(Arrays.asList("cn1", "z", "c1", "w"), calibrate(1));
    org.robolectric.shadows.ShadowBluetoothDevice.reset(); // the next connect gets a new socket
    // The previous scale was detached at the end of calibrate, so a new one is needed.
    scale = new BluetoothScale(ADDRESS, "Prilatec BT 01");
    assertEquals(Arrays.asList("cn2", "z", "c1", "c2", "w"), calibrate(2));
  }

  @Test
  public void calibrationNeedsCapacityAndAddress() throws IOException {
    Activity_Calbrate calibration = start(Activity_Calbrate.class);
    // Without a capacity, calibration won't start and its first step is hidden. With a capacity
    // but no address, it reports that no scale was found.
    assertEquals("Bitte stellen Sie zuerst die Kapazität der Waage ein.", text(calibration, R.id.cal_lab3));
    assertEquals(View.GONE, calibration.findViewById(R.id.calstep_1).getVisibility());
    config("capacity", "3000");
    calibration = start(Activity_Calbrate.class);
    assertEquals("Keine Waage gefunden.", text(calibration, R.id.cal_lab3));
    config("bt_address", ADDRESS);
    scale.switchOff();
    Activity_Calbrate unreachable = start(Activity_Calbrate.class);
    unreachable.findViewById(R.id.btn_save).performClick();
    // With an address but the scale switched off, the connect failure is shown on the screen
    // itself.
    waitFor("connect failure", () -> FAILED.equals(text(unreachable, R.id.cal_lab3)));
  }

  @Test
  public void setupAndCalibrationStopWhenTheLinkDrops() throws IOException {
    config("capacity", "3000");
    FunctionActivity start = connect();
    Activity_Calbrate calibration = start(Activity_Calbrate.class);
    calibration.findViewById(R.id.btn_save).performClick();
    waitFor("empty platform", () -> message().startsWith("Entfernen Sie"));
    // The link drops while the first dialog is open, and confirming that dialog must end
    // calibration with the failure text.
    dropLink();
    ok();
    waitFor("calibration stops", () -> FAILED.equals(text(calibration, R.id.cal_lab3)));

    // CalActivity, which sets the parameters and then calibrates, stops at its first send as well.
    CalActivity cal = start(CalActivity.class);
    ((TextView) cal.findViewById(R.id.edit_capacity)).setText("3000");
    cal.findViewById(R.id.btn_save).performClick();
    waitFor("setup and calibration stop", () -> FAILED.equals(text(cal, R.id.cal_lab3)));

    shadowOf(start).clickMenuItem(R.id.menu_btconfig);
    Scale_Config setup = follow(start, Scale_Config.class);
    ((TextView) setup.findViewById(R.id.edit_capacity)).setText("2000");
    ShadowToast.reset();
    setup.findViewById(R.id.btn_save).performClick();
    waitFor("setup stops", () -> FAILED.equals(ShadowToast.getTextOfLatestToast()));
    // Failed setup keeps the stored capacity at 3000, not the 2000 that was typed.
    assertEquals("3000", config().getString("capacity", ""));
  }

  @Test
  public void setupAndCalibrationInOneScreen() {
    connect();
    CalActivity cal = start(CalActivity.class);
    ((TextView) cal.findViewById(R.id.edit_capacity)).setText("3000");
    cal.findViewById(R.id.btn_save).performClick();
    // CalActivity first sends the parameters and reports them, then shows layout2 and runs a
    // one-point calibration.
    waitFor("parameters set", () -> message().startsWith("Calibration Parameter"));
    ok();
    assertEquals(View.VISIBLE, cal.findViewById(R.id.layout2).getVisibility());
    waitFor("empty platform", () -> message().startsWith("Entfernen Sie"));
    ok();
    waitFor("load", () -> message().startsWith("Bitte legen Sie 3000 (g)"));
    ok();
    waitFor("done", () -> message().startsWith("Sie haben erfolgreich"));
    ok();
    assertTrue(cal.isFinishing());
    waitForCommand("g");
    // m00300010 comes first, then the calibration commands, then g once the screen finishes.
    assertEquals(Arrays.asList("m00300010", "cn1", "z", "c1", "w", "g"), scale.received());
  }

  @Test
  public void liveWeightDisplay() throws IOException {
    connect();
    ReadActivity read = start(ReadActivity.class);
    scale.put(123.4);
    waitFor("grams", () -> "123.4".equals(text(read, R.id.read_weight)));
    // g is the first command the live display sends, and it shows one decimal place, as in 123.4.
    assertEquals("g", scale.received().get(0));
    ((Spinner) read.findViewById(R.id.spinner1)).setSelection(1);
    // Spinner position 1 shows pounds and ounces, for example 123.4 g as 0 lb 4.3 oz.
    waitFor("pounds", () -> "0 lb 4.3 oz".equals(text(read, R.id.read_weight)));
    ((Spinner) read.findViewById(R.id.spinner1)).setSelection(0);
    read.findViewById(R.id.btnTare).performClick();
    waitForCommand("t");
    scale.put(113.4);
    // After taring at 123.4, a reading of 113.4 shows - 10.0, and zeroing then shows 0.0.
    waitFor("negative", () -> "- 10.0".equals(text(read, R.id.read_weight)));
    read.findViewById(R.id.btnZero).performClick();
    waitFor("zeroed", () -> "0.0".equals(text(read, R.id.read_weight)));
    // The first Read press sends p and relabels the button Lesen, and the second press sends g,
    // which makes five commands in all.
    read.findViewById(R.id.btnRead).performClick();
    assertEquals("Lesen", text(read, R.id.btnRead));
    read.findViewById(R.id.btnRead).performClick();
    waitFor("hold and read", () -> scale.received().size() == 5);
    assertEquals(Arrays.asList("g", "t", "z", "p", "g"), scale.received());
    shadowOf(read).clickMenuItem(R.id.menu_exit);
    assertTrue(read.isFinishing());

    ReadActivity back = start(ReadActivity.class);
    waitFor("reading", () -> "0.0".equals(text(back, R.id.read_weight)));
    // Back plus destroy must end the reading thread, which is checked by its class among all live
    // threads.
    back.onBackPressed();
    destroy(back);
    waitFor("no reading thread", () -> Thread.getAllStackTraces().keySet().stream()
        .noneMatch(thread -> thread instanceof ReadActivity.ReadDataThread));
    ReadActivity broken = start(ReadActivity.class);
    waitFor("reading", () -> "0.0".equals(text(broken, R.id.read_weight)));
    // Dropping the link while reading shows the failure toast.
    dropLink();
    waitFor("link lost", () -> FAILED.equals(ShadowToast.getTextOfLatestToast()));
  }
}
