package com.skplanet.tad.common;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class Rotate3dAnimation extends Animation {
	private final float fromDegrees;
	private final float toDegrees;
	private final float depth;
	private final boolean reverse;
	private final boolean rotateAroundY;
	private float centerX;
	private float centerY;
	private Camera camera;

	/**
	 * Creates a new 3D rotation on the Y or X axis. The rotation is defined by
	 * its start angle and its end angle. Both angles are in degrees. The
	 * rotation is performed around the center of the view.
	 * 
	 * @param fromDegrees
	 *            the start angle of the 3D rotation
	 * @param toDegrees
	 *            the end angle of the 3D rotation
	 * @param depth
	 *            the amount of translation on the Z axis
	 * @param reverse
	 *            true if the translation should be reversed, false otherwise
	 * @param rotateAroundY
	 *            true to rotate on the Y axis, false to rotate on the X axis
	 */
	public Rotate3dAnimation(float fromDegrees, float toDegrees, float depth,
			boolean reverse, boolean rotateAroundY) {
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.depth = depth;
		this.reverse = reverse;
		this.rotateAroundY = rotateAroundY;
	}

	@Override
	public void initialize(int width, int height, int parentWidth,
			int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// The center is in the view's own coordinates and is used as the pivot in
		// applyTransformation.
		centerX = width / 2.0f;
		centerY = height / 2.0f;
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		final float fromDegrees = this.fromDegrees;
		// Linear interpolation of the angle. For example, from 0 to 90 at interpolatedTime 0.5
		// gives 45.
		final float degrees = fromDegrees
				+ (toDegrees - fromDegrees) * interpolatedTime;

		final float centerX = this.centerX;
		final float centerY = this.centerY;
		final Camera camera = this.camera;

		final Matrix matrix = t.getMatrix();

		// save and restore reset the camera after each frame, so translations and rotations do not
		// build up across frames.
		camera.save();
		// With reverse, the Z offset grows from 0 to depth over the animation. Without it, the
		// offset starts at depth and falls to 0.
		if (reverse) {
			camera.translate(0.0f, 0.0f, depth * interpolatedTime);
		} else {
			camera.translate(0.0f, 0.0f, depth * (1.0f - interpolatedTime));
		}
		if (rotateAroundY) {
			camera.rotateY(degrees);
		} else {
			camera.rotateX(degrees);
		}
		camera.getMatrix(matrix);
		camera.restore();

		// Moves the view's center to the origin before the camera transform and back after it, so
		// the rotation turns about the center rather than the top-left corner.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
