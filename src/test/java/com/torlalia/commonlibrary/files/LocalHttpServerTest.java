package com.torlalia.commonlibrary.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.torlalia.commonlibrary.PageHarness;
import com.torlalia.commonlibrary.httpserve.HttpService;
import com.torlalia.commonlibrary.utils.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LocalHttpServerTest {

    /**
     * Returns {status code, content type, body}. HttpURLConnection throws on getInputStream for
     * status 400 and up, so those bodies are read from the error stream.
     */
    private static String[] get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8082" + path).openConnection();
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String[]{String.valueOf(connection.getResponseCode()), connection.getContentType(),
                    new String(in.readAllBytes(), StandardCharsets.UTF_8)};
        }
    }

    /**
     * Creates missing parent folders first, so nested paths such as app/index.html can be written
     * directly.
     */
    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void pageStartsServerThatServesH5Files() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File disk = new File(FileUtil.getDisk(app));
        write(new File(disk, "app/index.html"), "<html>\n<body>首页</body>\n</html>");
        write(new File(disk, "app/main.js"), "// note\nvar a = 1;");
        write(new File(disk, "app/style.css"), "body{}");
        write(new File(disk, "app/logo.png"), "PNG");
        write(new File(disk, "app/icon.svg"), "<svg/>");
        // Placed outside the app folder, so the traversal request below has a real file to miss.
        write(new File(disk, "secret.txt"), "secret");

        // The port in this URL is the one get() uses, and opening it is what starts the service.
        PageHarness.open("http://127.0.0.1:8082/app/", "t", 1);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(HttpService.class.getName(), service.getComponent().getClassName());
        // create() runs the service's onCreate, which is where it must begin listening on 8082.
        ServiceController<HttpService> controller = Robolectric.buildService(HttpService.class, service).create();
        try {
            // The served text gains a trailing newline: "// note\nvar a = 1;" comes back as "//
            // note\nvar a = 1;\n". Each line is followed by \n, including the last one.
            assertEquals("// note\nvar a = 1;\n", get("/app/main.js")[2]);
            // A folder path is answered with that folder's index.html.
            String[] index = get("/app/");
            assertEquals("200", index[0]);
            assertTrue(index[1].startsWith("text/html"));
            assertEquals("<html>\n<body>首页</body>\n</html>\n", index[2]);
            // A root-level path is answered with the file from the app folder.
            String[] js = get("/main.js");
            assertEquals("text/javascript", js[1]);
            assertEquals("// note\nvar a = 1;\n", js[2]);
            assertEquals("text/css", get("/style.css")[1]);
            assertEquals("image/png", get("/logo.png")[1]);
            // The PNG body comes back as "PNG", with no newline added, unlike the text files.
            assertEquals("PNG", get("/logo.png")[2]);
            assertEquals("image/svg+xml", get("/icon.svg")[1]);
            // A ".." path that would reach secret.txt outside the app folder is answered with 404.
            assertEquals("404", get("/app/../secret.txt")[0]);
            assertEquals("404", get("/missing.png")[0]);
        } finally {
            // Destroying in finally stops the server even if an assertion fails, so the port is
            // released.
            controller.destroy();
        }
        try {
            get("/app/");
            fail("server still answers after the service stopped");
        } catch (IOException expected) {
            // connection refused
        }
    }
}
