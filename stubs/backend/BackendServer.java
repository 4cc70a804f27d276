/*
 * Stand-in for the app's backend (the real one cannot be had here): a small server on this
 * machine, over NanoHTTPD, with the calls the library makes.
 * - GET applicationVersion/getVersionByAppCode?appCode=&type= answers {code, msg, data} with the
 *   version record in <root>/versions/<appCode>.json (code 404 and no data when there is none);
 * - GET version/download?url=&fileName= sends the file that url names under <root>;
 * - a multipart POST to any path stores its files under <root>/uploads and answers
 *   {code, msg, data: {files, fields}};
 * - any other GET serves the file at that path under <root>.
 * Run it with: java backend.BackendServer <port> <root folder>
 */
package backend;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

public class BackendServer extends NanoHTTPD {
    private final File root;
    private final Gson gson = new Gson();

    public BackendServer(int port, File root) {
        super("127.0.0.1", port);
        this.root = root;
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(Integer.parseInt(args[0]), new File(args[1]));
        server.start(SOCKET_READ_TIMEOUT, false);
        System.out.println("backend on http://127.0.0.1:" + server.getListeningPort() + "/ serving " + args[1]);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String path = session.getUri().replaceFirst("^/+", "");
        try {
            if (session.getMethod() == Method.POST) {
                return upload(session);
            }
            if (path.equals("applicationVersion/getVersionByAppCode")) {
                return version(session.getParms().get("appCode"));
            }
            if (path.equals("version/download")) {
                String url = session.getParms().get("url");
                return sendFile(url == null ? "" : URI.create(url).getPath(), session.getParms().get("fileName"));
            }
            return sendFile(path, null);
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e));
        }
    }

    private Response version(String appCode) throws IOException {
        File record = appCode == null || appCode.contains("/") ? null : new File(root, "versions/" + appCode + ".json");
        Map<String, Object> result = new LinkedHashMap<>();
        if (record == null || !record.isFile()) {
            result.put("code", 404);
            result.put("msg", "no version for " + appCode);
        } else {
            result.put("code", 200);
            result.put("msg", "success");
            result.put("data", gson.fromJson(new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8), Map.class));
        }
        return newFixedLengthResponse(Response.Status.OK, "application/json", gson.toJson(result));
    }

    private Response sendFile(String path, String fileName) throws IOException {
        File file = new File(root, path.replaceFirst("^/+", ""));
        if (path.contains("..") || !file.isFile()) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
        }
        Response response = newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.getName()), new FileInputStream(file), file.length());
        if (fileName != null) {
            response.addHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        }
        return response;
    }

    private Response upload(IHTTPSession session) throws IOException, ResponseException {
        Map<String, String> files = new HashMap<>();
        // Form fields without a charset of their own are UTF-8 text.
        String contentType = session.getHeaders().get("content-type");
        if (contentType != null && !contentType.contains("charset")) {
            session.getHeaders().put("content-type", contentType + "; charset=UTF-8");
        }
        session.parseBody(files);
        File uploads = new File(root, "uploads");
        uploads.mkdirs();
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, String> part : files.entrySet()) {
            String name = session.getParms().get(part.getKey());
            name = name == null ? part.getKey() : new File(name).getName();
            Files.copy(new File(part.getValue()).toPath(), new File(uploads, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            names.add(name);
        }
        Map<String, String> fields = new LinkedHashMap<>(session.getParms());
        fields.keySet().removeAll(files.keySet());
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("files", names);
        data.put("fields", fields);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", 200);
        result.put("msg", "success");
        result.put("data", data);
        return newFixedLengthResponse(Response.Status.OK, "application/json", gson.toJson(result));
    }
}
