/*
 * Finds faces in the luma of NV21 frames by sliding a Haar cascade, loaded once from XML, over a
 * turned and shrunk copy of the frame at growing scales. Accepted windows are merged into groups,
 * and the strongest groups are written with eye, nose and mouth points into the caller's Face
 * objects. The cascade and landmark data are fixed after construction, and each findFaces call
 * allocates its own buffers. destroy() only makes later calls find nothing.
 */
package com.prirotor.media;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds faces in NV21 frames with a Haar cascade (OpenCV's cascade-classifier XML) and places the
 * eyes, nose and mouth in each face with the landmark model of detect.md.
 */
public class FMFaceDetector {
    private static final String TAG = "FMFaceDetector";

    /**
     * Both files are looked up in the dataDir passed to the constructor.
     */
    private static final String CASCADE_FILE = "haarcascade_frontalface_alt.xml";
    private static final String LANDMARK_FILE = "detect.md";

    // frames are scanned at most this large on their shorter side
    private static final int WORK_SIZE = 480;
    /**
     * Each pass multiplies the window scale by this, giving scales 1, 1.1, 1.21 and so on.
     */
    private static final float SCALE_FACTOR = 1.1f;
    // a face needs more than this many overlapping windows
    private static final int MIN_NEIGHBORS = 3;
    /**
     * A fraction of window size, used as the edge tolerance in similar() and as the containment
     * margin in group().
     */
    private static final float GROUP_EPS = 0.2f;

    /**
     * Filled in place by findFaces; the getters copy into caller objects, so one Face can be
     * reused across calls.
     */
    public static class Face {
        private final RectF mRect = new RectF();
        private final PointF mLeftEye = new PointF();
        private final PointF mRightEye = new PointF();
        private final PointF mNose = new PointF();
        private final PointF mMouth = new PointF();
        /**
         * Set to n / (n + 8) for a group of n windows, for example 4 giving 0.33 and 24 giving
         * 0.75; it stays below 1.
         */
        private float mConfidence;

        public void getRect(RectF rect) {
            rect.set(mRect);
        }

        public void getLeftEye(PointF p) {
            p.set(mLeftEye);
        }

        public void getRightEye(PointF p) {
            p.set(mRightEye);
        }

        public void getNose(PointF p) {
            p.set(mNose);
        }

        public void getMouth(PointF p) {
            p.set(mMouth);
        }

        public float confidence() {
            return mConfidence;
        }
    }

    private final int mMaxFaces;

    /**
     * Taken from the first width and height elements only.
     */
    private int mWindowWidth;
    private int mWindowHeight;

    // stages: their threshold and the range of their stumps
    private final List<Float> mStageThresholds = new ArrayList<Float>();
    /**
     * Each stage's end index into the stump arrays; the ends are cumulative, so stage i covers the
     * stumps from the previous end, or 0, up to its own end.
     */
    private final List<Integer> mStageEnds = new ArrayList<Integer>();

    // stumps: feature index, threshold, value below and value above
    private int[] mStumpFeature = new int[0];
    /**
     * These arrays are parallel and indexed by stump; loadCascade fills them after parsing.
     */
    private float[] mStumpThreshold = new float[0];
    private float[] mStumpLeft = new float[0];
    private float[] mStumpRight = new float[0];

    // features: up to three rects each, x y w h weight
    private final List<float[]> mFeatures = new ArrayList<float[]>();

    // landmark model: left eye, right eye, nose, mouth as x, y fractions of the face rect
    private final float[] mLandmarks = new float[8];

    /**
     * Volatile so a destroy() on another thread is seen by the next findFaces; a call already
     * running completes.
     */
    private volatile boolean mDestroyed;

    public FMFaceDetector(Context context, String dataDir, int maxFaces) {
        mMaxFaces = maxFaces;
        // IO and XML failures become IllegalStateException; a NumberFormatException from a
        // malformed number propagates unchanged.
        try {
            loadCascade(new File(dataDir, CASCADE_FILE));
            loadLandmarks(new File(dataDir, LANDMARK_FILE));
        } catch (IOException | XmlPullParserException e) {
            throw new IllegalStateException("can't load face detector data: " + e.getMessage(), e);
        }
        Log.i(TAG, String.format("cascade %dx%d, %d stages, %d stumps, %d features", mWindowWidth,
                mWindowHeight, mStageEnds.size(), mStumpFeature.length, mFeatures.size()));
    }

    private void loadCascade(File file) throws IOException, XmlPullParserException {
        List<float[]> stumps = new ArrayList<float[]>();
        float[] stump = null;
        float[] feature = null;
        // The element whose text is being read; it is cleared at every end tag so text after a
        // closed child is not given to its parent.
        String tag = null;

        try (InputStream in = new FileInputStream(file)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT;
                    type = parser.next()) {
                if (type == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if (tag.equals("rects")) {
                        // Features are numbered in file order, and this is the index a stump's
                        // feature number refers to.
                        feature = new float[16];
                        mFeatures.add(feature);
                    } else if (tag.equals("tilted")) {
                        throw new XmlPullParserException("tilted features are not supported");
                    }
                } else if (type == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("rects")) {
                        feature = null;
                    } else if (parser.getName().equals("weakClassifiers")) {
                        // The end of a weakClassifiers element closes a stage at the current stump
                        // count.
                        mStageEnds.add(stumps.size());
                    }
                    tag = null;
                } else if (type == XmlPullParser.TEXT && tag != null && !parser.isWhitespace()) {
                    String text = parser.getText();
                    if (feature != null) {
                        // x y w h weight, the count of rects kept in the last slot
                        int rects = (int) feature[15];
                        // Each rect's five numbers go into the next free group of five slots.
                        System.arraycopy(numbers(text), 0, feature, rects * 5, 5);
                        feature[15] = rects + 1;
                    } else if (tag.equals("width") && mWindowWidth == 0) {
                        mWindowWidth = (int) numbers(text)[0];
                    } else if (tag.equals("height") && mWindowHeight == 0) {
                        mWindowHeight = (int) numbers(text)[0];
                    } else if (tag.equals("stageThreshold")) {
                        mStageThresholds.add(numbers(text)[0]);
                    } else if (tag.equals("internalNodes")) {
                        // Only the third and fourth numbers are used, as feature index and
                        // threshold; the leaf values arrive later.
                        float[] v = numbers(text);
                        stump = new float[] {v[2], v[3], 0, 0};
                        stumps.add(stump);
                    } else if (tag.equals("leafValues")) {
                        float[] v = numbers(text);
                        // These fill the most recent stump, so a leafValues element must follow
                        // its internalNodes.
                        stump[2] = v[0];
                        stump[3] = v[1];
                    }
                }
            }
        }

        // Copied into primitive arrays, which the scanning loop indexes once per stump for every
        // window.
        int n = stumps.size();
        mStumpFeature = new int[n];
        mStumpThreshold = new float[n];
        mStumpLeft = new float[n];
        mStumpRight = new float[n];
        for (int i = 0; i < n; i++) {
            float[] s = stumps.get(i);
            mStumpFeature[i] = (int) s[0];
            mStumpThreshold[i] = s[1];
            mStumpLeft[i] = s[2];
            mStumpRight[i] = s[3];
        }
        // The height is not part of this check; a file with no stage or no feature is rejected.
        if (mWindowWidth == 0 || mStageEnds.isEmpty() || mFeatures.isEmpty()) {
            throw new XmlPullParserException("no cascade in " + file);
        }
    }

    private static float[] numbers(String text) {
        // Splits on runs of whitespace; parseFloat throws on any token that is not a number.
        String[] parts = text.trim().split("\\s+");
        float[] v = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            v[i] = Float.parseFloat(parts[i]);
        }
        return v;
    }

    /**
     * Reads "name x y" lines for left_eye, right_eye, nose and mouth; # starts a comment.
     */
    private void loadLandmarks(File file) throws IOException {
        // The array position gives the landmark index that place() reads; a later line with the
        // same name overwrites an earlier one, and unknown names or lines without exactly three
        // tokens are ignored.
        String[] names = {"left_eye", "right_eye", "nose", "mouth"};
        boolean[] found = new boolean[names.length];
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split("\\s+");
                for (int i = 0; i < names.length; i++) {
                    if (parts.length == 3 && parts[0].equals(names[i])) {
                        mLandmarks[i * 2] = Float.parseFloat(parts[1]);
                        mLandmarks[i * 2 + 1] = Float.parseFloat(parts[2]);
                        found[i] = true;
                    }
                }
            }
        }
        // All four landmarks must appear, otherwise construction fails.
        for (int i = 0; i < names.length; i++) {
            if (!found[i]) {
                throw new IOException("no " + names[i] + " in " + file);
            }
        }
    }

    /**
     * Finds up to maxFaces faces in the frame's luma turned clockwise by rotate degrees, in the
     * coordinates of the turned frame, strongest first. Null slots of faces are filled.
     */
    public int findFaces(byte[] nv21, int w, int h, int rotate, Face[] faces) {
        // After destroy() nothing is found and faces is left untouched.
        if (mDestroyed) {
            return 0;
        }
        boolean sideways = rotate % 180 != 0;
        int tw = sideways ? h : w;
        int th = sideways ? w : h;
        // f never drops below 1, so frames are only shrunk. Example: 1280x720 at rotate 0 gives f
        // 1.5 and a 853x480 work image; 640x480 at 90 gives f 1 and 480x640.
        float f = Math.max(1f, Math.min(tw, th) / (float) WORK_SIZE);
        int ww = (int) (tw / f);
        int wh = (int) (th / f);

        int[] image = turn(nv21, w, h, rotate, f, ww, wh);
        // The integral images have an extra zero row and column, so any rectangle's sum takes four
        // lookups; cell (y+1, x+1) holds the sum of rows 0..y and columns 0..x.
        int stride = ww + 1;
        int[] sum = new int[stride * (wh + 1)];
        // Double because squared sums overflow int: 480 x 640 pixels at 255 squared is about 2e10.
        double[] sqsum = new double[stride * (wh + 1)];
        for (int y = 0; y < wh; y++) {
            int rowSum = 0;
            double rowSq = 0;
            for (int x = 0; x < ww; x++) {
                int p = image[y * ww + x];
                rowSum += p;
                rowSq += p * p;
                sum[(y + 1) * stride + x + 1] = sum[y * stride + x + 1] + rowSum;
                sqsum[(y + 1) * stride + x + 1] = sqsum[y * stride + x + 1] + rowSq;
            }
        }

        List<float[]> hits = new ArrayList<float[]>();
        // Scales run until the window no longer fits; for example, a 20-pixel window in a 480-wide
        // image gives 34 passes, the largest just under 24.
        for (float s = 1f; s * mWindowWidth <= ww && s * mWindowHeight <= wh; s *= SCALE_FACTOR) {
            scan(sum, sqsum, stride, ww, wh, s, hits);
        }

        List<float[]> groups = group(hits);
        // Limited by the groups found, mMaxFaces and the array length; slots past count keep their
        // old contents.
        int count = Math.min(Math.min(groups.size(), mMaxFaces), faces.length);
        for (int i = 0; i < count; i++) {
            float[] g = groups.get(i);
            if (faces[i] == null) {
                faces[i] = new Face();
            }
            Face face = faces[i];
            // Group rects are in work pixels, so multiplying by f maps them back to the turned
            // frame.
            face.mRect.set(g[0] * f, g[1] * f, (g[0] + g[2]) * f, (g[1] + g[3]) * f);
            place(face.mRect, 0, face.mLeftEye);
            place(face.mRect, 1, face.mRightEye);
            place(face.mRect, 2, face.mNose);
            place(face.mRect, 3, face.mMouth);
            face.mConfidence = g[4] / (g[4] + 8f);
        }
        return count;
    }

    /**
     * Example: a rect with left 100, width 200 and an x fraction of 0.3 gives x 160.
     */
    private void place(RectF rect, int landmark, PointF p) {
        p.set(rect.left + rect.width() * mLandmarks[landmark * 2],
                rect.top + rect.height() * mLandmarks[landmark * 2 + 1]);
    }

    /**
     * The luma turned clockwise, averaged down by f into ww x wh.
     */
    private static int[] turn(byte[] nv21, int w, int h, int rotate, float f, int ww, int wh) {
        // Each source luma byte, read unsigned from the first w*h bytes of NV21, is added to the
        // work cell its turned position falls in, and each cell is averaged at the end.
        int[] total = new int[ww * wh];
        int[] count = new int[ww * wh];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int u;
                int v;
                switch (rotate) {
                    case 90:
                        // At 90 degrees the source point (x, y) moves to (h-1-y, x); for a 4x3
                        // frame, the top-left pixel lands at the top-right of the 3x4 result.
                        u = h - 1 - y;
                        v = x;
                        break;
                    case 180:
                        u = w - 1 - x;
                        v = h - 1 - y;
                        break;
                    case 270:
                        u = y;
                        v = w - 1 - x;
                        break;
                    default:
                        u = x;
                        v = y;
                        break;
                }
                // Truncation can reach ww or wh: with tw 1282 and f 1.5, ww is 854 and u 1281 maps
                // to 854, so the last cell absorbs it.
                int cx = Math.min((int) (u / f), ww - 1);
                int cy = Math.min((int) (v / f), wh - 1);
                total[cy * ww + cx] += nv21[y * w + x] & 0xff;
                count[cy * ww + cx]++;
            }
        }
        for (int i = 0; i < total.length; i++) {
            // A cell that received no pixel stays 0 rather than dividing by zero.
            total[i] = count[i] == 0 ? 0 : total[i] / count[i];
        }
        return total;
    }

    /**
     * Runs the cascade over every window of one scale and adds the accepted ones to hits.
     */
    private void scan(int[] sum, double[] sqsum, int stride, int ww, int wh, float s,
            List<float[]> hits) {
        int winW = Math.round(mWindowWidth * s);
        int winH = Math.round(mWindowHeight * s);
        // the variance is taken inside a one-pixel border, as the cascade was trained
        int eqX = Math.round(s);
        int eqW = Math.round((mWindowWidth - 2) * s);
        int eqH = Math.round((mWindowHeight - 2) * s);
        // One over the inner area, which turns the box sums into a mean and a mean of squares and
        // puts the feature weights on the same per-area footing.
        double weightScale = 1.0 / (eqW * eqH);

        // each feature's rects scaled to this window, as corner offsets, with weights that keep
        // the feature's sum at zero over a flat window
        int nf = mFeatures.size();
        int[][] corners = new int[nf][];
        float[][] weights = new float[nf][];
        for (int i = 0; i < nf; i++) {
            float[] r = mFeatures.get(i);
            int rects = (int) r[15];
            corners[i] = new int[rects * 4];
            weights[i] = new float[rects];
            double area0 = 0;
            double sum0 = 0;
            for (int k = 0; k < rects; k++) {
                int x = Math.round(r[k * 5] * s);
                int y = Math.round(r[k * 5 + 1] * s);
                // rounding must not reach past the window
                int rw = Math.min(Math.round(r[k * 5 + 2] * s), winW - x);
                int rh = Math.min(Math.round(r[k * 5 + 3] * s), winH - y);
                // The top-left, top-right, bottom-left and bottom-right offsets in the integral
                // image, relative to the window's top-left.
                corners[i][k * 4] = y * stride + x;
                corners[i][k * 4 + 1] = y * stride + x + rw;
                corners[i][k * 4 + 2] = (y + rh) * stride + x;
                corners[i][k * 4 + 3] = (y + rh) * stride + x + rw;
                weights[i][k] = (float) (r[k * 5 + 4] * weightScale);
                if (k == 0) {
                    area0 = rw * rh;
                } else {
                    sum0 += weights[i][k] * rw * rh;
                }
            }
            // The first rect's weight is replaced so the weighted areas cancel after rounding.
            // Example: if rect 0 has area 72 and rect 1 has area 36 with weight 2 times
            // weightScale, weight 0 becomes minus weightScale.
            weights[i][0] = (float) (-sum0 / area0);
        }

        // The stride is 2s up to scale 2 and s beyond it, never below 1: scale 1 gives 2, 1.5
        // gives 3, and 2.14 gives 2.
        int step = Math.max(1, Math.round(s <= 2 ? 2 * s : s));
        int eqTopLeft = eqX * stride + eqX;
        int eqTopRight = eqTopLeft + eqW;
        int eqBottomLeft = eqTopLeft + eqH * stride;
        int eqBottomRight = eqBottomLeft + eqW;
        for (int y = 0; y + winH <= wh; y += step) {
            for (int x = 0; x + winW <= ww; x += step) {
                int base = y * stride + x;
                double mean = (sum[base + eqBottomRight] - sum[base + eqTopRight]
                        - sum[base + eqBottomLeft] + sum[base + eqTopLeft]) * weightScale;
                double sq = (sqsum[base + eqBottomRight] - sqsum[base + eqTopRight]
                        - sqsum[base + eqBottomLeft] + sqsum[base + eqTopLeft]) * weightScale;
                double norm = sq - mean * mean;
                // The standard deviation is taken from the mean of squares minus the squared mean;
                // a flat window, where this is not positive, uses 1.
                norm = norm > 0 ? Math.sqrt(norm) : 1;
                if (accepts(sum, base, norm, corners, weights)) {
                    // Hits are stored in work-image pixels as x, y, w, h.
                    hits.add(new float[] {x, y, winW, winH});
                }
            }
        }
    }

    /**
     * The stump index carries over from one stage to the next because stage ends are cumulative;
     * the window is rejected at the first stage whose sum falls short.
     */
    private boolean accepts(int[] sum, int base, double norm, int[][] corners, float[][] weights) {
        int stump = 0;
        for (int stage = 0; stage < mStageEnds.size(); stage++) {
            double stageSum = 0;
            for (int end = mStageEnds.get(stage); stump < end; stump++) {
                int feature = mStumpFeature[stump];
                int[] c = corners[feature];
                float[] wt = weights[feature];
                double value = 0;
                for (int k = 0; k < wt.length; k++) {
                    value += wt[k] * (sum[base + c[k * 4 + 3]] - sum[base + c[k * 4 + 1]]
                            - sum[base + c[k * 4 + 2]] + sum[base + c[k * 4]]);
                }
                // The stump threshold is scaled by the window's standard deviation, which equals
                // normalising the feature value for contrast.
                stageSum += value < mStumpThreshold[stump] * norm
                        ? mStumpLeft[stump] : mStumpRight[stump];
            }
            if (stageSum < mStageThresholds.get(stage)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Merges similar windows into one averaged rect each {x, y, w, h, windows}, drops groups with
     * too few windows and groups inside a larger, stronger one; strongest first.
     */
    private static List<float[]> group(List<float[]> hits) {
        // Every pair is compared, and groups are the connected components of the similarity links,
        // so two windows can share a group without being similar to each other.
        int n = hits.size();
        int[] parent = new int[n];
        for (int i = 0; i < n; i++) {
            parent[i] = i;
            for (int j = 0; j < i; j++) {
                if (similar(hits.get(i), hits.get(j))) {
                    int a = root(parent, i);
                    int b = root(parent, j);
                    // Roots are joined without path compression, so root() may walk a long chain.
                    parent[a] = b;
                }
            }
        }

        List<float[]> groups = new ArrayList<float[]>();
        float[][] byRoot = new float[n][];
        for (int i = 0; i < n; i++) {
            int r = root(parent, i);
            // Groups are listed in the order of their first member.
            if (byRoot[r] == null) {
                byRoot[r] = new float[5];
                groups.add(byRoot[r]);
            }
            float[] hit = hits.get(i);
            for (int k = 0; k < 4; k++) {
                byRoot[r][k] += hit[k];
            }
            byRoot[r][4]++;
        }

        List<float[]> kept = new ArrayList<float[]>();
        for (float[] g : groups) {
            // With MIN_NEIGHBORS at 3, a group needs at least four windows.
            if (g[4] > MIN_NEIGHBORS) {
                for (int k = 0; k < 4; k++) {
                    g[k] /= g[4];
                }
                kept.add(g);
            }
        }

        List<float[]> faces = new ArrayList<float[]>();
        for (float[] g : kept) {
            boolean inside = false;
            for (float[] o : kept) {
                float dx = o[2] * GROUP_EPS;
                float dy = o[3] * GROUP_EPS;
                // g is dropped when a wider group with at least as many windows contains it,
                // allowing a margin of 20 percent of that group's size. Example: o at (100, 100,
                // 50, 50) has a margin of 10, so g at (95, 105, 30, 30) counts as inside.
                if (o != g && o[2] > g[2] && o[4] >= g[4]
                        && g[0] >= o[0] - dx && g[1] >= o[1] - dy
                        && g[0] + g[2] <= o[0] + o[2] + dx && g[1] + g[3] <= o[1] + o[3] + dy) {
                    inside = true;
                }
            }
            if (!inside) {
                faces.add(g);
            }
        }
        // Sorted by window count in descending order; Collections.sort is stable, so ties keep
        // their order.
        Collections.sort(faces, (a, b) -> Float.compare(b[4], a[4]));
        return faces;
    }

    private static int root(int[] parent, int i) {
        while (parent[i] != i) {
            i = parent[i];
        }
        return i;
    }

    private static boolean similar(float[] a, float[] b) {
        // The tolerance is 0.2 times the mean of the smaller width and the smaller height; two
        // 40x40 windows match when every edge is within 8.
        float delta = GROUP_EPS * (Math.min(a[2], b[2]) + Math.min(a[3], b[3])) * 0.5f;
        return Math.abs(a[0] - b[0]) <= delta && Math.abs(a[1] - b[1]) <= delta
                && Math.abs(a[0] + a[2] - b[0] - b[2]) <= delta
                && Math.abs(a[1] + a[3] - b[1] - b[3]) <= delta;
    }

    /**
     * After this no face is found.
     */
    public void destroy() {
        // Only sets the flag; the cascade data stays loaded.
        mDestroyed = true;
    }
}
