package com.allavel.client.core.map;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Which minimap markers are drawn, and where their labels go so none covers a marker or
 * another label. Pure map-space math, no game types.
 */
public final class RadarLayout {
    private RadarLayout() {}

    /**
     * The markers within {@code radiusBlocks} of (px, pz), nearest first, at most {@code max}.
     * The round map rotates, so its reach is a circle; the square map is north-up, so its reach
     * is a square (the larger of |dx| and |dz|). A new list; the input is left as it is.
     */
    public static List<MapMarker> select(List<MapMarker> markers, double px, double pz,
                                         double radiusBlocks, boolean round, int max) {
        List<MapMarker> out = new ArrayList<>();
        for (MapMarker m : markers) {
            double dx = m.x - px, dz = m.z - pz;
            boolean inside = round ? dx * dx + dz * dz <= radiusBlocks * radiusBlocks
                    : Math.max(Math.abs(dx), Math.abs(dz)) <= radiusBlocks;
            if (inside) out.add(m);
        }
        // List.sort is stable, so markers at equal distance keep their input order.
        out.sort(Comparator.comparingDouble(m -> (m.x - px) * (m.x - px) + (m.z - pz) * (m.z - pz)));
        return out.size() > max ? new ArrayList<>(out.subList(0, Math.max(0, max))) : out;
    }

    /**
     * Label top-left offsets {x, y} from the map centre, one per marker, or null where a label is
     * not drawn. {@code mx, my} are marker centres relative to the map centre, {@code lw} the label
     * widths (0 for a marker without a label), {@code lh} the common label height, {@code radius}
     * the usable half-size of the map and {@code markerHalf} the half-size of a marker's box.
     *
     * <p>Greedy in index order, so earlier (nearer) markers get their labels first. Each label
     * tries right of its marker, then left, above and below, and takes the first spot that stays
     * inside the map and overlaps no marker and no label placed before it. With markerHalf 5 and
     * a marker at (10, 0), a label 20x7 tries (16, -3) first.
     */
    public static int[][] placeLabels(int[] mx, int[] my, int[] lw, int lh, int radius, int markerHalf) {
        int n = mx.length;
        int[][] out = new int[n][];
        List<int[]> taken = new ArrayList<>(); // placed labels as {x, y, w, h}
        for (int i = 0; i < n; i++) {
            int w = lw[i];
            if (w <= 0) continue;
            int[][] candidates = {
                    { mx[i] + markerHalf + 1, my[i] - lh / 2 },
                    { mx[i] - markerHalf - 1 - w, my[i] - lh / 2 },
                    { mx[i] - w / 2, my[i] - markerHalf - 1 - lh },
                    { mx[i] - w / 2, my[i] + markerHalf + 1 },
            };
            for (int[] c : candidates) {
                if (fits(c[0], c[1], w, lh, radius, mx, my, markerHalf, taken)) {
                    out[i] = c;
                    taken.add(new int[] { c[0], c[1], w, lh });
                    break;
                }
            }
        }
        return out;
    }

    private static boolean fits(int x, int y, int w, int h, int radius, int[] mx, int[] my,
                                int markerHalf, List<int[]> taken) {
        if (x < -radius || y < -radius || x + w > radius || y + h > radius) return false;
        for (int j = 0; j < mx.length; j++) {
            // Marker boxes cover [m - half, m + half); labels may touch them but not overlap.
            if (overlaps(x, y, w, h, mx[j] - markerHalf, my[j] - markerHalf, 2 * markerHalf, 2 * markerHalf)) return false;
        }
        for (int[] t : taken) {
            if (overlaps(x, y, w, h, t[0], t[1], t[2], t[3])) return false;
        }
        return true;
    }

    private static boolean overlaps(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        return ax < bx + bw && bx < ax + aw && ay < by + bh && by < ay + ah;
    }
}
