/* M3G stand-in (see Object3D): a 4x4 row-major matrix with the operations the game calls. */
package javax.microedition.m3g;

public class Transform {
	private final float[] m = new float[16];

	public Transform() {
		setIdentity();
	}

	public void setIdentity() {
		for (int i = 0; i < 16; i++)
			m[i] = i % 5 == 0 ? 1.0f : 0.0f;
	}

	public void set(float[] matrix) {
		System.arraycopy(matrix, 0, m, 0, 16);
	}

	public void postTranslate(float tx, float ty, float tz) {
		postMultiply(new float[] { 1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1 });
	}

	public void postScale(float sx, float sy, float sz) {
		postMultiply(new float[] { sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1 });
	}

	/** Rotates by angle degrees about the axis (ax, ay, az), counter-clockwise looking down it. */
	public void postRotate(float angle, float ax, float ay, float az) {
		float len = (float)Math.sqrt(ax * ax + ay * ay + az * az);
		// Unlike M3G, which throws IllegalArgumentException for a zero axis with a nonzero angle,
		// this stub ignores the rotation.
		if (angle == 0.0f || len == 0.0f)
			return;
		ax /= len;
		ay /= len;
		az /= len;
		float c = (float)Math.cos(Math.toRadians(angle));
		float s = (float)Math.sin(Math.toRadians(angle));
		float t = 1.0f - c;
		postMultiply(new float[] {
			t * ax * ax + c, t * ax * ay - s * az, t * ax * az + s * ay, 0,
			t * ax * ay + s * az, t * ay * ay + c, t * ay * az - s * ax, 0,
			t * ax * az - s * ay, t * ay * az + s * ax, t * az * az + c, 0,
			0, 0, 0, 1 });
	}

	private void postMultiply(float[] b) {
		float[] r = new float[16];
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				for (int k = 0; k < 4; k++)
					r[i * 4 + j] += m[i * 4 + k] * b[k * 4 + j];
		set(r);
	}
}
