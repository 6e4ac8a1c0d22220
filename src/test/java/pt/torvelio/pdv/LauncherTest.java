/*
 * Exercises MainActivity's launcher duties under Robolectric. It stands in for the WebView engine
 * by calling the activity's WebViewClient directly, and for Android by answering permission and
 * Bluetooth requests through shadows. Most tests grant the permissions and wait for the printer
 * spinner with launch, then fill the login form with login. They then check the URL the WebView
 * was asked to load, the shared preferences, the views shown and the service started. Saved
 * sessions are set up by writing the same preference keys the app reads, including the password in
 * its Base64 form.
 */
package pt.torvelio.pdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import pt.torvelio.pdv.stubs.PairedPrinter;

/** The launcher's jobs, through MainActivity with the WebView's page events delivered as its engine would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PairedPrinter.class)
public class LauncherTest {
    /**
     * launch grants all of these up front, while grantEachPermissionAsked expects the app to ask
     * for them one at a time in exactly this order.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Set by each test or by launch; every helper below reads the views from it, so the helpers
     * only work once an activity has been built.
     */
    private Application app;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Grants every permission before building the activity so no permission screen interrupts
     * start-up. It then runs the main looper until the spinner has a row. With no printer at all,
     * the no-share row alone makes the count 1, so this waits for the listing to have run, not for
     * any printer to appear.
     */
    private MainActivity launch(Intent intent) throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Spinner spinner = activity.findViewById(R.id.spinnerPrinter);
        TestSupport.waitUntil("the printers are listed", () -> spinner.getCount() > 0);
        return activity;
    }

    /**
     * Typing into the form and clicking OK is what starts a load; the tests read the result back
     * through loadedUrl or the error views.
     */
    private void login(String address, String user, String password) {
        ((EditText) activity.findViewById(R.id.tilID)).setText(address);
        ((EditText) activity.findViewById(R.id.tilUser)).setText(user);
        ((EditText) activity.findViewById(R.id.tilPassword)).setText(password);
        activity.findViewById(R.id.btOK).performClick();
    }

    private WebView webView() {
        return activity.findViewById(R.id.webview);
    }

    private String loadedUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /**
     * Sends onPageStarted with the URL actually loaded but onPageFinished with finishedUrl, so a
     * test can make the load end on another page, such as the server's login page after refused
     * credentials.
     */
    private void pageLoads(String finishedUrl) {
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        client.onPageStarted(webView(), loadedUrl(), null);
        client.onPageFinished(webView(), finishedUrl);
    }

    private boolean shown(int id) {
        return activity.findViewById(id).isShown();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SharedPreferences preferences() {
        return app.getSharedPreferences(app.getString(R.string.stPreferences), 0);
    }

    /** Answers each permission that the app asks for in turn, granted, as Android delivers it. */
    private void grantEachPermissionAsked() {
        for (String permission : PERMISSIONS) {
            // While a permission is still pending, the login form must stay hidden.
            assertTrue(!shown(R.id.llConnect));
            // The system's permission screen answers, as Android delivers it.
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            // The request must be for this permission, which pins the order of requests to the
            // order of PERMISSIONS.
            assertEquals(permission, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            shadowOf(app).grantPermissions(permission);
            // The result is shaped as Android's permission activity returns it, with the names and
            // grant codes in the two extras, so the activity's own result handling runs.
            Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {permission})
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_GRANTED});
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        }
    }

    @Test
    public void firstStartAsksEachPermissionInTurnThenShowsTheLoginForm() {
        // Built with no permissions granted, unlike launch, so the app has to ask for each one.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        grantEachPermissionAsked();
        assertTrue(shown(R.id.llConnect));
        // The flag records that the permission round has been done; the next-start test sets it
        // beforehand to skip the questions.
        assertTrue(preferences().getBoolean("pt.torvelio.pdv.PERMISSIONS_CHECKED", false));
    }

    @Test
    public void loginFormRequiresAnAddressAndBuildsThePosAddressFromIt() throws Exception {
        launch(new Intent());
        login("", "", "");
        // An empty address is rejected on the form, and nothing is loaded.
        assertTrue(shown(R.id.errorTilID));
        assertEquals(app.getString(R.string.error_field_required), text(R.id.errorTilID));
        assertNull(loadedUrl());

        login("127.0.0.1:8080", "", "");
        // A host and port become an http URL with /pdv/ appended.
        assertEquals("http://127.0.0.1:8080/pdv/", loadedUrl());
        // a page on a host named with '_', which URI keeps as the authority only
        shadowOf(webView()).getWebViewClient().onPageStarted(webView(), "http://pos_1:8080/pdv/", null);
        // A bare name with no port or scheme is mapped to a fixed host, again with /pdv/ appended.
        login("Loja1", "", "");
        assertEquals("http://vendor-portal.example/pdv/", loadedUrl());
        login("127.0.0.1:8080", "ana", "segredo");
        // With a user, the load goes through mobilelogin with the password Base64-encoded (segredo
        // becomes c2VncmVkbw==) and /pdv/ as the redirect.
        assertEquals("http://127.0.0.1:8080/mobilelogin?user=ana&password=c2VncmVkbw==&redirect=/pdv/", loadedUrl());
        login("https://pos.example/emissorfiscal", "", "");
        // A full https address keeps its scheme and path, and /pdv/ is added after the path.
        assertEquals("https://pos.example/emissorfiscal/pdv/", loadedUrl());
    }

    @Test
    public void finishedLoadSavesTheSessionShowsThePageAndStartsTheService() throws Exception {
        // Pairing before launch makes Impressora row 1, after the no-share row at 0.
        PairedPrinter.pair("Impressora", "00:11:22:33:44:55", File.createTempFile("printer", ".bin"));
        launch(new Intent());
        ((Spinner) activity.findViewById(R.id.spinnerPrinter)).setSelection(1);
        login("127.0.0.1:8080", "ana", "segredo");
        // The finished URL is the one that was loaded, so the load counts as a success and the
        // session is kept.
        pageLoads(loadedUrl());

        SharedPreferences saved = preferences();
        // The address is saved as typed, and the password in the same Base64 form used in the URL.
        assertEquals("127.0.0.1:8080", saved.getString(app.getString(R.string.stPrefID), ""));
        assertEquals("ana", saved.getString(app.getString(R.string.stPrefUser), ""));
        assertEquals("c2VncmVkbw==", saved.getString(app.getString(R.string.stPrefPassword), ""));
        assertEquals("Impressora", saved.getString(app.getString(R.string.stPrefPrinter), ""));
        assertTrue(shown(R.id.llWebView));
        assertTrue(!shown(R.id.llMainScreen));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(HardwareService.class.getName(), service.getComponent().getClassName());
        // The service's Server extra carries the host alone, without the port.
        assertEquals("127.0.0.1", service.getStringExtra("Server"));
    }

    @Test
    public void loadErrorTimeoutAndLoginPageShowTheFormAgain() throws Exception {
        launch(new Intent());
        login("127.0.0.1:8080", "", "");
        // A load error brings the form back, with the connection error text followed by the
        // address as typed.
        shadowOf(webView()).getWebViewClient().onReceivedError(webView(), -2, "no route", loadedUrl());
        assertTrue(shown(R.id.llConnect));
        assertEquals(app.getString(R.string.stConnectionError) + "127.0.0.1:8080", text(R.id.errorTilID));

        // Hiding the error first lets the later assertion prove that the timeout shows it again.
        activity.findViewById(R.id.errorTilID).setVisibility(View.GONE);
        login("127.0.0.1:8080", "", "");
        shadowOf(webView()).getWebViewClient().onPageStarted(webView(), loadedUrl(), null);
        assertTrue(!shown(R.id.llConnect));
        // No onPageFinished arrives, so advancing the main looper by 61 seconds lets the load's
        // timeout fire and bring back the form with its error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(shown(R.id.llConnect));
        assertTrue(shown(R.id.errorTilID));

        login("127.0.0.1:8080", "ana", "errada");
        // A load that ends on the server's /login page means the credentials were refused, so the
        // error is shown under the password field.
        pageLoads("http://127.0.0.1:8080/login");
        assertTrue(shown(R.id.errorTilPassword));
        assertEquals(app.getString(R.string.stUserError), text(R.id.errorTilPassword));
    }

    @Test
    public void firstStartWithASavedSessionRestoresItOnceAllIsAllowed() {
        // No PERMISSIONS_CHECKED flag is set, so the saved session has to wait until the
        // permission round is done.
        preferences().edit().putString(app.getString(R.string.stPrefID), "127.0.0.1:8080")
                .putString(app.getString(R.string.stPrefPrinter), "Impressora").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        grantEachPermissionAsked();
        // With no saved user, the plain /pdv/ URL is loaded.
        assertEquals("http://127.0.0.1:8080/pdv/", loadedUrl());
        assertNotNull(shadowOf(app).getNextStartedService());
        // Exactly one service start was queued.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void nextStartRestoresTheSessionAndResetShowsTheSavedForm() throws Exception {
        // The flag is already set, so launch goes straight to the saved session; the saved address
        // here includes its scheme.
        preferences().edit().putBoolean("pt.torvelio.pdv.PERMISSIONS_CHECKED", true)
                .putString(app.getString(R.string.stPrefID), "http://127.0.0.1:8080")
                .putString(app.getString(R.string.stPrefUser), "ana")
                .putString(app.getString(R.string.stPrefPassword), "c2VncmVkbw==")
                .putString(app.getString(R.string.stPrefPrinter), "Impressora").commit();
        launch(new Intent());
        assertEquals("http://127.0.0.1:8080/mobilelogin?user=ana&password=c2VncmVkbw==&redirect=/pdv/", loadedUrl());
        // The scheme and port are both stripped from the service's Server extra.
        assertEquals("127.0.0.1", shadowOf(app).getNextStartedService().getStringExtra("Server"));

        // A RESET action builds a new activity that loads nothing and fills the form from the
        // saved values, with the password shown decoded.
        launch(new Intent("pt.torvelio.pdv.RESET"));
        assertNull(loadedUrl());
        assertTrue(shown(R.id.llConnect));
        assertEquals("http://127.0.0.1:8080", text(R.id.tilID));
        assertEquals("ana", text(R.id.tilUser));
        assertEquals("segredo", text(R.id.tilPassword));
    }

    @Test
    public void pageSharesTextAndDownloadsWithItsCookie() throws Exception {
        launch(new Intent());
        login("127.0.0.1:8080", "", "");
        ((MainActivity.ShareBridge) shadowOf(webView()).getJavascriptInterface("AndroidShareHandler")).share("Recibo 12");
        // The page's AndroidShareHandler object was called directly above, as page script would
        // call it, and the result must be a chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text sits in the intent wrapped inside the chooser's EXTRA_INTENT.
        assertEquals("Recibo 12", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        String url = "http://127.0.0.1:8080/relatorio.pdf";
        CookieManager.getInstance().setCookie(url, "sessao=abc");
        // The download is handed to DownloadManager with the WebView's cookie for that URL as a
        // Cookie header, so the server sees the same session.
        shadowOf(webView()).getDownloadListener().onDownloadStart(url, "agent", "attachment; filename=relatorio.pdf", "application/pdf", 10);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals(url, shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Cookie", "sessao=abc")));
    }

    @Test
    public void bluetoothOffAsksToTurnItOnThenListsItsPrinters() throws Exception {
        // With Bluetooth off, the app asks for it to be enabled and lists only the no-share row
        // until the answer comes.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        launch(new Intent());
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        Spinner spinner = activity.findViewById(R.id.spinnerPrinter);
        assertEquals(1, spinner.getCount());

        PairedPrinter.pair("Impressora", "00:11:22:33:44:55", File.createTempFile("printer", ".bin"));
        // The printer is paired before the OK answer, so the list rebuilt after that answer must
        // include it.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        TestSupport.waitUntil("the printers are listed again", () -> spinner.getCount() == 2);
        assertEquals("Impressora", spinner.getItemAtPosition(1));
    }

    @Test
    public void printerSpinnerListsEachKindWithItsIconAndSelectsTheSavedOne() throws Exception {
        // One printer of each kind is attached; the saved name picks the one expected at row 2.
        TestSupport.attachPrinterOfEachKind();
        preferences().edit().putString(app.getString(R.string.stPrefPrinter), "Epson TM-T20").commit();

        try (ServerSocket networkPrinter = new ServerSocket()) {
            networkPrinter.bind(new InetSocketAddress("127.0.0.5", 9100));
            launch(new Intent());
        }
        Spinner spinner = activity.findViewById(R.id.spinnerPrinter);
        // Rows come in the order no-share, Impressora, Epson TM-T20, network address, and each row
        // carries the same printer icon.
        String[] expected = {app.getString(R.string.stDontShare), "Impressora", "Epson TM-T20", "127.0.0.5"};
        assertEquals(expected.length, spinner.getCount());
        for (int i = 0; i < expected.length; i++) {
            View row = spinner.getAdapter().getView(i, null, spinner);
            assertEquals(expected[i], ((TextView) row.findViewById(R.id.spinner_text)).getText().toString());
            ImageView icon = row.findViewById(R.id.spinner_icon);
            assertEquals(R.drawable.ic_printer, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // The saved printer name selects its row, index 2.
        assertEquals(2, spinner.getSelectedItemPosition());
    }

    @Test
    public void withNoPrinterFoundAToastSaysSo() throws Exception {
        launch(new Intent());
        // Only the no-share row remains, and a toast says that no printer was found.
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spinnerPrinter)).getCount());
        assertEquals(app.getString(R.string.stNoPrintersFound), ShadowToast.getTextOfLatestToast());
    }
}
