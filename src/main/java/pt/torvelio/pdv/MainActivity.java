/*
 * Hosts the point-of-sale web app in a WebView and connects it to local printers and a hardware
 * service. On a first launch on Android 6 or later it asks for storage and Bluetooth permissions
 * one at a time, then restores the saved session; later launches restore the session straight
 * away. Restoring reads the saved server address, credentials and printer from SharedPreferences,
 * starts HardwareService when both a printer and an address are stored, and then either shows the
 * login form or calls connect. connect turns the address into a base URL, builds strPOSURL and
 * loads it, while the WebViewClient callbacks track load progress, a 60-second timeout and the
 * login outcome through shared fields. A successful load saves the settings and swaps the form for
 * the WebView, and printers are listed into a spinner whose first entry means no printer.
 */
package pt.torvelio.pdv;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pt.torvelio.pdv.printer.BluetoothManager;
import pt.torvelio.pdv.printer.PrinterInfo;
import pt.torvelio.pdv.printer.PrinterScanner;

public class MainActivity extends AppCompatActivity {

    /**
     * Created in restoreSession after connect is called, so it is null until then; the timeout
     * posting in onPageStarted and each removeMessages call check for null first.
     */
    private Handler handler;
    /**
     * Set when a load errors or times out, and while it is true onPageFinished will not accept a
     * page as a success; connect clears it for each new attempt.
     */
    private boolean bLoadFailed = false;
    /**
     * True only when both user and password are non-empty; it selects the login URL form, and
     * after the first accepted page it is cleared so later pages skip the wrong-credentials check.
     */
    private boolean bUseLogin = false;
    /**
     * Scheme prefix for every built POS URL; connect resets it to http and switches to https only
     * when the typed address starts with https.
     */
    private String strBaseURL = "http://";
    /**
     * Keeps requestPermissions to one open system permission dialog at a time; it is set when a
     * request is sent and cleared in onRequestPermissionsResult.
     */
    private boolean permissionRequestPending;
    /**
     * These checked flags record that a permission was looked at in this run, whether granted or
     * not, so requestPermissions moves on to the next one instead of asking again.
     */
    private boolean storageChecked;
    private boolean bluetoothConnectChecked;
    private boolean bluetoothScanChecked;
    /**
     * Holds the result of the connect-permission request, and is forced true below Android 12,
     * where no runtime grant exists; ensureBluetooth reads it before asking to enable Bluetooth.
     */
    private boolean bluetoothConnectGranted;

    /**
     * Exposed to page JavaScript under the name AndroidShareHandler wherever the WebView is
     * configured; only methods annotated with JavascriptInterface can be called from the page.
     */
    public class ShareBridge {
        @JavascriptInterface
        public void share(String text) {
            // Opens the system chooser with plain text; the subject and the chooser title use the
            // same fixed label.
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            share.putExtra(Intent.EXTRA_SUBJECT, "Compartilhar");
            share.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(share, "Compartilhar"));
        }
    }
    /**
     * Full URL the WebView loads: the base scheme, host and port taken from the server address, an
     * optional sub-path, then either the login format or the POS path resource. connect,
     * buildPosUrl and onPageStarted each rebuild it.
     */
    private String strPOSURL = "";
    private SharedPreferences preferences;

    private LinearLayout llConnect;
    private LinearLayout llMainScreen;
    private LinearLayout llWebView;
    private LinearLayout llProgressBar;
    private InputMethodManager im;
    private Spinner printerSpinner;
    /**
     * Printer display name, matched by name against the spinner items; an empty string means no
     * printer. It is stored under the printer preference key.
     */
    private String selectedPrinter;
    /**
     * Set on each page start and cleared on a successful finish; the 60-second timeout runnable
     * acts only if it is still true.
     */
    private boolean bLoadPending = true;
    /**
     * Counts load steps, and onPageFinished needs at least 2 to accept a page. Each onPageStarted
     * on a non-portal URL adds 2 and each buildPosUrl call adds 1; failures reset it to 0.
     */
    private int iPageLoadCount = 0;
    /**
     * Stays false until the first intercepted navigation reconfigures the WebView, and is reset
     * when the login form reopens after refused credentials so the next navigation reconfigures it
     * again.
     */
    private boolean bWebViewSet = false;

    /**
     * Uses the process-wide cookie store; every cookie is removed before the WebView is
     * configured, so each connection starts without an earlier session.
     */
    private void clearCookies(WebView webView) {
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();
    }

    /**
     * Shows the progress area and hides the connect form; the progress area is hidden again
     * through showLoginForm.
     */
    private void showProgressBar(boolean bFound) {
        llProgressBar.setVisibility(View.VISIBLE);
        llConnect.setVisibility(View.GONE);
    }

    public static boolean isValidIpv4(String ip) {
        try {
            if (ip == null || ip.isEmpty()) return false;
            boolean isValid = false;

            String[] parts = ip.split("\\.");
            if (parts.length == 4) {
                for (String s : parts) {
                    int i = Integer.parseInt(s);
                    if ((i < 0) || (i > 255)) {
                        return false;
                    }
                }
                // String.split drops the trailing empty piece, so "10.0.0.7." would otherwise pass
                // as four valid parts.
                if (ip.endsWith(".")) {
                    isValid = false;
                } else {
                    isValid = true;
                }
            }
            return isValid;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    public static String getHostAndPort(String url) throws URISyntaxException{
        URI uri = new URI(url);
        // A host that URI can't take as a server name, such as one with '_', is in the authority
        String hostName = uri.getHost() != null ? uri.getHost() : uri.getAuthority();
        int port = uri.getPort();
        String strRes = "";
        if (hostName.startsWith("www.")) {
            strRes = hostName.substring(4);
            if (port > 0)
                strRes += String.format(":%s", port);
        } else {
            strRes += hostName;
            if (port > 0)
                strRes += String.format(":%s", port);
        }
        return strRes;
    }

    /**
     * Matches the fully qualified class name against the running services, so HardwareService is
     * started only when it is not already running.
     */
    private boolean isMyServiceRunning(String strClassName) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (strClassName.equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    private String getOptimalIPFromLocalAddress(String strLocalAddress) {
        String strRet;
        String[] arrLocalAddress = strLocalAddress.replaceFirst("(?i)^https?://", "").split(":");
        strRet = arrLocalAddress[0];
        if (!isValidIpv4(strRet)) {
            Pattern p = Patterns.WEB_URL;
            Matcher m = p.matcher(strRet);
            if (m.matches()) {
                if (strRet.toLowerCase().startsWith("http://") || strRet.toLowerCase().startsWith("https://"))
                    strRet = strRet.toLowerCase().replace("http://", "").replace("https://", "");
                else
                    strRet = strRet.toLowerCase();
            } else
                strRet = strRet.toLowerCase();
        }
        return strRet;
    }

    /**
     * Sends at most one new request per call: Bluetooth connect (code 1) and then Bluetooth scan
     * (code 2) on Android 12 and later, then storage (code 0). Each answer comes back here through
     * onRequestPermissionsResult, so the chain moves forward one dialog at a time. Once all three
     * are checked and none is pending, the preference flag is saved and restoreSession runs; on a
     * first run this is the only way the session starts.
     */
    private void requestPermissions() {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
            if (!bluetoothConnectChecked && !permissionRequestPending) {
                bluetoothConnectChecked = true;
                if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    permissionRequestPending = true;
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 1);
                }
            }
            if (!bluetoothScanChecked && !permissionRequestPending) {
                bluetoothScanChecked = true;
                if (checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    permissionRequestPending = true;
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.BLUETOOTH_SCAN}, 2);
                }
            }
        } else {
            // Below Android 12 these Bluetooth permissions are not runtime permissions, so they
            // count as both checked and granted.
            bluetoothConnectGranted = true;
            bluetoothConnectChecked = true;
            bluetoothScanChecked = true;
        }

        if (!storageChecked && !permissionRequestPending) {
            storageChecked = true;
            // checkSelfPermission exists from API 23, and onCreate only comes here on Android 6 or
            // later.
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionRequestPending = true;
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            }
        }

        if (!preferences.getBoolean("pt.torvelio.pdv.PERMISSIONS_CHECKED", false)) {
            SharedPreferences.Editor editor = preferences.edit();
            // If a dialog was just opened, the flag stays unset and this check runs again from the
            // result callback.
            if (!permissionRequestPending && storageChecked && bluetoothConnectChecked && bluetoothScanChecked) {
                editor.putBoolean("pt.torvelio.pdv.PERMISSIONS_CHECKED", true);
                editor.apply();

                // Now is safe to restore session
                restoreSession();
            }
        }
    }

    /**
     * Returns false only when an adapter exists and is turned off. With no adapter it shows a
     * toast and returns true, so ensureBluetooth does not ask to enable hardware that is not
     * there.
     */
    private boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(this, getString(R.string.stDeviceDoesntSupportBluetooth), Toast.LENGTH_SHORT).show();
        } else {
            if (!bluetoothAdapter.isEnabled()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Runs on the UI thread, where loadPrintersAsync posts it. It fills the spinner with a
     * placeholder entry followed by Bluetooth, USB and network printers, in that order.
     */
    private void loadPrinters() {
        Logger.log(this, "Searching printers on start.");
        BluetoothManager bluetoothManager = new BluetoothManager(this.getApplicationContext());
        bluetoothManager.disconnect();
        PrinterScanner printerScanner = new PrinterScanner(this, bluetoothManager);
        ArrayList<PrinterInfo> allPrinters = new ArrayList<>();
        // The placeholder sits at index 0; onPageFinished treats any position above 0 as a chosen
        // printer and 0 as none.
        allPrinters.add(new PrinterInfo(getString(R.string.stDontShare), -1, "", ""));
        allPrinters.addAll(printerScanner.getBluetoothPrinters());
        allPrinters.addAll(printerScanner.getUsbPrinters());
        allPrinters.addAll(printerScanner.getTcpPrinters());
        String[] items = new String[allPrinters.size()];
        for (int x = 0; x < allPrinters.size(); x++) {
            Logger.logMessage(this, "MainActivity", allPrinters.get(x).getName());
            items[x] = allPrinters.get(x).getName();
        }
        List<String> printerNameList = Arrays.asList(items);
        ArrayAdapter<String> adapter = new PrinterAdapter(this, printerNameList, R.drawable.ic_printer);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        printerSpinner.setAdapter(adapter);
        // Restores the saved choice by name, and an unknown name falls back to the placeholder at
        // 0. For example, a saved "Kitchen" found at index 2 selects position 2.
        if ((selectedPrinter != null) && (!selectedPrinter.isEmpty())) {
            int i;
            for (i = 0; i < allPrinters.size(); i++)
                if (allPrinters.get(i).getName().equals(selectedPrinter))
                    break;
            if (i >= allPrinters.size())
                i = 0;
            printerSpinner.setSelection(i);
        }

        // A size of 1 means only the placeholder is in the list, so every scanner returned
        // nothing.
        if (allPrinters.size() == 1) {
            Toast.makeText(this, getString(R.string.stNoPrintersFound), Toast.LENGTH_SHORT).show();

            Logger.logMessage(this, "MainActivity", "No printers were found.");
        }
    }

    /**
     * Needs preferences to be set already. initViews has to run before connect or showLoginForm,
     * because both use the view fields it fills.
     */
    private void restoreSession() {
        String strLocalAddress = preferences.getString(getString(R.string.stPrefID), "");
        String strUser = preferences.getString(getString(R.string.stPrefUser), "");
        String strPassword = preferences.getString(getString(R.string.stPrefPassword), "");
        selectedPrinter = preferences.getString(getString(R.string.stPrefPrinter), "");

        initViews();

        // The service is started only when both a printer and an address are saved, and it
        // receives the bare host from getOptimalIPFromLocalAddress.
        if (!selectedPrinter.isEmpty() && (!strLocalAddress.isEmpty())) {
            if (!isMyServiceRunning("pt.torvelio.pdv.HardwareService")) {
                Intent serviceIntent = new Intent(this, HardwareService.class);
                serviceIntent.putExtra("Server", getOptimalIPFromLocalAddress(strLocalAddress));
                startService(serviceIntent);
            }
        }

        // A RESET intent action or a missing saved address opens the empty form; otherwise the
        // saved password, still encoded, is passed to connect.
        if ("pt.torvelio.pdv.RESET".equals(getIntent().getAction()) || strLocalAddress.isEmpty()) {
            showLoginForm(true, false);
        } else
            connect(strLocalAddress, strUser, strPassword);

        // Created after connect is called; page callbacks run later on this looper, and that is
        // when onPageStarted posts the timeout.
        handler = new Handler(Looper.myLooper());

        ensureBluetooth();
    }

    /**
     * The worker thread only posts loadPrinters back to the UI thread, so the scan runs on the UI
     * thread once the current work finishes, not in the background.
     */
    private void loadPrintersAsync() {
        new Thread() {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadPrinters();
                    }
                });
            }
        }.start();
    }

    /**
     * On Android 12 and later the enable request needs the connect permission, so it is made only
     * when that permission is granted. The printer list is loaded now in every case, and loaded
     * again from onActivityResult when the enable dialog returns.
     */
    private void ensureBluetooth() {
        boolean permissionGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                bluetoothConnectGranted ||
                (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED);

        if (permissionGranted && !isBluetoothEnabled()) {
            startActivityForResult(
                    new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                    101);
        }
        loadPrintersAsync();
    }

    private void initViews() {
        // Switches to fullscreen and hides the navigation bar before looking up the layout views.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        printerSpinner = findViewById(R.id.spinnerPrinter);
        llConnect = findViewById(R.id.llConnect);
        llMainScreen = findViewById(R.id.llMainScreen);
        llWebView = findViewById(R.id.llWebView);
        llProgressBar = findViewById(R.id.llProgressBar);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int margin = (int) getResources().getDimension(R.dimen.main_screen_margin);
        // Gives the progress area a bottom margin of one third of the screen height; on a display
        // 1920 pixels high that is 640 pixels.
        lp.setMargins(margin, margin, margin, height / 3);
        llProgressBar.setLayoutParams(lp);

        // Kept for showing and hiding the keyboard from the OK button handler.
        im = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public void buildPosUrl(String strURL, final String user, final String password) {
        try {
            // Called from shouldOverrideUrlLoading, so each intercepted navigation adds one to the
            // count that onPageFinished checks.
            iPageLoadCount++;
            boolean isAutoLogin = false;
            if ((user != null) && (!user.isEmpty())
                    && (password != null) && (!password.isEmpty())) {
                isAutoLogin = true;
            }
            if (isAutoLogin)
                strPOSURL = String.format("%s%s%s", strBaseURL, getHostAndPort(strURL), String.format(getString(R.string.stURLLogin), user, password, getString(R.string.stPOSURL)));
            else
                strPOSURL = String.format("%s%s%s", strBaseURL, getHostAndPort(strURL), getString(R.string.stPOSURL));

            if (strURL.toLowerCase().contains("emissorfiscal"))
                if (isAutoLogin)
                    strPOSURL = String.format("%s%s%s%s", strBaseURL, getHostAndPort(strURL), "/emissorfiscal", String.format(getString(R.string.stURLLogin), user, password, getString(R.string.stPOSURL)));
                else
                    strPOSURL = String.format("%s%s%s%s", strBaseURL, getHostAndPort(strURL), "/emissorfiscal", getString(R.string.stPOSURL));
        } catch (URISyntaxException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With bRequestID true the plain form is shown. When it is false, bRequestPass selects the
     * error: false marks the address field with the connection error and the address appended, and
     * true marks the password field with the user error. The fields are prefilled from
     * preferences, and the stored password is decoded with PasswordCodec for display.
     */
    public void showLoginForm(boolean bRequestID, boolean bRequestPass) {
        llConnect.setVisibility(View.VISIBLE);
        llMainScreen.setVisibility(View.VISIBLE);
        llWebView.setVisibility(View.GONE);
        llProgressBar.setVisibility(View.GONE);

        String strLocalAddress = preferences.getString(getString(R.string.stPrefID), "");
        final String strUser = preferences.getString(getString(R.string.stPrefUser), "");
        final String strPassword = preferences.getString(getString(R.string.stPrefPassword), "");
        selectedPrinter = preferences.getString(getString(R.string.stPrefPrinter), "");
        final EditText tilID = findViewById(R.id.tilID);
        if (tilID != null) {
            if (!strLocalAddress.isEmpty()) {
                tilID.setText(strLocalAddress);
                tilID.setSelection(tilID.getText().length());
            }
        }
        if (tilID != null) {
            tilID.requestFocus();
            InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // A flag value of 1 is InputMethodManager.SHOW_IMPLICIT.
            keyboard.showSoftInput(tilID, 1);
        }
        final EditText tilUser = findViewById(R.id.tilUser);
        if (tilUser != null) {
            if (!strUser.isEmpty()) {
                tilUser.setText(strUser);
                tilUser.setSelection(tilUser.getText().length());
            }
        }
        final EditText tilPassword = findViewById(R.id.tilPassword);
        if (tilPassword != null) {
            if (!strPassword.isEmpty()) {
                String strDecodedPassword = PasswordCodec.decode(strPassword);
                tilPassword.setText(strDecodedPassword);
                tilPassword.setSelection(tilPassword.getText().length());
            }
        }
        if (!bRequestID) {
            if (!bRequestPass) {
                final LinearLayout llTilID = findViewById(R.id.llTilID);
                if (tilID != null)
                    llTilID.setBackground(getResources().getDrawable(R.drawable.edit_text_error));
                final TextView errorTilID = findViewById(R.id.errorTilID);
                if (errorTilID != null) {
                    String strError = getResources().getString(R.string.stConnectionError) + tilID.getText();
                    errorTilID.setText(strError);
                    errorTilID.setVisibility(View.VISIBLE);
                }
            } else {
                final LinearLayout llTilPassword = findViewById(R.id.llTilPassword);
                if (tilPassword != null)
                    llTilPassword.setBackground(getResources().getDrawable(R.drawable.edit_text_error));
                final TextView errorTilPassword = findViewById(R.id.errorTilPassword);
                if (errorTilPassword != null) {
                    String strError = getResources().getString(R.string.stUserError);
                    errorTilPassword.setText(strError);
                    errorTilPassword.setVisibility(View.VISIBLE);
                }
            }
        }
        final Button btOK = findViewById(R.id.btOK);
        if (btOK != null) {
            // Each call sets a new listener that replaces the previous one, so it holds the field
            // references from this call.
            btOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (tilID != null) {
                        boolean bCancel = false;
                        View focusView = null;

                        String strServer = tilID.getText().toString();
                        // An empty address shows the required-field error and stops here. User and
                        // password may be empty, in which case connect loads without auto-login.
                        if (TextUtils.isEmpty(strServer)) {
                            final LinearLayout llTilID = findViewById(R.id.llTilID);
                            if (llTilID != null)
                                llTilID.setBackground(getResources().getDrawable(R.drawable.edit_text_error));
                            final TextView errorTilID = findViewById(R.id.errorTilID);
                            if (errorTilID != null) {
                                errorTilID.setVisibility(View.VISIBLE);
                                String strError = getResources().getString(R.string.error_field_required);
                                errorTilID.setText(strError);
                            }
                            bCancel = true;
                            tilID.requestFocus();
                            im.showSoftInput(tilID, 1);
                            focusView = tilID;
                        }

                        String strUser = "";
                        String strPassword = "";
                        if ((tilUser != null) && (tilPassword != null)) {
                            strUser = tilUser.getText().toString();
                            strPassword = tilPassword.getText().toString();
                        }

                        if (bCancel) {
                            focusView.requestFocus();
                        } else {
                            im.hideSoftInputFromWindow(tilID.getWindowToken(), 0);
                            // The typed password is encoded before connect, matching the form that
                            // is stored in preferences and put into the login URL.
                            connect(strServer, strUser, PasswordCodec.encode(strPassword.getBytes()));
                        }
                    }
                }
            });
        }
    }

    /**
     * Turns the typed address into strURL. A plain IPv4 address gets http; a web URL without a
     * scheme gets http and is lowercased; one starting with https switches strBaseURL to https;
     * anything else is appended to the stURLPart resource. It then installs the WebViewClient,
     * builds strPOSURL, clears cookies, configures the WebView and loads. user and password are
     * the encoded values, and the callbacks capture them too.
     */
    public void connect(final String strLocalAddress, final String user, final String password) {
        // Reset for each attempt so that an earlier failure does not block onPageFinished.
        bLoadFailed = false;
        bUseLogin = (user != null) && (!user.isEmpty()) && (password != null) && (!password.isEmpty());
        String strURL = "";
        strBaseURL = "http://";
        showProgressBar(true);

        if (isValidIpv4(strLocalAddress))
            strURL = String.format("%s%s", "http://", strLocalAddress);
        else {
            Pattern p = Patterns.WEB_URL;
            Matcher m = p.matcher(strLocalAddress);

            if (m.matches()) {
                if (!strLocalAddress.toLowerCase().startsWith("http://") && !strLocalAddress.toLowerCase().startsWith("https://"))
                    strURL = String.format("%s%s", "http://", strLocalAddress.toLowerCase());
                else {
                    if (strLocalAddress.toLowerCase().startsWith("https://"))
                        strBaseURL = "https://";
                    strURL = strLocalAddress.toLowerCase();
                }
            } else
                strURL = String.format("%s%s", getString(R.string.stURLPart), strLocalAddress.toLowerCase());
        }

        // Each connect installs a new client that captures this call's address and credentials,
        // replacing any earlier client.
        final WebView webView = findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(final WebView view, final String strURL, Bitmap favicon) {
                showProgressBar(true);
                bLoadPending = true;
                // Falls back to the login form if the page is still loading after the timeout
                final Runnable r = new Runnable() {
                    public void run() {
                        // Does nothing if onPageFinished has already cleared bLoadPending.
                        if (bLoadPending) {
                            showProgressBar(false);
                            bLoadFailed = true;
                            iPageLoadCount = 0;
                            if (handler != null)
                                handler.removeMessages(0);
                            Logger.logMessage(MainActivity.this, "MainActivity", "Connection timeout.");
                            showLoginForm(false, false);
                        }
                    }
                };

                try {
                    // Rebuilds strPOSURL from the started page's URL, which shadows connect's
                    // strURL. Each start adds 1, and adds a second 1 when strPOSURL lacks the
                    // portal marker, so one non-portal page start takes the count from 0 to 2 and
                    // lets onPageFinished accept the page.
                    iPageLoadCount++;
                    if (bUseLogin)
                        strPOSURL = String.format("%s%s%s", strBaseURL, getHostAndPort(strURL), String.format(getString(R.string.stURLLogin), user, password, getString(R.string.stPOSURL)));
                    else
                        strPOSURL = String.format("%s%s%s", strBaseURL, getHostAndPort(strURL), getString(R.string.stPOSURL));
                    if (strURL.toLowerCase().contains("emissorfiscal"))
                        if (bUseLogin)
                            strPOSURL = String.format("%s%s%s%s", strBaseURL, getHostAndPort(strURL), "/emissorfiscal", String.format(getString(R.string.stURLLogin), user, password, getString(R.string.stPOSURL)));
                        else
                            strPOSURL = String.format("%s%s%s%s", strBaseURL, getHostAndPort(strURL), "/emissorfiscal", getString(R.string.stPOSURL));
                    if (!strPOSURL.contains("vendor-portal.example"))
                        iPageLoadCount++;
                } catch (URISyntaxException ex) {
                    ex.printStackTrace();
                }

                // A timeout is posted for every page start; whether it acts depends only on
                // bLoadPending when it runs.
                if (handler != null)
                    handler.postDelayed(r, 60000);
            }

            @Override
            public void onPageFinished(WebView view, String strURL) {
                super.onPageFinished(view, strURL);

                // A success needs a non-portal URL, no failure in this attempt and a count of 2 or
                // more.
                if ((!strPOSURL.toLowerCase().contains("vendor-portal.example")) && (!bLoadFailed) && (iPageLoadCount >= 2)) {
                    if (handler != null)
                        handler.removeMessages(0);
                    bLoadPending = false;
                    iPageLoadCount = 0;
                    showProgressBar(false);
                    // Saves the lowercased address, the user, the encoded password and the printer
                    // name so that restoreSession can reconnect on the next launch.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(getString(R.string.stPrefID), strLocalAddress.toLowerCase());
                    editor.putString(getString(R.string.stPrefUser), user);
                    editor.putString(getString(R.string.stPrefPassword), password);
                    // Position 0 is the placeholder, so it is stored as an empty name.
                    if (printerSpinner.getSelectedItemPosition() > 0)
                        selectedPrinter = String.valueOf(printerSpinner.getSelectedItem());
                    else
                        selectedPrinter = "";
                    editor.putString(getString(R.string.stPrefPrinter), selectedPrinter);
                    editor.apply();

                    if (!selectedPrinter.isEmpty() && (!isMyServiceRunning("pt.torvelio.pdv.HardwareService"))) {
                        Intent serviceIntent = new Intent(MainActivity.this, HardwareService.class);
                        serviceIntent.putExtra("Server", getOptimalIPFromLocalAddress(strLocalAddress));
                        startService(serviceIntent);
                    }

                    llMainScreen.setVisibility(View.GONE);
                    llWebView.setVisibility(View.VISIBLE);
                    // With auto-login, still landing on a /mobile or /login page (other than
                    // mobilelogin) means the credentials were refused: the form reopens with the
                    // password error, and bWebViewSet is cleared so the WebView is set up again on
                    // the next try. Any other page clears bUseLogin, so later navigations inside
                    // the app are not checked.
                    if (bUseLogin) {
                        if (!strURL.contains("mobilelogin") && (strURL.contains("/mobile") || strURL.contains("/login"))) {
                            bLoadFailed = true;
                            iPageLoadCount = 0;
                            showLoginForm(false, true);
                            bWebViewSet = false;
                        } else
                            bUseLogin = false;
                    } else {
                        // Without auto-login, reaching a login or mobile page closes the activity.
                        if (strURL.contains("/login") || strURL.contains("/mobile") || strURL.contains("mobilelogin"))
                            finish();
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                showProgressBar(false);
                bLoadFailed = true;
                iPageLoadCount = 0;
                if (handler != null)
                    handler.removeMessages(0);
                showLoginForm(false, false);
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String strURL) {
                buildPosUrl(strURL, user, password);

                if (!bWebViewSet) {
                    bWebViewSet = true;

                    clearCookies(webView);

                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setDomStorageEnabled(true);
                    webView.getSettings().setAllowContentAccess(true);
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1)
                        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                    webView.addJavascriptInterface(new ShareBridge(), "AndroidShareHandler");
                    webView.loadUrl(strPOSURL);

                    // Hands the download to DownloadManager, saving it to the public Downloads
                    // folder under a name guessed from the URL, Content-Disposition and MIME type.
                    // The WebView's cookie for that URL is sent along so the server sees the same
                    // session.
                    webView.setDownloadListener(new DownloadListener() {
                        @Override
                        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                            Toast.makeText(MainActivity.this, "Downloading...", Toast.LENGTH_SHORT).show();
                            String cookie = CookieManager.getInstance().getCookie(url);
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                            request.allowScanningByMediaScanner();
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                            request.addRequestHeader("Cookie", cookie);
                            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                            dm.enqueue(request);
                        }
                    });
                }

                return false;
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                buildPosUrl(uri.toString(), user, password);

                if (!bWebViewSet) {
                    bWebViewSet = true;

                    clearCookies(webView);

                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setDomStorageEnabled(true);
                    webView.getSettings().setAllowContentAccess(true);
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1)
                        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                    webView.addJavascriptInterface(new ShareBridge(), "AndroidShareHandler");
                    webView.loadUrl(strPOSURL);

                    webView.setDownloadListener(new DownloadListener() {
                        @Override
                        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                            Toast.makeText(MainActivity.this, "Downloading...", Toast.LENGTH_SHORT).show();
                            String cookie = CookieManager.getInstance().getCookie(url);
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                            request.allowScanningByMediaScanner();
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                            request.addRequestHeader("Cookie", cookie);
                            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                            dm.enqueue(request);
                        }
                    });
                }

                return false;
            }
        });

        // Builds the first URL from the normalized address before any page has loaded.
        try {
            if (bUseLogin)
                strPOSURL = String.format("%s%s%s", strBaseURL, getHostAndPort(strURL), String.format(getString(R.string.stURLLogin), user, password, getString(R.string.stPOSURL)));
            else
                strPOSURL = String.format("%s%s%s", strBaseURL, getHostAndPort(strURL), getString(R.string.stPOSURL));
            if (strURL.toLowerCase().contains("emissorfiscal"))
                if (bUseLogin)
                    strPOSURL = String.format("%s%s%s%s", strBaseURL, getHostAndPort(strURL), "/emissorfiscal", String.format(getString(R.string.stURLLogin), user, password, getString(R.string.stPOSURL)));
                else
                    strPOSURL = String.format("%s%s%s%s", strBaseURL, getHostAndPort(strURL), "/emissorfiscal", getString(R.string.stPOSURL));
        } catch (URISyntaxException ex) {
            ex.printStackTrace();
        }

        clearCookies(webView);

        // Configures the WebView before the first load: JavaScript, DOM storage, content access,
        // media autoplay where supported, and the share bridge.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1)
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.addJavascriptInterface(new ShareBridge(), "AndroidShareHandler");

        // Starts the load; onPageStarted then arms the timeout.
        webView.loadUrl(strPOSURL);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Toast.makeText(MainActivity.this, "Downloading...", Toast.LENGTH_SHORT).show();
                String cookie = CookieManager.getInstance().getCookie(url);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                request.addRequestHeader("Cookie", cookie);
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                dm.enqueue(request);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 101 is the Bluetooth enable request from ensureBluetooth; the list reloads whatever
        // the user chose.
        if (requestCode == 101) {
            loadPrintersAsync();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        preferences = getSharedPreferences(getString(R.string.stPreferences), 0);

        // When permissions have not been checked, check them.
        // If they have been checked, restore session.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                || preferences.getBoolean("pt.torvelio.pdv.PERMISSIONS_CHECKED", false)) {

            restoreSession();

        } else {
            requestPermissions();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result counts, since each request asks for a single permission; an empty
        // array, as from a cancelled dialog, counts as denied.
        boolean granted =
                (grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED);

        String message = null;
        switch (requestCode) {
            case 0:
                message = String.format("Write External Permission Result: %s", Boolean.toString(granted));
                Logger.logMessage(MainActivity.this, "MainActivity", message);
                permissionRequestPending = false;
                break;

            case 1:
                message = String.format("Bluetooth Connect Permission Result: %s", Boolean.toString(granted));
                Logger.logMessage(MainActivity.this, "MainActivity", message);
                // Only the connect result is kept; ensureBluetooth also checks that permission
                // directly.
                bluetoothConnectGranted = granted;
                permissionRequestPending = false;
                break;

            case 2:
                message = String.format("Bluetooth Scan Permission Result: %s", Boolean.toString(granted));
                Logger.logMessage(MainActivity.this, "MainActivity", message);
                permissionRequestPending = false;
                break;
        }

        if (!preferences.getBoolean("pt.torvelio.pdv.PERMISSIONS_CHECKED", false)) {
            // Asks the next permission, or marks them checked and restores the session once all are answered
            requestPermissions();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Passing zero for both resources turns off the transition animation when the activity
        // resumes.
        overridePendingTransition(0, 0);
    }

}
