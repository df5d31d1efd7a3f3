/*
 * Turns heap recordings into two artifacts and reads one back: summarize reduces a sample series
 * to mean and peak heap plus GC deltas, writeCsv and readCsv round-trip a run through a CSV whose
 * # key=value header carries metadata and summary, and writeHtml packs a list of runs as a JSON
 * array into an HTML template whose script draws the chart and table. The header keys and data
 * column order must stay in step between writer and reader. The JSON point layout must stay in
 * step with the metric indexes used by the template script. Decimal values go through Locale.ROOT
 * formatting so they parse back under any default locale.
 */
package com.vaadin.swingbridge.memharness;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Writes heap recordings as a self-describing CSV (parameters and summary
 * numbers embedded as {@code #} comment lines, then the raw samples) and
 * renders a list of runs into a single HTML report with an interactive chart.
 */
final class ReportWriter {

    /** Summary statistics displayed in the report and embedded in CSVs. */
    record Summary(double meanHeapMB, double peakHeapMB, double postGcLiveMB,
            double perTenantPostGcMB, long gcCount, long gcMs,
            double postTeardownMB) {
    }

    /**
     * Everything needed to draw one run: metadata, the raw samples, and
     * the already-computed summary.
     */
    record RunData(String label, String timestamp, int tenants, long durationMs,
            long sampleMs, String jvm, String gc, double maxHeapMB,
            List<HeapRecorder.Point> series, Summary summary) {
    }

    /**
     * Line colours handed out by list position in writeHtml, repeating after six runs: the seventh
     * run gets the first colour again.
     */
    private static final String[] PALETTE = { "#1f77b4", "#ff7f0e", "#2ca02c",
            "#d62728", "#9467bd", "#8c564b" };

    /**
     * Only static helpers; the class is never instantiated.
     */
    private ReportWriter() {
    }

    /** Derive the summary block from raw samples plus the GC totals. */
    static Summary summarize(List<HeapRecorder.Point> series,
            double postGcLiveMB, double perTenantPostGcMB,
            double postTeardownMB) {
        // Mean and peak are over heap used in MB, with negative readings clamped to 0 by mb; an
        // empty series yields 0.0 for both. Example: samples of 100, 200 and 300 MB give mean 200
        // and peak 300.
        double mean = series.stream()
                .mapToDouble(p -> mb(p.heapUsedBytes()))
                .average().orElse(0.0);
        double peak = series.stream()
                .mapToDouble(p -> mb(p.heapUsedBytes()))
                .max().orElse(0.0);
        // GC totals are cumulative, so the recording's share is the
        // difference between the last and the first sample.
        long gcCount = series.isEmpty() ? 0
                : series.get(series.size() - 1).gcCount() - series.get(0).gcCount();
        // Same cumulative difference for GC time: if gcMs reads 40 at the first sample and 250 at
        // the last, the recording is charged 210 ms.
        long gcMs = series.isEmpty() ? 0
                : series.get(series.size() - 1).gcMs() - series.get(0).gcMs();
        // The post-GC, per-tenant and teardown figures pass through unchanged; they come from the
        // caller, not from the series.
        return new Summary(mean, peak, postGcLiveMB, perTenantPostGcMB,
                gcCount, gcMs, postTeardownMB);
    }

    /** Write {@code <timestamp>-heap-<label>.csv} into {@code outDir}. */
    static Path writeCsvTo(Path outDir, RunData run) throws IOException {
        // Only the label is sanitized; the timestamp goes into the file name as given. Example:
        // label a b/c with timestamp T gives T-heap-a_b_c.csv.
        Path csv = outDir.resolve(run.timestamp() + "-heap-"
                + sanitize(run.label()) + ".csv");
        writeCsv(csv, run);
        return csv;
    }

    /**
     * Replaces each character outside letters, digits, dot, underscore and hyphen with one
     * underscore, so the length is kept.
     */
    private static String sanitize(String label) {
        return label.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    static void writeCsv(Path path, RunData run) throws IOException {
        // Creates the whole parent directory chain first so writing into a fresh output directory
        // does not fail.
        Files.createDirectories(path.getParent());
        // The try-with-resources block closes the writer at the end, which flushes the buffered
        // output to the file.
        try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(path))) {
            Summary s = run.summary();
            // Each header line is # key=value; readCsv splits at the first '=' and trims, so these
            // key names must match its switch cases exactly. Doubles pass through fmt and are
            // rounded to two decimals, which is all readCsv gets back.
            out.println("# label=" + run.label());
            out.println("# timestamp=" + run.timestamp());
            out.println("# tenants=" + run.tenants());
            out.println("# durationMs=" + run.durationMs());
            out.println("# sampleMs=" + run.sampleMs());
            out.println("# jvm=" + run.jvm());
            out.println("# gc=" + run.gc());
            out.println("# maxHeapMB=" + fmt(run.maxHeapMB()));
            out.println("# meanHeapMB=" + fmt(s.meanHeapMB()));
            out.println("# peakHeapMB=" + fmt(s.peakHeapMB()));
            out.println("# postGcLiveMB=" + fmt(s.postGcLiveMB()));
            out.println("# perTenantPostGcMB=" + fmt(s.perTenantPostGcMB()));
            out.println("# gcCount=" + s.gcCount());
            out.println("# gcMs=" + s.gcMs());
            out.println("# postTeardownMB=" + fmt(s.postTeardownMB()));
            // Column header row; readCsv skips it by its tMs prefix, and the columns below follow
            // the Point constructor order that readCsv rebuilds by position.
            out.println(
                    "tMs,heapUsedBytes,heapCommittedBytes,metaBytes,threads,gcCount,gcMs,bufBytes");
            for (HeapRecorder.Point p : run.series()) {
                // Locale.ROOT keeps the digits ASCII so Long.parseLong and Integer.parseInt in
                // readCsv can read them back.
                out.printf(Locale.ROOT, "%d,%d,%d,%d,%d,%d,%d,%d%n",
                        p.tMs(), p.heapUsedBytes(), p.heapCommittedBytes(),
                        p.metaUsedBytes(), p.threads(), p.gcCount(), p.gcMs(),
                        p.bufBytes());
            }
        }
    }

    static RunData readCsv(Path path) throws IOException {
        // The file name is the fallback label, used when the header has no label key; every other
        // field stays 0 or an empty string when its key is absent.
        String label = path.getFileName().toString();
        String timestamp = "";
        int tenants = 0;
        long durationMs = 0, sampleMs = 0;
        String jvm = "", gc = "";
        double maxHeapMB = 0;
        double meanHeapMB = 0, peakHeapMB = 0, postGcLiveMB = 0,
                perTenantPostGcMB = 0, postTeardownMB = 0;
        long gcCount = 0, gcMs = 0;
        List<HeapRecorder.Point> series = new ArrayList<>();
        // Reads the whole file into memory; comment lines are recognised anywhere, not only before
        // the data rows.
        for (String line : Files.readAllLines(path)) {
            if (line.startsWith("#")) {
                int eq = line.indexOf('=');
                // A # line without '=' is treated as a plain comment and skipped.
                if (eq < 0) {
                    continue;
                }
                // The key starts after the #, so # gc=G1 yields key gc and value G1; a value
                // containing '=' is kept whole because only the first '=' splits.
                String key = line.substring(1, eq).trim();
                String value = line.substring(eq + 1).trim();
                switch (key) {
                    case "label" -> label = value;
                    case "timestamp" -> timestamp = value;
                    case "tenants" -> tenants = Integer.parseInt(value);
                    case "durationMs" -> durationMs = Long.parseLong(value);
                    case "sampleMs" -> sampleMs = Long.parseLong(value);
                    case "jvm" -> jvm = value;
                    case "gc" -> gc = value;
                    case "maxHeapMB" -> maxHeapMB = Double.parseDouble(value);
                    case "meanHeapMB" -> meanHeapMB = Double.parseDouble(value);
                    case "peakHeapMB" -> peakHeapMB = Double.parseDouble(value);
                    case "postGcLiveMB" -> postGcLiveMB = Double.parseDouble(value);
                    case "perTenantPostGcMB" -> perTenantPostGcMB = Double.parseDouble(value);
                    case "gcCount" -> gcCount = Long.parseLong(value);
                    case "gcMs" -> gcMs = Long.parseLong(value);
                    case "postTeardownMB" -> postTeardownMB = Double.parseDouble(value);
                    // Unknown keys are ignored, so extra header lines are tolerated.
                    default -> {
                    }
                }
                continue;
            }
            // Skips the column header and blank lines; every other line is taken as a data row.
            if (line.startsWith("tMs") || line.isBlank()) {
                continue;
            }
            // A data row needs at least eight comma-separated integer fields; fewer throws
            // ArrayIndexOutOfBoundsException and non-numeric text throws NumberFormatException,
            // aborting the whole read.
            String[] c = line.split(",");
            series.add(new HeapRecorder.Point(
                    Long.parseLong(c[0]), Long.parseLong(c[1]),
                    Long.parseLong(c[2]), Long.parseLong(c[3]),
                    Integer.parseInt(c[4]), Long.parseLong(c[5]),
                    Long.parseLong(c[6]), Long.parseLong(c[7])));
        }
        // The summary is taken from the header as stored, not recomputed from the samples, so a
        // file without summary keys reports zeros.
        Summary summary = new Summary(meanHeapMB, peakHeapMB, postGcLiveMB,
                perTenantPostGcMB, gcCount, gcMs, postTeardownMB);
        return new RunData(label, timestamp, tenants, durationMs, sampleMs,
                jvm, gc, maxHeapMB, series, summary);
    }

    /** Regenerate the whole HTML report from the given runs. */
    static void writeHtml(Path path, List<RunData> runs) throws IOException {
        // Parent directories are created first, as in writeCsv.
        Files.createDirectories(path.getParent());
        // Builds the JSON array by hand, comma-separating runs. Colours follow position in the
        // given list, and the page later reorders runs by timestamp, so each run keeps the colour
        // of its index here.
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < runs.size(); i++) {
            if (i > 0) {
                json.append(',');
            }
            json.append(runJson(runs.get(i), PALETTE[i % PALETTE.length]));
        }
        json.append(']');
        // __TITLE__ occurs twice in the template, in the title and the h1, and String.replace
        // substitutes every occurrence; __RUNS__ becomes the JavaScript array literal assigned to
        // RUNS.
        String html = TEMPLATE.replace("__TITLE__", "SwingBridge heap")
                .replace("__RUNS__", json.toString());
        // Overwrites any existing report; Files.writeString encodes as UTF-8, matching the meta
        // charset in the template.
        Files.writeString(path, html);
    }

    private static String runJson(RunData r, String color) {
        StringBuilder s = new StringBuilder();
        // Each sample becomes a five-element array of seconds, heap MB, metaspace MB, threads and
        // back-buffer MB; the template's METRICS entries pick positions 1 to 4 and position 0 is
        // the x axis. Example: tMs 1500 gives 1.50 seconds.
        for (HeapRecorder.Point p : r.series()) {
            if (s.length() > 0) {
                s.append(',');
            }
            s.append('[').append(fmt(p.tMs() / 1000.0)).append(',')
                    .append(fmt(mb(p.heapUsedBytes()))).append(',')
                    .append(fmt(mb(p.metaUsedBytes()))).append(',')
                    .append(p.threads()).append(',')
                    .append(fmt(mb(p.bufBytes()))).append(']');
        }
        Summary sm = r.summary();
        // Only label and timestamp are strings and pass through escape; jvm, gc, sampleMs and
        // maxHeapMB are not sent to the page. The summary object uses the short names the table
        // script reads, such as mean, live and perTenant.
        return "{\"label\":\"" + escape(r.label()) + "\",\"color\":\"" + color
                + "\",\"timestamp\":\"" + escape(r.timestamp())
                + "\",\"tenants\":" + r.tenants()
                + ",\"durationMs\":" + r.durationMs()
                + ",\"series\":[" + s + "]"
                + ",\"summary\":{\"mean\":" + fmt(sm.meanHeapMB())
                + ",\"peak\":" + fmt(sm.peakHeapMB())
                + ",\"live\":" + fmt(sm.postGcLiveMB())
                + ",\"perTenant\":" + fmt(sm.perTenantPostGcMB())
                + ",\"gcCount\":" + sm.gcCount()
                + ",\"gcMs\":" + sm.gcMs()
                + ",\"teardown\":" + fmt(sm.postTeardownMB()) + "}}";
    }

    private static String fmt(double v) {
        // Two decimals with a dot separator under Locale.ROOT, so the text is a valid JSON number
        // and Double.parseDouble reads it back; 3.14159 becomes 3.14.
        return String.format(Locale.ROOT, "%.2f", v);
    }

    private static double mb(long bytes) {
        // Binary megabytes: 1572864 bytes is 1.5. Negative counts become 0.
        return bytes < 0 ? 0 : bytes / (1024.0 * 1024.0);
    }

    private static String escape(String s) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again; a"b becomes a\"b.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * HTML page with placeholders __TITLE__ and __RUNS__. Its script sorts runs by timestamp
     * string, lists all of them in a table with a visibility checkbox and the post-GC live delta
     * against the earliest visible run, and draws the selected metric for visible runs on a canvas
     * scaled to the largest time and 110% of the largest value among them. Moving the mouse
     * redraws the chart with a readout of each visible run's sample nearest in time.
     */
    private static final String TEMPLATE = """
            <!doctype html>
            <html lang="en">
            <head>
            <meta charset="utf-8">
            <meta name="viewport" content="width=device-width, initial-scale=1">
            <title>__TITLE__</title>
            <style>
              body { font: 14px system-ui, sans-serif; margin: 24px; color: #222; }
              h1 { font-size: 18px; } h2 { font-size: 15px; margin-top: 28px; }
              #controls button { margin-right: 6px; padding: 4px 10px; cursor: pointer; }
              #controls button.active { background: #222; color: #fff; }
              #wrap { max-width: 1040px; }
              canvas { width: 100%; height: auto; border: 1px solid #eee; }
              #summary i { display: inline-block; width: 12px; height: 12px;
                vertical-align: middle; border-radius: 2px; }
              #summary input { cursor: pointer; }
              #summary tr.off td { opacity: 0.4; }
              table { border-collapse: collapse; margin-top: 8px; font-size: 13px; }
              th, td { border: 1px solid #ddd; padding: 4px 10px; text-align: right; }
              th:first-child, td:first-child, th:nth-child(2), td:nth-child(2),
              th:nth-child(3), td:nth-child(3) { text-align: left; }
            </style>
            </head>
            <body>
            <div id="wrap">
            <h1>__TITLE__</h1>
            <div id="controls"></div>
            <canvas id="chart" width="1020" height="440"></canvas>
            <h2>Recordings (delta vs earliest shown run)</h2>
            <table id="summary"></table>
            <p style="color:#888;font-size:12px">Heap is sampled live (no forced GC),
            so the sawtooth is real. <b>post-GC live</b> and <b>per-tenant</b> are
            measured after a forced GC at the end of the activity window.</p>
            </div>
            <script>
            const RUNS = __RUNS__;
            const METRICS = [
              {i:1, name:"Heap (MB)"}, {i:4, name:"Back buffers (MB)"},
              {i:2, name:"Metaspace (MB)"}, {i:3, name:"Threads"}];
            let metric = 1;
            const cv = document.getElementById('chart');
            const ctx = cv.getContext('2d');
            const PAD = {l:64, r:16, t:16, b:36};
            let hoverX = null;

            function build() {
              const ctr = document.getElementById('controls');
              METRICS.forEach(m => {
                const b = document.createElement('button');
                b.textContent = m.name;
                b.className = m.i === metric ? 'active' : '';
                b.onclick = () => { metric = m.i;
                  [...ctr.children].forEach(c => c.className = '');
                  b.className = 'active'; draw(); };
                ctr.appendChild(b);
              });
              RUNS.forEach(r => { r.visible = true; });
              // Order every run — legend and summary alike — chronologically.
              // Timestamps are YYYYMMDDHHmmss, so a lexicographic sort is
              // chronological. Colours travel with each run object, so sorting
              // leaves the line/legend colour mapping intact.
              RUNS.sort((a, b) =>
                String(a.timestamp).localeCompare(String(b.timestamp)));
              buildTable();
              draw();
              // Visibility is toggled from the table's checkbox column, wired by
              // delegation so the handler survives the table's innerHTML
              // rebuilds. Unchecking hides that recording from the chart and
              // hover readout and drops it from the delta baseline — while its
              // row stays (dimmed) so it can be switched back on.
              document.getElementById('summary')
                .addEventListener('change', e => {
                  const cb = e.target;
                  if (cb.matches && cb.matches('input[type=checkbox]')) {
                    RUNS[+cb.getAttribute('data-i')].visible = cb.checked;
                    buildTable(); draw();
                  }
                });
            }

            function fmtTime(ts) {
              ts = String(ts || '');
              if (ts.length < 12) return ts;
              const s = ts.length >= 14 ? ts.slice(12,14) : '00';
              return ts.slice(0,4)+'-'+ts.slice(4,6)+'-'+ts.slice(6,8)+' '
                + ts.slice(8,10)+':'+ts.slice(10,12)+':'+s;
            }

            // Lists EVERY run (not just the shown ones) so a hidden run keeps
            // its checkbox to be switched back on; hidden rows are dimmed. The
            // delta reference is the earliest run still shown.
            function buildTable() {
              const base = RUNS.filter(r => r.visible)[0];
              const head = ['', '', 'run', 'time', 'tenants', 'duration',
                'mean heap', 'peak heap', 'post-GC live', 'per-tenant',
                'GC count', 'GC ms'];
              let html = '<tr>' + head.map(c => '<th>' + c + '</th>').join('')
                + '</tr>';
              RUNS.forEach((r, i) => {
                const s = r.summary;
                let live = s.live.toFixed(1);
                if (base && r !== base) {
                  const d = s.live - base.summary.live;
                  live += ' (' + (d >= 0 ? '+' : '') + d.toFixed(1) + ')';
                }
                const cells = ['<input type="checkbox" data-i="' + i + '"'
                    + (r.visible ? ' checked' : '') + '>',
                  '<i style="background:' + r.color + '"></i>',
                  r.label, fmtTime(r.timestamp), r.tenants,
                  Math.round(r.durationMs / 1000) + 's', s.mean.toFixed(1),
                  s.peak.toFixed(1), live, s.perTenant.toFixed(2), s.gcCount,
                  s.gcMs];
                html += '<tr' + (r.visible ? '' : ' class="off"') + '>'
                  + cells.map(c => '<td>' + c + '</td>').join('') + '</tr>';
              });
              document.getElementById('summary').innerHTML = html;
            }

            function draw() {
              const W = cv.width, H = cv.height;
              ctx.clearRect(0,0,W,H);
              const shown = RUNS.filter(r => r.visible);
              let maxT = 0, maxV = 0;
              shown.forEach(r => r.series.forEach(p => {
                if (p[0] > maxT) maxT = p[0];
                if (p[metric] > maxV) maxV = p[metric]; }));
              if (maxT <= 0) maxT = 1;
              maxV = maxV > 0 ? maxV * 1.1 : 1;
              const X = t => PAD.l + (t/maxT) * (W-PAD.l-PAD.r);
              const Y = v => H-PAD.b - (v/maxV) * (H-PAD.t-PAD.b);
              ctx.font = '11px sans-serif';
              ctx.lineWidth = 1;
              for (let i=0;i<=5;i++) {
                const v = maxV*i/5, yy = Y(v);
                ctx.strokeStyle = '#eee'; ctx.beginPath();
                ctx.moveTo(PAD.l,yy); ctx.lineTo(W-PAD.r,yy); ctx.stroke();
                ctx.fillStyle = '#666'; ctx.fillText(v.toFixed(0), 6, yy+3);
              }
              for (let i=0;i<=6;i++) {
                const t = maxT*i/6, xx = X(t);
                ctx.fillStyle = '#666';
                ctx.fillText(t.toFixed(0)+'s', xx-8, H-PAD.b+14);
              }
              shown.forEach(r => {
                ctx.strokeStyle = r.color; ctx.lineWidth = 1.5;
                ctx.beginPath();
                r.series.forEach((p,i) => {
                  const xx = X(p[0]), yy = Y(p[metric]);
                  if (i===0) ctx.moveTo(xx,yy); else ctx.lineTo(xx,yy);
                });
                ctx.stroke();
              });
              if (hoverX !== null) drawHover(X, Y, maxT);
            }

            function drawHover(X, Y, maxT) {
              const t = (hoverX - PAD.l) / (cv.width-PAD.l-PAD.r) * maxT;
              if (t < 0 || t > maxT) return;
              ctx.strokeStyle = '#bbb'; ctx.beginPath();
              ctx.moveTo(hoverX, PAD.t); ctx.lineTo(hoverX, cv.height-PAD.b);
              ctx.stroke();
              const lines = [];
              RUNS.filter(r => r.visible).forEach(r => {
                let best = null, bd = 1e9;
                r.series.forEach(p => { const d = Math.abs(p[0]-t);
                  if (d < bd) { bd = d; best = p; } });
                if (best) {
                  ctx.fillStyle = r.color;
                  ctx.beginPath();
                  ctx.arc(X(best[0]), Y(best[metric]), 3, 0, 7); ctx.fill();
                  lines.push({c:r.color, txt:r.label+': '+best[metric].toFixed(1)});
                }
              });
              const bw = 150, bh = 16*lines.length + 8;
              let bx = hoverX + 8;
              if (bx + bw > cv.width) bx = hoverX - bw - 8;
              ctx.fillStyle = 'rgba(255,255,255,0.92)';
              ctx.strokeStyle = '#ccc';
              ctx.fillRect(bx, PAD.t, bw, bh); ctx.strokeRect(bx, PAD.t, bw, bh);
              lines.forEach((l,i) => {
                ctx.fillStyle = l.c;
                ctx.fillText('\\u25CF', bx+6, PAD.t+16+i*16);
                ctx.fillStyle = '#222';
                ctx.fillText(l.txt, bx+20, PAD.t+16+i*16);
              });
            }

            cv.addEventListener('mousemove', e => {
              const rect = cv.getBoundingClientRect();
              hoverX = (e.clientX - rect.left) * (cv.width / rect.width);
              draw();
            });
            cv.addEventListener('mouseleave', () => { hoverX = null; draw(); });
            build();
            </script>
            </body>
            </html>
            """;
}
