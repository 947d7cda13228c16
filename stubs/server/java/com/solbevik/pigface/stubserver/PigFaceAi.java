// Stand-in for the app's server: its pig-face AI, which counts pink pig-skin regions and matches faces by an average hash.
package com.solbevik.pigface.stubserver;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * No model can be had, so counting finds the separate pink regions of a photo (4-neighbour
 * connected components, specks under 0.2% of the picture left out), and a face is known again by
 * a 16x16 average hash whose Hamming distance to a registered one is small.
 */
class PigFaceAi {

    /** Larger photos are scaled down to this longer side before any work. */
    private static final int MAX_SIDE = 800;
    private static final double MIN_REGION_SHARE = 0.002;
    private static final int HASH_SIDE = 16;
    /** Largest Hamming distance, of 256 bits, that still counts as the same face. */
    static final int MATCH_DISTANCE = 24;

    /**
     * Pig skin: a light pink, red clearly above green, on a ground of any other colour.
     */
    static boolean isPigSkin(int argb) {
        int a = argb >>> 24, r = argb >> 16 & 255, g = argb >> 8 & 255, b = argb & 255;
        return a >= 128 && r > 200 && g > 130 && g < 215 && b > 150 && b < 225 && r - g > 20;
    }

    static int countPigs(BufferedImage image) {
        BufferedImage img = scaled(image);
        int w = img.getWidth(), h = img.getHeight();
        int[] rgb = img.getRGB(0, 0, w, h, null, 0, w);
        boolean[] seen = new boolean[w * h];
        int[] queue = new int[w * h];
        int minSize = Math.max(1, (int) Math.ceil(w * h * MIN_REGION_SHARE));
        int count = 0;
        for (int start = 0; start < rgb.length; start++) {
            if (seen[start] || !isPigSkin(rgb[start])) {
                continue;
            }
            int head = 0, tail = 0;
            queue[tail++] = start;
            seen[start] = true;
            while (head < tail) {
                int i = queue[head++], x = i % w, y = i / w;
                int[] next = {x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1, y > 0 ? i - w : -1, y < h - 1 ? i + w : -1};
                for (int n : next) {
                    if (n >= 0 && !seen[n] && isPigSkin(rgb[n])) {
                        seen[n] = true;
                        queue[tail++] = n;
                    }
                }
            }
            if (tail >= minSize) {
                count++;
            }
        }
        return count;
    }

    /**
     * 256-bit average hash: the grey mean of each of 16x16 cells, one bit per cell brighter than
     * the mean of all cells.
     */
    static long[] hash(BufferedImage image) {
        BufferedImage img = scaled(image);
        int w = img.getWidth(), h = img.getHeight();
        double[] sum = new double[HASH_SIDE * HASH_SIDE];
        int[] n = new int[sum.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = img.getRGB(x, y);
                int cell = (y * HASH_SIDE / h) * HASH_SIDE + x * HASH_SIDE / w;
                sum[cell] += 0.299 * (p >> 16 & 255) + 0.587 * (p >> 8 & 255) + 0.114 * (p & 255);
                n[cell]++;
            }
        }
        double mean = 0;
        for (int i = 0; i < sum.length; i++) {
            sum[i] = n[i] == 0 ? 0 : sum[i] / n[i];
            mean += sum[i] / sum.length;
        }
        long[] bits = new long[sum.length / 64];
        for (int i = 0; i < sum.length; i++) {
            if (sum[i] > mean) {
                bits[i / 64] |= 1L << (i % 64);
            }
        }
        return bits;
    }

    static int distance(long[] a, long[] b) {
        int d = 0;
        for (int i = 0; i < a.length; i++) {
            d += Long.bitCount(a[i] ^ b[i]);
        }
        return d;
    }

    private static BufferedImage scaled(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        if (Math.max(w, h) <= MAX_SIDE) {
            return img;
        }
        double f = (double) MAX_SIDE / Math.max(w, h);
        int sw = Math.max(1, (int) Math.round(w * f)), sh = Math.max(1, (int) Math.round(h * f));
        BufferedImage out = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, sw, sh, null);
        g.dispose();
        return out;
    }
}
