package de.ixlavan.sophia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import sapp.SappServer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The document tab downloads its document from the SAPP server stand-in, installs and opens it. */
@RunWith(RobolectricTestRunner.class)
public class DocumentDownloadTest {

    private static final File DEMO = new File("stubs/sapp/demo/Demo.sophia.zip");
    private static final NetworkInfo WIFI = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);

    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    private HttpServer server;

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void startDownloadsInstallsAndOpensTheDocument() throws Exception {
        Activity tab = pressStart(DEMO.getParentFile(), WIFI);
        AppHost.await(() -> AppHost.visibleTexts(tab).contains("The demo exhibit"));
        assertEquals(asList("Demo tour", "The demo exhibit", "Picture and sound", "Info", "Tour"),
                AppHost.visibleTexts(tab.getParent()));
    }

    @Test
    public void aDownloadOfAnotherSizeFails() throws Exception {
        byte[] zip = Files.readAllBytes(DEMO.toPath());
        pressStart(serve(Arrays.copyOf(zip, zip.length - 1)), WIFI);
        assertDialog(R.string.download_failed);
    }

    @Test
    public void anArchiveThatDoesNotExtractFails() throws Exception {
        pressStart(serve(new byte[(int) DEMO.length()]), WIFI);
        assertDialog(R.string.could_not_extract_doc_archive);
    }

    @Test
    public void withoutNetworkTheDownloadDoesNotStart() throws Exception {
        pressStart(DEMO.getParentFile(), null);
        assertDialog(R.string.no_suitable_network_connection_available);
    }

    /** A folder for the stand-in whose Demo.sophia.zip holds the given bytes. */
    private File serve(byte[] zip) throws Exception {
        Files.write(new File(served.getRoot(), DEMO.getName()).toPath(), zip);
        return served.getRoot();
    }

    /** Serves the folder, starts the app on the given network, opens the document tab and presses Start. */
    private Activity pressStart(File folder, NetworkInfo network) throws Exception {
        server = SappServer.start(folder, 0);
        AppHost.useSappServer("http://127.0.0.1:" + server.getAddress().getPort());
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(network);
        AppHost.bindServices();
        TabActivity tabs = (TabActivity) AppHost.launch(SOPHiAndroidActivity.class);
        tabs.getTabHost().setCurrentTab(1);
        AppHost.idle();
        Activity tab = tabs.getCurrentActivity();
        assertEquals(asList("Audio tour", "Download content (0.0 MB)", "Info", "Tour"), AppHost.visibleTexts(tabs));
        tab.findViewById(R.id.download_start_button).performClick();
        return tab;
    }

    private static void assertDialog(int message) {
        AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(message), shadowOf(dialog).getMessage());
    }
}
