// Stand-in for the outside headless-browser renderer that turns a chart page into a PNG: draws the chart data found in the page with java.awt (headless).
package headless;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Input: the export options the report code builds ({"options": {"content": page html}, "width",
 * "height", ...}); the page holds the call "var data = {chart data}; drawChart(...)". Output: a PNG
 * of that chart data at the given size. render() answers "" when the PNG was written, else the
 * error text, as the outside renderer does.
 */
public class ChartRenderer {

    /**
     * Unlike a headless browser, which would run the page's own script to draw the chart, this
     * stub reads only the object after the first "var data =" and draws it itself. That object's
     * categories and series become bars, lines, areas or a pie. The drawChart call, the page's
     * styles and any other markup have no effect on the PNG.
     */
    private static final Color[] PALETTE = {new Color(0x4e79a7), new Color(0xf28e2b), new Color(0xe15759), new Color(0x76b7b2),
        new Color(0x59a14f), new Color(0xedc948), new Color(0xb07aa1), new Color(0xff9da7), new Color(0x9c755f), new Color(0xbab0ac)};

    public static String render(JSONObject pngOption, String outputFile) {
        try {
            System.setProperty("java.awt.headless", "true"); // No I18N
            String content = pngOption.getJSONObject("options").getString("content"); // No I18N
            int start = content.indexOf("var data ="); // No I18N
            if (start < 0) {
                return "No chart data in the page"; // No I18N
            }
            JSONObject data = (JSONObject) new JSONTokener(content.substring(start + "var data =".length())).nextValue(); // No I18N
            int width = Integer.parseInt(pngOption.optString("width", "600")); // No I18N
            int height = Integer.parseInt(pngOption.optString("height", "400")); // No I18N
            BufferedImage image = draw(data, width, height);
            File out = new File(outputFile);
            if (out.getParentFile() != null) {
                out.getParentFile().mkdirs();
            }
            ImageIO.write(image, "png", out); // No I18N
            return ""; // No I18N
        } catch (Exception e) {
            return "Chart rendering failed: " + e; // No I18N
        }
    }

    static BufferedImage draw(JSONObject data, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
        JSONArray categories = data.optJSONArray("categories"); // No I18N
        JSONArray series = data.optJSONArray("series"); // No I18N
        if (categories == null || series == null || categories.length() == 0 || series.length() == 0) {
            g.setColor(Color.DARK_GRAY);
            g.drawString("No data", width / 2 - 20, height / 2); // No I18N
            g.dispose();
            return image;
        }
        String type = data.optString("type", "bar"); // No I18N
        if ("pie".equals(type)) { // No I18N
            drawPie(g, categories, series.getJSONObject(0).getJSONArray("values"), width, height); // No I18N
        } else {
            drawXY(g, type, categories, series, width, height, data.optString("x_label"), data.optString("y_label")); // No I18N
        }
        g.dispose();
        return image;
    }

    private static void drawPie(Graphics2D g, JSONArray categories, JSONArray values, int width, int height) {
        double total = 0;
        for (int i = 0; i < values.length(); i++) {
            total += Math.max(0, values.optDouble(i, 0));
        }
        int legendWidth = Math.min(width / 3, 200);
        int size = Math.min(width - legendWidth, height) - 20;
        int x = 10, y = (height - size) / 2;
        double angle = 90;
        for (int i = 0; i < values.length(); i++) {
            double value = Math.max(0, values.optDouble(i, 0));
            double arc = total == 0 ? 0 : 360 * value / total;
            g.setColor(PALETTE[i % PALETTE.length]);
            g.fillArc(x, y, size, size, (int) Math.round(angle), (int) -Math.round(arc));
            angle -= arc;
            legend(g, i, categories.optString(i) + " (" + format(value) + ")", width - legendWidth, 20); // No I18N
        }
    }

    private static void drawXY(Graphics2D g, String type, JSONArray categories, JSONArray series, int width, int height, String xLabel, String yLabel) {
        int legendWidth = series.length() > 1 ? Math.min(width / 4, 160) : 0;
        int left = 50, right = width - 15 - legendWidth, top = 25, bottom = height - 45;
        int n = categories.length();
        double max = 0;
        for (int c = 0; c < n; c++) {
            double stack = 0;
            for (int s = 0; s < series.length(); s++) {
                double v = series.getJSONObject(s).getJSONArray("values").optDouble(c, 0); // No I18N
                stack = "bar".equals(type) ? stack + v : Math.max(stack, v); // No I18N
            }
            max = Math.max(max, stack);
        }
        if (max <= 0) {
            max = 1;
        }
        g.setColor(Color.GRAY);
        g.drawLine(left, bottom, right, bottom);
        g.drawLine(left, top, left, bottom);
        for (int t = 0; t <= 4; t++) {
            int ty = bottom - (bottom - top) * t / 4;
            g.drawString(format(max * t / 4), 5, ty + 4);
        }
        g.drawString(xLabel, (left + right) / 2 - g.getFontMetrics().stringWidth(xLabel) / 2, height - 5);
        double slot = (double) (right - left) / n;
        for (int c = 0; c < n; c++) {
            String text = categories.optString(c);
            if (g.getFontMetrics().stringWidth(text) > slot - 2 && text.length() > 3) {
                text = text.substring(0, Math.max(1, (int) (slot / 7))) + ".."; // No I18N
            }
            g.setColor(Color.DARK_GRAY);
            g.drawString(text, (int) (left + slot * c + slot / 2 - g.getFontMetrics().stringWidth(text) / 2.0), bottom + 15);
        }
        double[] base = new double[n];
        for (int s = 0; s < series.length(); s++) {
            JSONArray values = series.getJSONObject(s).getJSONArray("values"); // No I18N
            Color color = PALETTE[s % PALETTE.length];
            Polygon area = new Polygon();
            int px = -1, py = -1;
            for (int c = 0; c < n; c++) {
                double v = values.optDouble(c, 0);
                if ("bar".equals(type)) { // No I18N
                    int barX = (int) (left + slot * c + slot * 0.15);
                    int barTop = bottom - (int) ((base[c] + v) / max * (bottom - top));
                    int barBottom = bottom - (int) (base[c] / max * (bottom - top));
                    g.setColor(color);
                    g.fillRect(barX, barTop, (int) Math.max(1, slot * 0.7), Math.max(0, barBottom - barTop));
                    base[c] += v;
                } else {
                    int cx = (int) (left + slot * c + slot / 2);
                    int cy = bottom - (int) (v / max * (bottom - top));
                    g.setColor(color);
                    g.setStroke(new BasicStroke(2f));
                    if (px >= 0) {
                        g.drawLine(px, py, cx, cy);
                    }
                    g.fillOval(cx - 3, cy - 3, 6, 6);
                    area.addPoint(cx, cy);
                    px = cx;
                    py = cy;
                }
            }
            if ("area".equals(type) && n > 0) { // No I18N
                area.addPoint(px, bottom);
                area.addPoint((int) (left + slot / 2), bottom);
                g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 80));
                g.fillPolygon(area);
            }
            if (legendWidth > 0) {
                legend(g, s, series.getJSONObject(s).optString("name"), right + 10, top); // No I18N
            }
        }
        g.setStroke(new BasicStroke(1f));
        g.setColor(Color.DARK_GRAY);
        g.drawString(yLabel, 5, 12);
    }

    private static void legend(Graphics2D g, int index, String text, int x, int top) {
        int y = top + index * 16;
        g.setColor(PALETTE[index % PALETTE.length]);
        g.fillRect(x, y, 10, 10);
        g.setColor(Color.DARK_GRAY);
        g.drawString(text, x + 14, y + 9);
    }

    private static String format(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format("%.2f", value); // No I18N
    }
}
