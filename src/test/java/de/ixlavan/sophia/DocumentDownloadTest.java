/*
 * Checks the document tab's download path end to end: files written into a temporary folder are
 * served over local HTTP, the app is started on a chosen network, and the tab's Start button is
 * pressed. The test then waits for the installed tabs or for an error dialog. Two further tests
 * drive DownloadService directly against the same kind of local server. Each test assigns `server`
 * through `pressStart` or `downloadService`, and `stopServer` shuts it down after the test.
 */
package de.ixlavan.sophia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import de.ixlavan.sophia.service.download.DownloadRequest;
import de.ixlavan.sophia.service.download.DownloadService;
import de.ixlavan.sophia.service.download.DownloadState;
import de.ixlavan.sophia.util.RemoteFileInfo;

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
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import sapp.SappServer;

import static de.ixlavan.sophia.service.download.DownloadState.*;
import static java.util.Arrays.asList;
import static java.util.Collections.singleton;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The document tab downloads its document from the SAPP server stand-in, installs and opens it. */
@RunWith(RobolectricTestRunner.class)
public class DocumentDownloadTest {

    private static final File DEMO = new File("stubs/sapp/demo/Demo.sophia.zip");
    /**
     * A connected Wi-Fi network; passing null in its place leaves the device with no active
     * network.
     */
    private static final NetworkInfo WIFI = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);

    /**
     * Holds the files the server serves and also the download target "copy", so each test starts
     * from an empty folder.
     */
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
        // After installation the tab bar's texts change from the document tab's download prompt to
        // the installed document's titles.
        assertEquals(asList("Demo tour", "The demo exhibit", "Picture and sound", "Info", "Tour"),
                AppHost.visibleTexts(tab.getParent()));
    }

    @Test
    public void aDownloadOfAnotherSizeFails() throws Exception {
        byte[] zip = Files.readAllBytes(DEMO.toPath());
        // Serves the demo archive one byte short, so the download's length differs from the
        // expected size and the download is reported as failed.
        pressStart(serve(Arrays.copyOf(zip, zip.length - 1)), WIFI);
        assertDialog(R.string.download_failed);
    }

    @Test
    public void anArchiveThatDoesNotExtractFails() throws Exception {
        // Serves zeros of exactly the demo's length: the size matches, so the download succeeds,
        // but extraction of the file then fails.
        pressStart(serve(new byte[(int) DEMO.length()]), WIFI);
        assertDialog(R.string.could_not_extract_doc_archive);
    }

    @Test
    public void withoutNetworkTheDownloadDoesNotStart() throws Exception {
        // A null active network means no connection is available, so pressing Start shows a dialog
        // instead of downloading.
        pressStart(DEMO.getParentFile(), null);
        assertDialog(R.string.no_suitable_network_connection_available);
    }

    @Test
    public void aRequestQueuedPausedIsTheDownloadThatTheNextRequestJoins() throws Exception {
        DownloadService downloads = downloadService(new byte[100]);
        DownloadRequest paused = new DownloadRequest(remoteInfo(100), null);
        paused.pause();
        downloads.queue(paused);
        // Queuing the same remote file again returns the paused request rather than a new one,
        // which is why the returned state is PAUSED and not QUEUED.
        assertEquals(PAUSED, downloads.queue(remoteInfo(100)).getDownloadState());
    }

    @Test
    public void aDownloadResumedAfterTheFileChangedLoadsTheWholeFileOnce() throws Exception {
        DownloadService downloads = downloadService(new byte[20000]);
        List<DownloadState> states = new CopyOnWriteArrayList<>();
        List<Long> totals = new CopyOnWriteArrayList<>();
        DownloadRequest request = new DownloadRequest(remoteInfo(20000), new DownloadRequest.DownloadRequestListener() {
            @Override
            public void onProgress(DownloadRequest request, long loadedData, long totalData) {
                totals.add(totalData);
                // Two states means QUEUED and STARTED have been seen, so the first progress
                // callback after the start pauses the request.
                if (states.size() == 2) request.pause(); // after its first bytes
            }

            @Override
            public void onDownloadStateChanged(DownloadRequest request, DownloadState state) {
                states.add(state);
            }

            @Override
            public void onFail(DownloadRequest request) {
            }
        });
        downloads.queue(request);
        // Waits until the service has stopped itself after the pause, so the file change below
        // happens between the two runs.
        AppHost.await(() -> shadowOf(downloads).isStoppedBySelf());
        new File(served.getRoot(), DEMO.getName()).setLastModified(0); // the server's ETag changes: it answers the range request whole
        request.resume();
        AppHost.await(() -> states.contains(COMPLETE));
        assertEquals(asList(QUEUED, STARTED, PAUSED, QUEUED, STARTED, COMPLETE), states);
        // Every progress callback reported the full 20000 bytes as the total, including after the
        // resume.
        assertEquals(singleton(20000L), new HashSet<>(totals));
        // The copy holds exactly 20000 bytes: the whole second response replaced the partial first
        // one rather than being appended to it.
        assertEquals(20000, new File(served.getRoot(), "copy").length());
    }

    private DownloadService downloadService(byte[] file) throws Exception {
        server = SappServer.start(serve(file), 0);
        AppHost.bindServices();
        AppHost.idle();
        // The cast relies on index 2 of AppHost.services being the download service's binding once
        // the services are bound and the main looper is idle.
        return (DownloadService) AppHost.services.get(2).get();
    }

    private RemoteFileInfo remoteInfo(long size) throws Exception {
        // The URL takes the port the server actually bound, and the download lands in "copy"
        // inside the temporary folder.
        return new RemoteFileInfo("http://127.0.0.1:" + server.getAddress().getPort() + "/" + DEMO.getName(),
                new File(served.getRoot(), "copy"), size, null);
    }

    /** A folder for the stand-in whose Demo.sophia.zip holds the given bytes. */
    private File serve(byte[] zip) throws Exception {
        Files.write(new File(served.getRoot(), DEMO.getName()).toPath(), zip);
        return served.getRoot();
    }

    /** Serves the folder, starts the app on the given network, opens the document tab and presses Start. */
    private Activity pressStart(File folder, NetworkInfo network) throws Exception {
        server = SappServer.start(folder, 0);
        // Points the app at the local server before the services and activities start, so the
        // tab's download uses it.
        AppHost.useSappServer("http://127.0.0.1:" + server.getAddress().getPort());
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(network);
        AppHost.bindServices();
        TabActivity tabs = (TabActivity) AppHost.launch(SOPHiAndroidActivity.class);
        tabs.getTabHost().setCurrentTab(1);
        AppHost.idle();
        Activity tab = tabs.getCurrentActivity();
        // Before Start is pressed, the document tab offers its download with a size of 0.0 MB.
        assertEquals(asList("Audio tour", "Download content (0.0 MB)", "Download", "Info", "Tour"), AppHost.visibleTexts(tabs));
        tab.findViewById(R.id.download_start_button).performClick();
        return tab;
    }

    private static void assertDialog(int message) {
        // Waits for any alert dialog to appear, then compares its message with the expected string
        // resource.
        AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(message), shadowOf(dialog).getMessage());
    }
}
