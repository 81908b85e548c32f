/*
 * Checks VideoUtils against a loopback HTTP server that each test starts with serve and that
 * stopServer closes after it. A test serves fixed responses, runs one VideoUtils step on the URLs,
 * then compares the resulting DownloadSource list with expected text, one line per source as built
 * by describe.
 */
package com.my.esheeq.utils;

import static org.junit.Assert.assertEquals;

import com.my.esheeq.AppTestBase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import model.ParseResult;

import org.junit.After;
import org.junit.Test;

public class VideoUtilsTest extends AppTestBase {

    HttpServer server;

    String serve(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, and the backlog of 0 asks for the default;
        // binding to loopback keeps the server on this machine.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        server.start();
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Every test calls serve first, so server is set here; a delay of 0 stops at once without
        // waiting for open exchanges.
        server.stop(0);
    }

    static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // HttpExchange reads a length of 0 as a chunked body of unknown size, so an empty body
        // must be sent as -1, meaning no body.
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    static String describe(List<DownloadSource> sources) {
        StringBuilder text = new StringBuilder();
        // bandwidth and sizeText have no separator between them, so bandwidth 0 with size text
        // "5.0 MB" prints as "05.0 MB".
        for (DownloadSource s : sources) text.append(s.label).append(' ').append(s.url).append(' ').append(s.bandwidth).append(s.sizeText).append('\n');
        return text.toString();
    }

    @Test
    public void packedPayloadIsReadAsTheStringLiteralItIs() throws Exception {
        // The packer escapes the script's own single quotes inside its single-quoted payload.
        String base = serve(ex -> reply(ex, 200, "<script>eval(function(p,a,c,k,e,d){return p}('0({1:\\'2://3/4.5\\',6:\\'7\\'})',8,8,"
                + "'setup|file|https|h.example|video|mp4|label|720'.split('|'),0,{}))</script>"));
        ParseResult res = VideoUtils.parseVideoPage(base + "/e", new LinkedHashMap<>());
        assertEquals("720p https://h.example/video.mp4 0\n", describe(res.sources));
    }

    @Test
    public void mastersExpandIntoTheirQualities() throws Exception {
        // The expectation shows BANDWIDTH 1500000 taken over AVERAGE-BANDWIDTH, the relative
        // v/a.m3u8 resolved against /hls/ and the rooted /b.m3u8 against the server root.
        String base = serve(ex -> reply(ex, 200, "#EXTM3U\r\n#EXT-X-STREAM-INF:AVERAGE-BANDWIDTH=1000000,BANDWIDTH=1500000\r\nv/a.m3u8\r\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=900000,RESOLUTION=852x480\r\n/b.m3u8\r\n"));
        List<DownloadSource> sources = new ArrayList<>();
        sources.add(new DownloadSource("x", base + "/hls/master.m3u8", true));
        sources.add(new DownloadSource("y", "https://h.example/d/abc_,l,o,.urlset/master.m3u8?t=1", true));
        VideoUtils.expandHlsVariants(sources);
        VideoUtils.expandUrlsetVariants(sources);
        // The originals stay first with bandwidth 0, and the variants found are appended after
        // them in order.
        assertEquals("x " + base + "/hls/master.m3u8 0\ny https://h.example/d/abc_,l,o,.urlset/master.m3u8?t=1 0\n"
                + "720p " + base + "/hls/v/a.m3u8 1500000\n480p " + base + "/b.m3u8 900000\n"
                + "360p https://h.example/d/abc_l/index-v1-a1.m3u8?t=1 450000\n1080p https://h.example/d/abc_o/index-v1-a1.m3u8?t=1 2800000\n", describe(sources));
    }

    @Test
    public void sizesAreMeasuredFromTheFileOnly() throws Exception {
        String base = serve(ex -> {
            String path = ex.getRequestURI().getPath();
            // 5242880 bytes is 5 × 1048576, expected as 5.0 MB.
            if (path.equals("/head.mp4")) ex.getResponseHeaders().add("Content-Length", "5242880");
            if (path.equals("/range.mp4") && ex.getRequestMethod().equals("GET")) ex.getResponseHeaders().add("Content-Range", "bytes 0-0/1048576");
            // The 404 body of /gone.mp4 must not count as a file size, so its line is expected
            // with no size text.
            reply(ex, path.equals("/gone.mp4") ? 404 : ex.getRequestMethod().equals("HEAD") ? 200 : 206, path.equals("/gone.mp4") ? "<h1>Not found</h1>" : "");
        });
        List<DownloadSource> sources = new ArrayList<>();
        for (String name : new String[] {"head", "range", "gone"}) sources.add(new DownloadSource("720p", base + "/" + name + ".mp4", false));
        VideoUtils.resolveFileSizes(sources);
        assertEquals("720p " + base + "/head.mp4 05.0 MB\n720p " + base + "/range.mp4 01.0 MB\n720p " + base + "/gone.mp4 0\n", describe(sources));
    }
}
