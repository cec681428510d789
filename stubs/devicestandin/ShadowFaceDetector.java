// Device stand-in for android.media.FaceDetector, whose native engine Robolectric lacks (there it
// finds no face). A Robolectric shadow, listed in robolectric.properties: each connected blob of
// skin-toned pixels of at least 1% of the image is a face, largest first.
package devicestandin;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(FaceDetector.class)
public class ShadowFaceDetector {
	@RealObject
	private FaceDetector realDetector;

	/**
	 * Fills faces with the blobs, largest first: the eye midpoint a little above the blob's
	 * centre, the eyes 0.4 of its width apart, confidence 0.5. Returns how many it filled.
	 */
	@Implementation
	protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] px = new int[w * h];
		bitmap.getPixels(px, 0, w, 0, 0, w, h);
		boolean[] seen = new boolean[w * h];
		int[] queue = new int[w * h];
		List<int[]> blobs = new ArrayList<int[]>(); // {area, minX, minY, maxX, maxY}
		for (int start = 0; start < w * h; start++) {
			if (seen[start] || !isSkin(px[start])) {
				continue;
			}
			int[] b = {0, w, h, -1, -1};
			int head = 0, tail = 0;
			queue[tail++] = start;
			seen[start] = true;
			while (head < tail) {
				int p = queue[head++], x = p % w, y = p / w;
				b[0]++;
				b[1] = Math.min(b[1], x);
				b[2] = Math.min(b[2], y);
				b[3] = Math.max(b[3], x);
				b[4] = Math.max(b[4], y);
				int[] next = {x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, y > 0 ? p - w : -1, y < h - 1 ? p + w : -1};
				for (int q : next) {
					if (q >= 0 && !seen[q] && isSkin(px[q])) {
						seen[q] = true;
						queue[tail++] = q;
					}
				}
			}
			if (b[0] >= w * h / 100) {
				blobs.add(b);
			}
		}
		blobs.sort((a, b) -> b[0] - a[0]);
		int n = Math.min(blobs.size(), faces.length);
		for (int i = 0; i < n; i++) {
			int[] b = blobs.get(i);
			float bw = b[3] - b[1] + 1, bh = b[4] - b[2] + 1;
			faces[i] = newFace((b[1] + b[3]) / 2f, (b[2] + b[4]) / 2f - bh * 0.1f, 0.4f * bw, 0.5f);
		}
		return n;
	}

	/** A common RGB rule for skin tones. */
	static boolean isSkin(int c) {
		int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
		int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
		return r > 95 && g > 40 && b > 20 && max - min > 15 && r - g > 15 && r > b;
	}

	/** Face has only a private constructor and private fields, which the native engine fills. */
	private FaceDetector.Face newFace(float x, float y, float eyesDistance, float confidence) {
		try {
			Constructor<FaceDetector.Face> c = FaceDetector.Face.class.getDeclaredConstructor(FaceDetector.class);
			c.setAccessible(true);
			FaceDetector.Face face = c.newInstance(realDetector);
			set(face, "mMidPointX", x);
			set(face, "mMidPointY", y);
			set(face, "mEyesDist", eyesDistance);
			set(face, "mConfidence", confidence);
			return face;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void set(Object o, String name, float v) throws ReflectiveOperationException {
		Field f = FaceDetector.Face.class.getDeclaredField(name);
		f.setAccessible(true);
		f.setFloat(o, v);
	}
}
