package pt.torvelio.pdv;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pt.torvelio.pdv.stubs.PairedPrinter;
import pt.torvelio.pdv.stubs.PrinterServiceStandIn;
import pt.torvelio.pdv.stubs.UsbPrinter;

/**
 * The start (see README): does the host's part and no more. It grants the permissions, attaches the
 * USB stand-in printer -Dusb="Maker Model", sets the Wi-Fi address -Dwifi that WifiManager reports,
 * launches MainActivity as the launcher would, types -Dserver, -Duser and -Dpassword into the login form,
 * chooses the paired stand-in printer -Dprinter and presses OK; as the WebView engine it reports the
 * page that the app asked for as started and finished; as Android it starts the HardwareService
 * that the app asked for. Then it keeps the main looper running for -Dseconds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PairedPrinter.class, UsbPrinter.Manager.class, UsbPrinter.Request.class})
public class Launch {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        String printer = System.getProperty("printer", "");
        if (!printer.isEmpty()) {
            PairedPrinter.pair(printer, "00:11:22:33:44:55", new File("target/bluetooth-printer.bin").getAbsoluteFile());
        }
        PrinterServiceStandIn.install(app, new File("target/builtin-printer.bin").getAbsoluteFile());
        String usb = System.getProperty("usb", "");
        if (!usb.isEmpty()) {
            UsbPrinter.attach(usb.replaceFirst(" .*", ""), usb.replaceFirst("^[^ ]* ?", ""), new File("target/usb-printer.bin").getAbsoluteFile());
        }
        String wifiAddress = System.getProperty("wifi", "");
        if (!wifiAddress.isEmpty()) TestSupport.reportWifiAddress(wifiAddress);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Spinner spinner = activity.findViewById(R.id.spinnerPrinter);
        long end = System.currentTimeMillis() + 10000;
        while (spinner.getCount() == 0 && System.currentTimeMillis() < end) run(50);

        String server = System.getProperty("server", "");
        if (!server.isEmpty()) {
            ((EditText) activity.findViewById(R.id.tilID)).setText(server);
            ((EditText) activity.findViewById(R.id.tilUser)).setText(System.getProperty("user", ""));
            ((EditText) activity.findViewById(R.id.tilPassword)).setText(System.getProperty("password", ""));
            for (int i = 0; i < spinner.getCount(); i++) {
                if (spinner.getItemAtPosition(i).equals(printer)) spinner.setSelection(i);
            }
            activity.findViewById(R.id.btOK).performClick();
        }

        WebView webView = activity.findViewById(R.id.webview);
        String url = shadowOf(webView).getLastLoadedUrl();
        if (url != null) {
            WebViewClient client = shadowOf(webView).getWebViewClient();
            client.onPageStarted(webView, url, null);
            client.onPageFinished(webView, url);
        }
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            Robolectric.buildService(HardwareService.class, service).create().startCommand(0, 1);
        }

        System.out.println("Screen: login form " + shown(activity, R.id.llConnect) + ", progress "
                + shown(activity, R.id.llProgressBar) + ", web view " + shown(activity, R.id.llWebView));
        System.out.println("WebView asked to load: " + url);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < spinner.getCount(); i++) rows.append(" | ").append(spinner.getItemAtPosition(i));
        System.out.println("Printers:" + rows + " | chosen: " + spinner.getSelectedItem());
        System.out.println("HardwareService: " + (service == null ? "not started" : "started, server " + service.getStringExtra("Server")));
        System.out.println("Files: " + app.getFilesDir());
        System.out.println("Logs: " + app.getExternalFilesDir("/").getParent() + "/logs/");
        run(Long.getLong("seconds", 60) * 1000);
    }

    private static String shown(MainActivity activity, int id) {
        return activity.findViewById(id).isShown() ? "shown" : "hidden";
    }

    // Keeps the main looper running, so that messages from the app's threads are delivered.
    private static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }
}
