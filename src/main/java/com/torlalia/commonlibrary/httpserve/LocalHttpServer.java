/*
 * Serves files from the directory given by FileUtil.getDisk over HTTP on the loopback address,
 * port 8082. GET requests map the URI to a file path and pick a MIME type from the name; HTML, JS
 * and CSS are read as text, images are streamed. A path ending in a slash is recorded in
 * rootFileName, which later requests share to resolve relative paths and as the fallback for
 * unknown types. POST goes to parsePostRequest and other methods get NOT_FOUND.
 */
package com.torlalia.commonlibrary.httpserve;

import android.content.Context;
import android.util.Log;

import com.torlalia.commonlibrary.utils.FileUtil;
import com.torlalia.commonlibrary.utils.LogUtil;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;

public class LocalHttpServer extends NanoHTTPD {

    private Context context;
    private static final int HTTP_PORT = 8082;
    /**
     * Set by the last request ending in "/"; empty until then, and shared by every later request
     * on this server.
     */
    private String rootFileName = "";
    private static final String TAG = "HttpServer";


    LocalHttpServer(Context context) {
        // Binding to the loopback address means only clients on the same device can connect.
        super(InetAddress.getLoopbackAddress().getHostAddress(), HTTP_PORT);
        this.context = context;
    }


    @Override
    public Response serve(IHTTPSession session) {

        return parseRequest(session);
    }

    private Response parseRequest(IHTTPSession session) {
        if (session.getMethod() == Method.GET) {
            return parseGetRequest(session);
        } else if (session.getMethod() == Method.POST) {
            return parsePostRequest(session);
        }
        return responseForNotFound();
    }

    private Response responseForNotFound() {
        return newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_HTML, "NOT_FOUND");
    }

    private Response responseParamsNotFound(String msg) {
        return newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_HTML, msg);
    }

    private Response responseForConfig(String msg) {
        return newFixedLengthResponse(Response.Status.OK, "application/json;charset=UTF-8", msg);
    }

    private Response parseGetRequest(IHTTPSession session) {

        return getHtmlFileStream(session);
    }

    //获取H5流
    private Response getHtmlFileStream(IHTTPSession session) {
        String uri = session.getUri();
        int extensionType = 1; // 0默认html ,1图片。
        // Taken before the "/#/" rewrite below, which changes only uri and so only the
        // trailing-slash test.
        String fileName = uri.substring(1);
        LogUtil.e("uri=" + uri);

        if (uri.contains("/#/")) {
            uri = uri.replace("/#/", "/");
        }

        // For "/app/" fileName becomes "app/index.html" and rootFileName becomes "app/".
        if (uri.endsWith("/")) {
            rootFileName = fileName;
            fileName = fileName + "index.html";
        }

        // A path outside the last root, e.g. "/main.js", becomes "app/main.js". Before any root is
        // set the root is "", so the path stays as it is.
        if (!fileName.contains(rootFileName)) {
            fileName = rootFileName + fileName;
        }

        // 不允许访问本地目录之外的文件
        if (fileName.contains("..")) {
            return responseForNotFound();
        }

        // Checks run in order and test substrings anywhere in the name, not only its ending.
        String fileType;
        if (fileName.contains(".html") || fileName.contains(".htm")) {
            fileType = "text/html";
            extensionType = 0;
        } else if (fileName.contains(".js")) {
            fileType = "text/javascript";
            extensionType = 0;
        } else if (fileName.contains(".css")) {
            fileType = "text/css";
            extensionType = 0;
        } else if (fileName.contains(".gif")) {
            fileType = "image/gif";
        } else if (fileName.contains(".jpeg") || fileName.contains(".jpg")) {
            fileType = "image/jpeg";
        } else if (fileName.contains(".png")) {
            fileType = "image/png";
        } else if (fileName.contains(".svg")) {
            fileType = "image/svg+xml";
        } else {
            fileType = "text/html";
            fileName = rootFileName;
            extensionType = 0;
        }
        // 0 means text read line by line; 1 means binary streamed as is.
        if (extensionType == 0) {
            return loadHtml(fileName, fileType);
        }
        return loadFileStream(fileName, fileType);
    }

    private Response loadFileStream(String fileName, String fileType) {
        try {
            String path = FileUtil.getDisk(context);
            String localPath = path + "/" + fileName;
            InputStream inputStream = new FileInputStream(localPath);
            // For a freshly opened FileInputStream, available() gives the file size, sent as the
            // fixed content length.
            return newFixedLengthResponse(Response.Status.OK, fileType, inputStream, inputStream.available());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when the file cannot be opened, e.g. it does not exist.
        return responseForNotFound();
    }

    private Response loadHtml(String fileName, String fileType) {
        return loadHtmlFromSD(fileName, fileType);
    }

    private Response loadHtmlFromSD(String fileName, String fileType) {
        StringBuilder contentBuilder = new StringBuilder();
        String path = FileUtil.getDisk(context);
        Log.e(TAG, "open localPath =" + path + "/" + fileName);
        String localPath = path + "/" + fileName;
        File file = new File(localPath);
        if (file.isDirectory()) {
            localPath = localPath + "/index.html";
        }
        try {
            // InputStreamReader uses the platform default charset, which on Android is UTF-8.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(localPath)));
            String line;
            // readLine strips line terminators, so each line gets its newline back.
            while ((line = bufferedReader.readLine()) != null) {
                contentBuilder.append(line).append('\n');
            }
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
            return responseForNotFound();
        }
        return newFixedLengthResponse(Response.Status.OK, fileType, contentBuilder.toString());
    }

    private Response parsePostRequest(IHTTPSession session) {
        return null;
    }

}
