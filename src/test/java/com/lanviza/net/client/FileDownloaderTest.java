package com.lanviza.net.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanviza.TestHost;
import com.lanviza.network.api.ApiClient;
import com.lanviza.network.http.FormData;
import com.lanviza.network.http.ResponseCallback;
import com.lanviza.stub.StubService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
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
        File file = File.createTempFile("upgrade", ".apk");
        FileDownloader downloader = new FileDownloader(url, file);
        downloader.setListener(listener);
        downloader.start();
        TestHost.waitFor("the download", () -> heard.contains("completed") || heard.contains("failed"));
        return file;
    }

    @Test
    public void olderAppDownloadsTheOfferedApk() throws Exception {
        byte[] apk = new byte[40000];
        apk[39999] = 7;
        stub.offerVersion("2.0", 2, apk);
        FormData form = new FormData();
        form.add("appToken", TestHost.APP_TOKEN);
        form.add("bundleVersion", "1");
        final String[] answer = new String[1];
        new ApiClient("https://" + stub.address() + "/services/").startSession(form, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                answer[0] = response;
            }
        });
        TestHost.waitFor("the start answer", () -> answer[0] != null);
        JSONObject offer = new JSONObject(answer[0]);
        assertEquals(101, offer.getInt("code"));

        File file = download(offer.getString("upgradeUrl"));

        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertEquals("started", heard.get(0));
        assertEquals("40000/40000", heard.get(heard.size() - 2));
        assertEquals("completed", heard.get(heard.size() - 1));
    }

    @Test
    public void missingFileFailsAndLeavesNothing() throws Exception {
        File file = download("https://" + stub.address() + "/apk/9.apk");

        assertEquals(List.of("started", "failed"), heard);
        assertFalse(file.exists());
    }
}
