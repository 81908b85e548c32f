/*
 * Scrapes a video page over HTTP, unpacks packed scripts and collects stream and file URLs as
 * labelled DownloadSource entries, along with a page title. It can also split multi-quality HLS
 * masters and .urlset URLs into one entry per quality, and fill in sizes from HEAD or ranged
 * requests, or from bitrate times duration. The network methods share one OkHttpClient and block
 * the calling thread, so running them on the main looper's thread would stall it. The order is
 * parseVideoPage first, then the expand methods append variants, then resolveFileSizes sizes the
 * list in place, skipping master entries.
 */
package com.my.esheeq.utils;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import model.ParseResult;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Declared abstract with only static members, so it cannot be instantiated directly and is used
 * through the class name.
 */
public abstract class VideoUtils {
    /**
     * A pool fixed at six worker threads; tasks submitted beyond that wait in the executor's
     * queue.
     */
    public static final ExecutorService threadPool = Executors.newFixedThreadPool(6);
    /**
     * Runnables posted through this handler run on the main looper's thread, the one Android code
     * must use to touch views.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One client is shared by every request here, so its connection pool and timeout settings
     * apply to all of them; it is built in the static block below.
     */
    public static final OkHttpClient httpClient;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // 4-second timeouts
        builder.connectTimeout(4L, TimeUnit.SECONDS);
        builder.readTimeout(4L, TimeUnit.SECONDS);
        builder.writeTimeout(4L, TimeUnit.SECONDS);
        // Redirects are followed, including switches between http and https, so HEAD, range and
        // playlist requests report on the final location.
        builder.followRedirects(true);
        builder.followSslRedirects(true);
        // OkHttp may silently retry some failed connections, so one call can take longer than a
        // single timeout period.
        builder.retryOnConnectionFailure(true);
        httpClient = builder.build();
    }

    /** تقدير حجم المصدر من البيانات المعروفة (معدل البت والمدة). */
    public static long estimateSize(DownloadSource src, double duration) {
        // A zero or negative duration gives 0, which callers treat as "no estimate".
        if (duration <= 0) return 0;
        long bitrate;
        if (src.bandwidth > 0) {
            bitrate = src.bandwidth;
        } else {
            // Labels are tested from the highest quality down with substring checks, so "HD 1080"
            // falls in the 1080 bucket before "hd" is tested. A null or unrecognised label gets
            // the 2.5 Mbps default.
            String n = src.label != null ? src.label.toLowerCase() : "";
            if (!n.contains("4k") && !n.contains("2160")) {
                if (!n.contains("1440") && !n.contains("2k")) {
                    if (!n.contains("1080") && !n.contains("fhd")) {
                        if (!n.contains("720") && !n.contains("hd")) {
                            if (!n.contains("480") && !n.contains("sd")) {
                                if (n.contains("360")) bitrate = 450000L;
                                else if (n.contains("240")) bitrate = 250000L;
                                else bitrate = 2500000L;
                            } else bitrate = 750000L;
                        } else bitrate = 1400000L;
                    } else bitrate = 2800000L;
                } else bitrate = 4000000L;
            } else bitrate = 6000000L;
        }
        // Dividing by 8.0 first keeps the arithmetic in double, so a long bitrate times a long
        // duration cannot overflow a long; the cast truncates the fraction.
        return (long) (bitrate / 8.0 * duration);
    }

    /** تنظيف العناوين من الإعلانات والروابط. */
    public static String cleanTitle(String str) {
        if (str == null || str.trim().isEmpty()) return "";
        String s = str.trim();
        s = s.replaceAll("(?i)^Watch\\s+(video\\s+)?(online\\s+)?", "");
        s = s.replaceAll("(?i)^Download\\s+(video\\s+)?", "");
        s = s.replaceAll("(?i)^Stream\\s+(video\\s+)?", "");
        s = s.replaceAll("(?i)^مشاهدة\\s+(وتحميل\\s+)?(فيديو\\s+)?", "");
        s = s.replaceAll("(?i)^تحميل\\s+(فيديو\\s+)?", "");
        // Prefixes are removed before this runs, so it only trims the tail. Any " | " or " - "
        // followed by a listed host word or a dotted token such as "name.tld" cuts off everything
        // after the separator.
        s = s.replaceAll("(?i)\\s*(\\||-)\\s*(cdnplus|mp4plus|streamtape|doodstream|vidguard|dood|stream|[a-zA-Z0-9.-]+\\.[a-z]{2,8}).*$", "");
        s = s.replaceAll("(?i)\\s*(\\||-)\\s*free\\s+download.*$", "");
        s = s.trim();
        // Leftovers such as "video" or "null" are rejected here, so the caller gets "" and can
        // fall back to another source.
        if (!isUsableTitle(s)) return "";
        return s;
    }

    /** تنظيف عناوين الفيديو الرئيسية من الكلمات الزائدة فقط. */
    public static String cleanVideoTitle(String str) {
        // Unlike cleanTitle, this returns the Arabic word for "video" as a placeholder instead of
        // an empty string.
        if (str == null || str.trim().isEmpty()) return "فيديو";
        String res = str.trim();
        // Site-name prefixes and suffixes are removed first, so the watch and download rules below
        // see the real leading word.
        res = res.replaceAll("^(موقع\\s+)?قصة\\s+عشق\\s*(\\||-|:)\\s*", "");
        res = res.replaceAll("\\s*(\\||-)\\s*(موقع\\s+)?قصة\\s+عشق.*$", "");
        res = res.replaceAll("(?i)^Watch\\s+(video\\s+)?", "");
        res = res.replaceAll("(?i)^Download\\s+(video\\s+)?", "");
        // The longer "watch and download on player" phrases must be stripped before the
        // single-word "watch" rule at the end. Otherwise only the first word would go and the rest
        // of the phrase would stay in the title.
        res = res.replaceAll("^(مشاهدة\\s+وتحميل\\s+على\\s+CPlayer\\s*(-|:|\\|)?\\s*)", "");
        res = res.replaceAll("^(مشاهدة\\s+على\\s+CPlayer\\s*(-|:|\\|)?\\s*)", "");
        res = res.replaceAll("^(تحميل\\s+على\\s+CPlayer\\s*(-|:|\\|)?\\s*)", "");
        res = res.replaceAll("^(على\\s+CPlayer\\s*(-|:|\\|)?\\s*)", "");
        res = res.replaceAll("\\s*(\\||-)?\\s*على\\s+CPlayer.*$", "");
        res = res.replaceAll("^(مشاهدة\\s+وتحميل\\s*(-|:|\\|)?\\s*)", "");
        // The episode, series and film rules run before the bare "watch" rule, so the noun is kept
        // while the verb in front of it is dropped.
        res = res.replaceAll("^(مشاهدة\\s+الحلقة\\s*)", "الحلقة ");
        res = res.replaceAll("^(مشاهدة\\s+مسلسل\\s*)", "مسلسل ");
        res = res.replaceAll("^(مشاهدة\\s+فيلم\\s*)", "فيلم ");
        res = res.replaceAll("^(مشاهدة\\s+)", "");
        res = res.replaceAll("^(تحميل\\s+)", "");
        // Trailing " | server…" or " - player…" segments are cut so only the title part remains.
        res = res.replaceAll("\\s*(\\||-)\\s*سيرفر.*$", "");
        res = res.replaceAll("\\s*(\\||-)\\s*CPlayer.*$", "");
        res = res.trim();
        // A result containing the Arabic "servers" word is a server-list heading rather than a
        // title, so it gets the placeholder too.
        if (res.isEmpty() || res.equalsIgnoreCase("null") || res.equalsIgnoreCase("undefined") || res.contains("سيرفرات")) {
            return "فيديو";
        }
        return res;
    }

    /** دالة فك الضغط لكلمات p,a,c,k,e,d. */
    public static String unpackWords(String payload, int radix, String[] words) {
        Matcher m = Pattern.compile("\\b[0-9a-zA-Z]+\\b").matcher(payload);
        StringBuffer sb = new StringBuffer();
        String chars62 = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        
        while (m.find()) {
            String token = m.group(0);
            int decoded;
            int val = 0;
            for (int i = 0; i < token.length(); i++) {
                char c = token.charAt(i);
                int digit = chars62.indexOf(c);
                if (digit < 0 || digit >= radix) {
                    val = -1;
                    break;
                }
                val = val * radix + digit;
            }
            decoded = val;
            
            String repl = token;
            // Out-of-range indexes and empty word entries keep the original token, so the unpacked
            // text still contains the token's own spelling there.
            if (decoded >= 0 && decoded < words.length && !words[decoded].isEmpty()) {
                repl = words[decoded];
            }
            // quoteReplacement makes any "$" or "\" inside a word literal. appendReplacement also
            // copies the non-token text that lies between matches.
            m.appendReplacement(sb, Matcher.quoteReplacement(repl));
        }
        // Copies whatever follows the last token, including the whole payload when no token
        // matched.
        m.appendTail(sb);
        return sb.toString();
    }

    /** حساب حجم الفيديو لكل خيار جودة */
    public static void resolveFileSizes(List<DownloadSource> list) {
        // Sizes are written into the entries in place; nothing is returned. One duration is probed
        // and reused for every entry in the list.
        if (list == null || list.isEmpty()) return;
        double duration = 0;
        // The first pass prefers media playlists: non-master entries and the index-v1-a1 URLs that
        // expandUrlsetVariants builds. Their #EXTINF totals can be read directly.
        for (DownloadSource src : list) {
            if (src.url != null && src.url.contains(".m3u8")) {
                if (src.url.contains("index-v1-a1") || !src.isMaster) {
                    duration = probeDuration(src.url);
                    if (duration > 0) break;
                }
            }
        }
        // The second pass tries any .m3u8, masters included, because probeDuration follows a
        // master to its first variant.
        if (duration <= 0) {
            for (DownloadSource src : list) {
                if (src.url != null && src.url.contains(".m3u8")) {
                    duration = probeDuration(src.url);
                    if (duration > 0) break;
                }
            }
        }

        for (DownloadSource src : list) {
            if (src.url == null) continue;
            // Both multi-quality labels that collectSources assigns contain this Arabic substring.
            // So every URL found by its bare .m3u8 scan is cleared here, together with the
            // masters, and only the per-quality variants get sizes.
            if (src.isMaster || (src.label != null && src.label.contains("متعدد"))) {
                src.size = 0;
                src.sizeText = "";
                continue;
            }
            String url = src.url;
            // HLS has no single file length, so playlists are only ever estimated, and only when a
            // duration was found.
            if (url.contains(".m3u8")) {
                if (duration > 0) {
                    long size = estimateSize(src, duration);
                    if (size > 0) {
                        src.size = size;
                        src.sizeText = formatSize(size);
                    }
                }
            } else {
                long size = 0;
                try {
                    Request.Builder reqBuilder = new Request.Builder();
                    reqBuilder.url(url);
                    // HEAD asks only for headers, so Content-Length gives the size without
                    // downloading the file.
                    reqBuilder.method("HEAD", null);
                    reqBuilder.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
                    Request req = reqBuilder.build();
                    try (Response resp = httpClient.newCall(req).execute()) {
                        if (resp.isSuccessful()) {
                            String cl = resp.header("Content-Length");
                            if (cl != null) {
                                // A malformed Content-Length throws into the outer catch, which
                                // also skips the range probe below; the duration estimate then
                                // applies.
                                long s = Long.parseLong(cl);
                                if (s > 0) size = s;
                            }
                        }
                    }
                    if (size <= 0) {
                        Request.Builder rangeBuilder = new Request.Builder();
                        rangeBuilder.url(url);
                        // Asking for just the first byte makes a server that supports ranges
                        // answer with Content-Range "bytes 0-0/52428800". The total after the
                        // slash, 52428800, is then formatted as "50.0 MB".
                        rangeBuilder.header("Range", "bytes=0-0");
                        rangeBuilder.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
                        Request rangeReq = rangeBuilder.build();
                        try (Response resp = httpClient.newCall(rangeReq).execute()) {
                            ResponseBody body = resp.body();
                            String cr = resp.header("Content-Range");
                            if (cr != null && cr.contains("/")) {
                                String totalStr = cr.substring(cr.lastIndexOf('/') + 1).trim();
                                size = Long.parseLong(totalStr);
                            }
                            // If the server ignored the range and sent a 200, the declared body
                            // length is the full file size. The body is never read, only closed.
                            if (size <= 0 && resp.isSuccessful() && body != null && body.contentLength() > 0) {
                                size = body.contentLength();
                            }
                        }
                    }
                } catch (Exception ignored) {}
                if (size > 0) {
                    src.size = size;
                    src.sizeText = formatSize(size);
                } else if (duration > 0) {
                    long est = estimateSize(src, duration);
                    if (est > 0) {
                        src.size = est;
                        src.sizeText = formatSize(est);
                    }
                }
            }
        }
    }

    /** توسيع مصادر HLS المتعدد إلى متغيرات جودة منفصلة. */
    public static void expandHlsVariants(List<DownloadSource> list) {
        if (list == null || list.isEmpty()) return;
        ArrayList<DownloadSource> expanded = new ArrayList<>();
        for (DownloadSource src : list) {
            if (!src.isMaster) continue;
            if (src.url == null) continue;
            // .urlset masters are skipped here; expandUrlsetVariants builds their variants from
            // the URL alone, without a request.
            if (src.url.contains(".urlset")) continue;
            if (src.url.contains(".m3u8")) {
                String masterUrl = src.url;
                ArrayList<DownloadSource> variants = new ArrayList<>();
                try {
                    Request.Builder rb = new Request.Builder();
                    rb.url(masterUrl);
                    rb.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
                    Request req = rb.build();
                    try (Response resp = httpClient.newCall(req).execute()) {
                        if (resp.isSuccessful()) {
                            ResponseBody body = resp.body();
                            if (body != null) {
                                String content = body.string();
                                // Only a master playlist contains stream-info tags, so a media
                                // playlist adds nothing.
                                if (content.contains("#EXT-X-STREAM-INF")) {
                                    // Each line is trimmed below, so CRLF playlists work despite
                                    // splitting only on "\n".
                                    String[] lines = content.split("\n");
                                    Pattern resP = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)", Pattern.CASE_INSENSITIVE);
                                    // The leading ":" or "," keeps AVERAGE-BANDWIDTH, which is
                                    // preceded by "-", from matching. A value above the int range
                                    // throws into the catch, which ends this playlist; variants
                                    // gathered before it are still kept.
                                    Pattern bwP = Pattern.compile("[:,]BANDWIDTH=(\\d+)", Pattern.CASE_INSENSITIVE);
                                    Pattern nameP = Pattern.compile("NAME=\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);
                                    for (int i = 0; i < lines.length; i++) {
                                        String line = lines[i].trim();
                                        if (line.startsWith("#EXT-X-STREAM-INF")) {
                                            int resH = 0;
                                            int bw = 0;
                                            String name = null;
                                            Matcher mRes = resP.matcher(line);
                                            // Group 2 is the height, so RESOLUTION=1280x720 yields
                                            // 720 and the label "720p".
                                            if (mRes.find()) resH = Integer.parseInt(mRes.group(2));
                                            Matcher mBw = bwP.matcher(line);
                                            if (mBw.find()) bw = Integer.parseInt(mBw.group(1));
                                            Matcher mName = nameP.matcher(line);
                                            if (mName.find()) name = mName.group(1);
                                            String variantUrl = "";
                                            // The URI is the next line that is neither blank nor a
                                            // tag. Setting i to it stops that line from being
                                            // scanned again, and a tag with no URI after it is
                                            // dropped.
                                            for (int j = i + 1; j < lines.length; j++) {
                                                String nextLine = lines[j].trim();
                                                if (!nextLine.isEmpty() && !nextLine.startsWith("#")) {
                                                    variantUrl = nextLine;
                                                    i = j;
                                                    break;
                                                }
                                            }
                                            if (!variantUrl.isEmpty()) {
                                                try {
                                                    URI base = new URI(masterUrl);
                                                    variantUrl = base.resolve(variantUrl).toString();
                                                } catch (Exception ignored) {}
                                                String vLabel = "";
                                                if (resH > 0) {
                                                    vLabel = resH + "p";
                                                } else if (name != null && !name.isEmpty()) {
                                                    vLabel = name;
                                                } else {
                                                    // With neither a resolution nor a name, the label is
                                                    // guessed from bandwidth; for example, 1,500,000
                                                    // gives "720p".
                                                    if (bw >= 2200000) vLabel = "1080p";
                                                    else if (bw >= 1200000) vLabel = "720p";
                                                    else if (bw >= 600000) vLabel = "480p";
                                                    else vLabel = "360p";
                                                }
                                                DownloadSource vSrc = new DownloadSource(vLabel, variantUrl, false);
                                                // Storing the bandwidth lets estimateSize use the
                                                // real bitrate instead of guessing from the label.
                                                vSrc.bandwidth = bw;
                                                variants.add(vSrc);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ignored) {}
                } catch (Exception ignored) {}
                expanded.addAll(variants);
            }
        }
        // The set starts with every existing URL, so a variant that is already listed, or that is
        // repeated across masters, is appended only once.
        HashSet<String> seen = new HashSet<>();
        for (DownloadSource s : list) seen.add(s.url);
        for (DownloadSource exp : expanded) {
            if (!seen.contains(exp.url)) {
                seen.add(exp.url);
                list.add(exp);
            }
        }
    }

    /** توسيع مصادر .urlset إلى متغيرات جودة منفصلة حسب أسماء المجلدات. */
    public static void expandUrlsetVariants(List<DownloadSource> list) {
        if (list == null || list.isEmpty()) return;
        ArrayList<DownloadSource> expanded = new ArrayList<>();
        for (DownloadSource src : list) {
            if (src.url != null && src.url.contains(".urlset")) {
                String masterUrl = src.url;
                ArrayList<DownloadSource> variants = new ArrayList<>();
                if (masterUrl != null) {
                    // Group 1 is everything up to the underscore, group 2 the comma-separated tags
                    // and group 3 the optional query. Only lowercase tags match, so any other
                    // shape produces no variants.
                    Pattern p = Pattern.compile("^(https?://.+?/[^_,]+)_,([a-z,]+),\\.urlset/master\\.m3u8(?:\\?(.*))?$");
                    Matcher m = p.matcher(masterUrl);
                    if (m.find()) {
                        String base = m.group(1);
                        String rawTags = m.group(2);
                        String query = m.group(3);
                        String[] tags = rawTags.split(",");
                        for (String tag : tags) {
                            String key = tag.trim().toLowerCase();
                            if (key.isEmpty()) continue;
                            // A tag that is not listed in the switch keeps these 480p and 750,000
                            // defaults.
                            String quality = "480p";
                            int bandwidth = 750000;
                            switch (key) {
                                case "l": quality = "360p"; bandwidth = 450000; break;
                                case "m": quality = "240p"; bandwidth = 250000; break;
                                case "o": quality = "1080p"; bandwidth = 2800000; break;
                                case "h": quality = "720p"; bandwidth = 1400000; break;
                            }
                            StringBuilder v = new StringBuilder();
                            v.append(base).append("_").append(tag).append("/index-v1-a1.m3u8");
                            if (query != null && !query.isEmpty()) v.append("?").append(query);
                            DownloadSource vSrc = new DownloadSource(quality, v.toString(), false);
                            vSrc.bandwidth = bandwidth;
                            variants.add(vSrc);
                        }
                    }
                }
                expanded.addAll(variants);
            }
        }
        HashSet<String> seen = new HashSet<>();
        for (DownloadSource s : list) seen.add(s.url);
        for (DownloadSource exp : expanded) {
            if (!seen.contains(exp.url)) {
                seen.add(exp.url);
                list.add(exp);
            }
        }
    }

    /** تحليل ملف HTML وجلب الروابط ومصادر الجودة. */
    public static ParseResult parseVideoPage(String url, LinkedHashMap<String, String> headers) {
        // Returns a result with an empty title and an empty source list whenever the page cannot
        // be fetched or is empty.
        ParseResult res = new ParseResult(10, false);
        res.title = "";
        res.sources = new ArrayList<>();
        LinkedHashMap<String, String> localHeaders = new LinkedHashMap<>();

        String html = null;
        String currentUrl = url;
        try {
            Request.Builder rb = new Request.Builder();
            rb.url(currentUrl);
            rb.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36");
            rb.header("Accept", "*/*");
            rb.header("Accept-Language", "ar,en-US;q=0.9,en;q=0.8");
            // The page's own URL is sent as Referer, and its origin as Origin.
            rb.header("Referer", currentUrl);
            String origin = originOf(currentUrl);
            if (!origin.isEmpty()) rb.header("Origin", origin);
            // headers must be non-null. Only the exact key "Cookie" is forwarded, because
            // LinkedHashMap keys are case-sensitive.
            if (headers.containsKey("Cookie")) {
                String incoming = headers.get("Cookie");
                if (incoming != null && !incoming.isEmpty()) {
                    rb.header("Cookie", incoming);
                }
            }
            Request req = rb.build();
            try (Response resp = httpClient.newCall(req).execute()) {
                // The caller's map is updated as soon as any response arrives, even a non-2xx one.
                // If execute throws, the map is left untouched.
                headers.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36");
                headers.put("Accept", "*/*");
                headers.put("Referer", currentUrl);
                if (!origin.isEmpty()) {
                    headers.put("Origin", origin);
                }
                // Incoming cookies are merged after the existing ones, keeping only name=value.
                // Previous "a=1" plus "b=2; Path=/" and "c=3; HttpOnly" becomes "a=1; b=2; c=3"; a
                // name that is already present is appended again rather than replaced.
                List<String> cookies = resp.headers("Set-Cookie");
                if (!cookies.isEmpty()) {
                    StringBuilder cb = new StringBuilder();
                    String prev = headers.get("Cookie");
                    if (prev != null && !prev.isEmpty()) {
                        cb.append(prev).append("; ");
                    }
                    for (int ci = 0; ci < cookies.size(); ci++) {
                        String cookie = cookies.get(ci);
                        String cv = cookie.split(";")[0].trim();
                        cb.append(cv);
                        if (ci < cookies.size() - 1) {
                            cb.append("; ");
                        }
                    }
                    headers.put("Cookie", cb.toString().trim());
                }
                // A non-2xx status leaves html null, so the empty result is returned below.
                if (resp.isSuccessful()) {
                    ResponseBody body = resp.body();
                    if (body != null) html = body.string();
                }
            }
        } catch (Exception ignored) {
            html = null;
        }

        if (html == null || html.isEmpty()) return res;
        // One set is shared across all script scans and the final page scan. Each URL is listed
        // once, and the label found first, from a script, wins over later matches in the raw HTML.
        HashSet<String> seen = new HashSet<>();
        // DOTALL lets scripts span lines, and the lazy group captures each script block
        // separately.
        Pattern scriptP = Pattern.compile("<script[^>]*>(.*?)</script>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        Matcher mScript = scriptP.matcher(html);

        while (mScript.find()) {
            if (mScript.group(1) == null) continue;
            String content = mScript.group(1).trim();
            if (content.isEmpty()) continue;

            String unpacked = content;
            if (content.contains("eval(function(p,a,c,k,e")) {
                try {
                    int start = content.indexOf("eval(function(p,a,c,k,e");
                    if (start != -1) {
                        // The word list is the string literal that ends just before the first
                        // ".split(" after the eval call.
                        int wordsStart = content.indexOf(".split(", start);
                        if (wordsStart != -1) {
                            // The word list is quoted with ' or with "
                            int quoteEnd = content.lastIndexOf("'", wordsStart);
                            char quote;
                            // A single quote counts only if it lies after the eval start;
                            // otherwise the closing quote of the word list is taken to be a double
                            // quote.
                            if (quoteEnd != -1 && quoteEnd >= start) {
                                quote = '\'';
                            } else {
                                quoteEnd = content.lastIndexOf("\"", wordsStart);
                                quote = '"';
                            }
                            if (quoteEnd != -1) {
                                // Walks back from the closing quote to the nearest unescaped
                                // matching quote, giving up once it passes the eval start.
                                int quoteStart = quoteEnd - 1;
                                while (true) {
                                    if (quoteStart < start) {
                                        quoteStart = -1;
                                        break;
                                    }
                                    if (content.charAt(quoteStart) == quote && content.charAt(quoteStart - 1) != '\\') {
                                        break;
                                    }
                                    quoteStart--;
                                }
                                if (quoteStart != -1) {
                                    String wordsStr = content.substring(quoteStart + 1, quoteEnd);
                                    // Empty entries stand for "keep the token" in unpackWords.
                                    // String.split also drops trailing empty entries, which
                                    // shortens the array.
                                    String[] words = wordsStr.split("\\|");

                                    int radix = 62;
                                    String beforeWords = content.substring(start, quoteStart);
                                    // The packed call's arguments end with radix, count, then the
                                    // word list, so text ending in "…',36,50," gives radix 36 from
                                    // group 1. Otherwise the last "n,n," pair in the text is used,
                                    // and 62 if there is none.
                                    Pattern countPattern = Pattern.compile("(?<![a-zA-Z0-9_])(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*$");
                                    Matcher mCount = countPattern.matcher(beforeWords);
                                    if (mCount.find()) {
                                        radix = Integer.parseInt(mCount.group(1));
                                    } else {
                                        Pattern altPattern = Pattern.compile("(\\d+)\\s*,\\s*(\\d+)\\s*,");
                                        Matcher mAlt = altPattern.matcher(beforeWords);
                                        while (mAlt.find()) {
                                            radix = Integer.parseInt(mAlt.group(1));
                                        }
                                    }

                                    // The payload starts at the first quote after the eval start.
                                    // Its end is the first unescaped quote followed by a comma and
                                    // a number, which is the radix argument.
                                    int firstQuote = content.indexOf(quote, start);
                                    int secondQuote = -1;
                                    int iaStart = firstQuote + 1;
                                    int i = iaStart;
                                    while (i < quoteStart) {
                                        if (content.charAt(i) == quote && content.charAt(i - 1) != '\\') {
                                            String after = content.substring(i + 1, quoteStart).trim();
                                            if (after.startsWith(",") && after.matches("^,\\s*\\d+.*")) {
                                                secondQuote = i;
                                                break;
                                            }
                                        }
                                        i++;
                                    }

                                    if (firstQuote != -1 && secondQuote != -1) {
                                        String payload = content.substring(iaStart, secondQuote);
                                        // Escapes lose their backslash before decoding, so \'
                                        // becomes ' and \\ becomes \, while \n becomes just n.
                                        unpacked = unpackWords(payload.replaceAll("\\\\(.)", "$1"), radix, words);
                                    } else {
                                        // Fallback when the payload bounds were not found: the
                                        // text between "}(" quotes and the number after it. This
                                        // payload is decoded without unescaping.
                                        Pattern fallbackP = Pattern.compile("}\\s*\\(['\"](.*?)['\"]\\s*,\\s*(\\d+)", Pattern.DOTALL);
                                        Matcher mFb = fallbackP.matcher(content);
                                        if (mFb.find()) {
                                            String payload = mFb.group(1);
                                            radix = Integer.parseInt(mFb.group(2));
                                            unpacked = unpackWords(payload, radix, words);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }

            // The first script that yields a usable title sets it, and later scripts and the raw
            // HTML cannot override it.
            if (res.title.isEmpty()) {
                res.title = extractTitle(unpacked);
            }
            collectSources(unpacked, res.sources, seen);
        }

        // The whole page is scanned last. URLs already taken from scripts are skipped, and packed
        // scripts still hold only encoded tokens here.
        collectSources(html, res.sources, seen);
        if (res.title.isEmpty()) {
            res.title = extractTitle(html);
        }
        return res;
    }

    public static String originOf(String url) {
        if (url == null || url.isEmpty()) return "";
        try {
            Uri u = Uri.parse(url);
            if (u.getScheme() != null && u.getHost() != null) {
                int port = u.getPort();
                // getPort is -1 when no port is given. Port 80 is dropped even for https, and 443
                // even for http.
                if (port > 0 && port != 80 && port != 443) {
                    return u.getScheme() + "://" + u.getHost() + ":" + port;
                }
                return u.getScheme() + "://" + u.getHost();
            }
        } catch (Exception ignored) {}
        return "";
    }

    /**
     * Tries sources in a fixed priority: script fields, script variables, any "title:" property,
     * each h1, og:title, meta title, the title tag, then meta description. Except for h1, only the
     * first match of each pattern is checked, and a rejected value moves on to the next source.
     */
    public static String extractTitle(String html) {
        if (html == null || html.isEmpty()) return "";

        Matcher jm = Pattern.compile("(?:file_title|video_title|fileName)\\s*:\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE).matcher(html);
        if (jm.find()) {
            String val = jm.group(1).trim();
            if (isUsableTitle(val)) return val;
        }
        Matcher jm2 = Pattern.compile("var\\s+(?:video_title|file_title|videoTitle|fileTitle)\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE).matcher(html);
        if (jm2.find()) {
            String val = jm2.group(1).trim();
            if (isUsableTitle(val)) return val;
        }
        // This also matches the tail of names such as "video_title:" or "subtitle:". The more
        // specific forms above are tried first.
        Matcher jm3 = Pattern.compile("title\\s*:\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE).matcher(html);
        if (jm3.find()) {
            String val = jm3.group(1).trim();
            if (isUsableTitle(val)) return val;
        }

        Matcher mh = Pattern.compile("<h1[^>]*>(.*?)</h1>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(html);
        // Every h1 is tried, with inner tags stripped. Server-list headings are skipped so a later
        // heading can still be chosen.
        while (mh.find()) {
            String val = mh.group(1).replaceAll("<[^>]+>", "").trim();
            if (isUsableTitle(val) && !val.contains("سيرفرات")) return val;
        }
        // These meta patterns require the property or name attribute to come before content; the
        // reverse order is not matched.
        Matcher mog = Pattern.compile("<meta[^>]+property=[\"']og:title[\"'][^>]+content=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE).matcher(html);
        if (mog.find()) {
            String val = mog.group(1).trim();
            if (isUsableTitle(val)) return val;
        }
        Matcher mtitle = Pattern.compile("<meta[^>]+name=[\"']title[\"'][^>]+content=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE).matcher(html);
        if (mtitle.find()) {
            String val = mtitle.group(1).trim();
            if (isUsableTitle(val)) return val;
        }
        Matcher mt = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(html);
        if (mt.find()) {
            String val = mt.group(1).replaceAll("<[^>]+>", "").trim();
            if (isUsableTitle(val)) return val;
        }
        Matcher md = Pattern.compile("<meta[^>]+name=[\"']description[\"'][^>]+content=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE).matcher(html);
        if (md.find()) {
            String val = md.group(1).trim();
            if (isUsableTitle(val)) return val;
        }

        return "";
    }

    /**
     * Uses binary units of 1024 and Locale.US, so the decimal separator is always a dot. 512 gives
     * "512 B", 1536 gives "1.5 KB", 104,857,600 gives "100 MB" (no decimal at 100 MB and above)
     * and 5,368,709,120 gives "5.00 GB".
     */
    public static String formatSize(long bytes) {
        if (bytes <= 0) return "";
        if (bytes < 1024) return bytes + " B";
        double kb = bytes / 1024.0;
        if (kb < 1024) return String.format(Locale.US, "%.1f KB", kb);
        double mb = kb / 1024.0;
        if (mb < 1024) return mb >= 100 ? String.format(Locale.US, "%.0f MB", mb) : String.format(Locale.US, "%.1f MB", mb);
        return String.format(Locale.US, "%.2f GB", mb / 1024.0);
    }

    /**
     * Maps a quality label to a pixel height, using the same substring order as estimateSize. An
     * unrecognised label gives 50 when highestFirst is set or the label marks multi or auto
     * quality, and 100 otherwise.
     */
    public static int qualityHeight(String qText, boolean highestFirst) {
        if (qText == null) return 0;
        String q = qText.toLowerCase().trim();
        if (q.contains("4k") || q.contains("2160")) return 2160;
        if (q.contains("2k") || q.contains("1440")) return 1440;
        if (q.contains("1080") || q.contains("fhd")) return 1080;
        if (q.contains("720") || q.contains("hd")) return 720;
        if (q.contains("480") || q.contains("sd")) return 480;
        if (q.contains("360")) return 360;
        if (q.contains("240")) return 240;
        if (highestFirst || q.contains("متعدد") || q.contains("auto") || q.contains("تلقائي")) return 50;
        return 100;
    }

    /**
     * A case-insensitive substring test, so any URL whose path or query contains "master" counts.
     */
    public static boolean isMultiQualityUrl(String url) {
        if (url == null) return false;
        String low = url.toLowerCase();
        return low.contains("master") || low.contains("maestro") || low.contains(".urlset");
    }

    /**
     * Apart from the server phrases, which are checked by containment, each rejection is an exact
     * match after trimming and lowercasing. A longer title that contains "video" is therefore
     * still accepted.
     */
    public static boolean isUsableTitle(String title) {
        if (title == null) return false;
        String clean = title.trim().toLowerCase();
        if (clean.isEmpty()) return false;
        // Reject text values
        if (clean.equals("true") || clean.equals("false") || clean.equals("null")) return false;
        if (clean.equals("undefined") || clean.equals("download") || clean.equals("flag")) return false;
        // Reject standard/generic video names
        if (clean.equals("video") || clean.equals("player") || clean.equals("vplayer")) return false;
        // Reject words containing server references
        if (clean.contains("سيرفرات المشاهدة") || clean.contains("سيرفر مشاهدة")) return false;
        return true;
    }

    /**
     * Runs five scans in this order and adds entries only for URLs not yet in hashSet. Because
     * earlier scans claim a URL first, an explicit label from a file/label object beats the
     * generic labels given by the later bare-URL scans.
     */
    public static void collectSources(String str, List<DownloadSource> list, HashSet<String> hashSet) {
        if (str == null || str.isEmpty()) return;

        // Matches one brace pair with no nested braces, where file comes before label; the next
        // pattern handles the reverse order.
        Pattern p1 = Pattern.compile("\\{[^{}]*file\\s*:\\s*[\"'](https?://[^\"']+)[\"'][^{}]*label\\s*:\\s*[\"']([^\"']+)[\"'][^{}]*\\}");
        Matcher m1 = p1.matcher(str);
        while (m1.find()) {
            String url = m1.group(1);
            String labelStr = m1.group(2);
            if (hashSet.contains(url)) continue;
            hashSet.add(url);
            boolean isMulti = isMultiQualityUrl(url);
            String label = labelStr != null ? labelStr.trim() : "عالية";
            // A bare number such as "720" becomes "720p". A multi-quality URL always gets the
            // multi-quality label instead, whatever label it had.
            if (label.matches("\\d+")) label += "p";
            if (isMulti) label = "جودات متعددة";
            list.add(new DownloadSource(label, url, isMulti));
        }

        Pattern p2 = Pattern.compile("\\{[^{}]*label\\s*:\\s*[\"']([^\"']+)[\"'][^{}]*file\\s*:\\s*[\"'](https?://[^\"']+)[\"'][^{}]*\\}");
        Matcher m2 = p2.matcher(str);
        while (m2.find()) {
            String labelStr = m2.group(1);
            String url = m2.group(2);
            if (hashSet.contains(url)) continue;
            hashSet.add(url);
            boolean isMulti = isMultiQualityUrl(url);
            String label = labelStr != null ? labelStr.trim() : "عالية";
            if (label.matches("\\d+")) label += "p";
            if (isMulti) label = "جودات متعددة";
            list.add(new DownloadSource(label, url, isMulti));
        }

        // Any absolute .m3u8 URL in the text. Both labels chosen below contain the Arabic "multi"
        // word, so resolveFileSizes never sizes these entries.
        Pattern p3 = Pattern.compile("https?://[^\\s\"'<>]+?\\.m3u8[^\\s\"'<>]*");
        Matcher m3 = p3.matcher(str);
        while (m3.find()) {
            String url = m3.group(0);
            if (hashSet.contains(url)) continue;
            hashSet.add(url);
            boolean isMulti = isMultiQualityUrl(url);
            String label = isMulti ? "جودات متعددة" : "متعدد الجودات";
            list.add(new DownloadSource(label, url, isMulti));
        }

        Pattern p4 = Pattern.compile("sources\\s*:\\s*\\[([^\\]]+)\\]");
        Matcher m4 = p4.matcher(str);
        // Only the first sources:[...] block is read, and its contents stop at the first "]".
        if (m4.find()) {
            String inner = m4.group(1);
            Pattern p5 = Pattern.compile("https?://[^\\s\"',]+");
            Matcher m5 = p5.matcher(inner);
            while (m5.find()) {
                String url = m5.group(0);
                if (hashSet.contains(url)) continue;
                // The type check comes before the URL is recorded, so a skipped non-media URL
                // stays available to later scans.
                if (!url.contains(".m3u8") && !url.contains(".mp4") && !url.contains("/hls/")) continue;
                hashSet.add(url);
                boolean isMulti = isMultiQualityUrl(url);
                String label = isMulti ? "جودات متعددة" : "1080p";
                list.add(new DownloadSource(label, url, isMulti));
            }
        }

        Pattern p6 = Pattern.compile("https?://[^\\s\"'<>]+?\\.mp4[^\\s\"'<>]*");
        Matcher m6 = p6.matcher(str);
        while (m6.find()) {
            String url = m6.group(0);
            if (hashSet.contains(url)) continue;
            hashSet.add(url);
            // Plain .mp4 links get "1080p", so without a known bandwidth estimateSize would assume
            // 2.8 Mbps for them.
            list.add(new DownloadSource("1080p", url, false));
        }
    }

    /**
     * Returns a duration in seconds, or 0 on any failure. A media playlist with #EXTINF:10,
     * #EXTINF:10 and #EXTINF:4.5 gives 24.5. A master playlist is followed to its first variant,
     * recursively.
     */
    public static double probeDuration(String url) {
        try {
            Request.Builder reqBuilder = new Request.Builder();
            reqBuilder.url(url);
            reqBuilder.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
            Request req = reqBuilder.build();
            try (Response resp = httpClient.newCall(req).execute()) {
                if (resp.isSuccessful()) {
                    ResponseBody body = resp.body();
                    if (body != null) {
                        String content = body.string();
                        // The #EXTINF check comes first, so a playlist holding both kinds of tag
                        // is treated as a media playlist.
                        if (content.contains("#EXTINF")) {
                            double total = 0;
                            Matcher m = Pattern.compile("#EXTINF:([\\d.]+)").matcher(content);
                            while (m.find()) {
                                try {
                                    // A malformed number such as "1.2.3" is skipped and does not
                                    // count toward the total.
                                    total += Double.parseDouble(m.group(1));
                                } catch (Exception ignored) {}
                            }
                            return total;
                        } else {
                            if (content.contains("#EXT-X-STREAM-INF")) {
                                String[] lines = content.split("\n");
                                for (int i = 0; i < lines.length; i++) {
                                    if (lines[i].trim().startsWith("#EXT-X-STREAM-INF")) {
                                        for (int j = i + 1; j < lines.length; j++) {
                                            String nextLine = lines[j].trim();
                                            if (!nextLine.isEmpty() && !nextLine.startsWith("#")) {
                                                try {
                                                    URI base = new URI(url);
                                                    String vUrl = base.resolve(nextLine).toString();
                                                    // Only the first variant is probed, on the
                                                    // assumption that every variant of one master has
                                                    // the same length. If URI parsing fails, the
                                                    // unresolved line is probed as it is.
                                                    return probeDuration(vUrl);
                                                } catch (Exception ignored) {
                                                    return probeDuration(nextLine);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception ignored) {}
        } catch (Exception ignored) {}
        return 0;
    }
}
