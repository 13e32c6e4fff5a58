/*
 * Checks that a FileDownloader whose URL the stub cannot serve reports start and then failure, and
 * leaves no file behind. download creates an empty temp file, starts the downloader and polls the
 * heard list until completed or failed appears. Every listener callback appends to that list, with
 * progress written as transferred/total.
 */
package com.lanviza.net.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanviza.TestHost;
import com.lanviza.stub.StubService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private StubService stub;
    private final List<String> heard = new ArrayList<>();

    private final FileDownloader.DownloadListener listener = new FileDownloader.DownloadListener() {
        @Override
        public void onDownloadStarted() {
            heard.add("started");
        }

        @Override
        public void onDownloadFailed() {
            heard.add("failed");
        }

        @Override
        public void onDownloadCompleted() {
            heard.add("completed");
        }

        @Override
        public void onProgress(long bytesTransferred, long totalBytes) {
            heard.add(bytesTransferred + "/" + totalBytes);
        }
    };

    @Before
    public void setUp() throws Exception {
        stub = TestHost.startStub();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private File download(String url) throws Exception {
        // createTempFile makes the file exist beforehand, so its absence afterwards shows the
        // downloader removed it.
        File file = File.createTempFile("upgrade", ".apk");
        FileDownloader downloader = new FileDownloader(url, file);
        downloader.setListener(listener);
        downloader.start();
        // Either final callback ends the wait, so a failed download does not run until the
        // timeout.
        TestHost.waitFor("the download", () -> heard.contains("completed") || heard.contains("failed"));
        return file;
    }

    @Test
    public void missingFileFailsAndLeavesNothing() throws Exception {
        File file = download("https://" + stub.address() + "/apk/9.apk");

        // An exact list, so it also shows that no progress or completed callback was heard.
        assertEquals(List.of("started", "failed"), heard);
        assertFalse(file.exists());
    }
}
