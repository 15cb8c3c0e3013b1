/*
 * Builds the enter and exit view animations for an ad view. The two public factory methods map an
 * AdView.AnimationType to one of the private builders, then set fill flags: an incoming view holds
 * its first frame until it starts, and an outgoing view holds its last frame after it ends. Each
 * builder makes a fresh Animation, sets its duration, attaches the caller's listener and returns
 * it, so every call yields a new object and the in and out animations can run on two views at
 * once. A type with no matching case gets a zero-length animation that leaves the view unchanged.
 */
package com.skplanet.tad.common;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.skplanet.tad.AdView;

public class AnimationFactory {

	/**
	 * Lists an In and an Out name for each effect plus None; the factory methods in this class
	 * switch on AdView.AnimationType, not on this enum.
	 */
	public static enum AnimationStyle {
		None, FadeIn, FadeOut, ZoomIn, ZoomOut, SlideInFromRightToLeft, SlideOutFromRightToLeft, SlideInFromLeftToRight, SlideOutFromLeftToRight, SlideInFromBottomToTop, SlideOutFromBottomToTop, SlideInFromTopToBottom, SlideOutFromTopToBottom, FlipInHorizontal, FlipOutHorizontal, FlipInVertical, FlipOutVertical,
	}

	/**
	 * Creates the in animation for the given type.
	 * 
	 * @param animationType
	 * @param listener
	 * @return
	 */
	public static Animation createInAnimation(AdView.AnimationType animationType, AnimationListener listener) {
		Animation animation = null;

		// A null animationType throws NullPointerException here, since a switch on an enum reads
		// its ordinal.
		switch (animationType) {
		
		case FADE:
			animation = createFadeInAnimation(listener);
			break;
		case ZOOM:
			animation = createZoomInAnimation(listener);
			break;
		case ROTATE:
			animation = createRotateInAnimation(listener);
			break;
		case SLIDE_FROM_LEFT_TO_RIGHT:
			animation = createSlideInFromLeftToRight(listener);
			break;
		case SLIDE_FROM_RIGHT_TO_LEFT:
			animation = createSlideInFromRightToLeft(listener);
			break;
		case SLIDE_FROM_TOP_TO_BOTTOM:
			animation = createSlideInFromTopToBottom(listener);
			break;
		case SLIDE_FROM_BOTTOM_TO_TOP:
			animation = createSlideInFromBottomToTop(listener);
			break;
		case FLIP_HORIZONTAL:
			animation = createFlipInHorizontal(listener);
			// The 1000 ms start offset equals the 1000 ms duration of the matching out animation,
			// so if both are started together the new view begins to flip just as the old one
			// finishes; the same holds for the three cases below.
			animation.setStartOffset(1000);
			break;
		case FLIP_VERTICAL: 
			animation = createFlipInVertical(listener);
			animation.setStartOffset(1000);
			break;
		case ROTATE3D_180_HORIZONTAL:
			animation = createRotate3dInHorizontal(listener);
			animation.setStartOffset(1000);
			break;
		case ROTATE3D_180_VERTICAL:
			animation = createRotate3dInVertical(listener);
			animation.setStartOffset(1000);
			break;
		default:
			// Returns a no-op animation instead of null, so callers need no null check and still
			// get the listener attached.
			animation = createNoneAnimation(listener);
			break;
		}

		if (animation != null) {
			// With fill enabled, fillBefore true applies the first frame during any start offset,
			// so a flip-in view stays collapsed instead of showing at full size for that second;
			// fillAfter false drops the transform when done, leaving the view at its laid-out
			// position and opacity.
			animation.setFillEnabled(true);
			animation.setFillAfter(false);
			animation.setFillBefore(true);
		}

		return animation;
	}
	
	/**
	 * Creates the out animation for the given type; it keeps its end state.
	 * 
	 * @param animationType
	 * @param listener
	 * @return
	 */
	public static Animation createOutAnimation(AdView.AnimationType animationType, AnimationListener listener) {
		Animation animation = null;

		switch (animationType) {
		
		case FADE:
			animation = createFadeOutAnimation(listener);
			break;
		case ZOOM:
			animation = createZoomOutAnimation(listener);
			break;
		case ROTATE:
			animation = createRotateOutAnimation(listener);
			break;
		case SLIDE_FROM_LEFT_TO_RIGHT:
			animation = createSlideOutFromLeftToRight(listener);
			break;
		case SLIDE_FROM_RIGHT_TO_LEFT:
			animation = createSlideOutFromRightToLeft(listener);
			break;
		case SLIDE_FROM_TOP_TO_BOTTOM:
			animation = createSlideOutFromTopToBottom(listener);
			break;
		case SLIDE_FROM_BOTTOM_TO_TOP:
			animation = createSlideOutFromBottomToTop(listener);
			break;
		case FLIP_HORIZONTAL:
			animation = createFlipOutHorizontal(listener);
			break;
		case FLIP_VERTICAL:
			animation = createFlipOutVertical(listener);
			break;
		case ROTATE3D_180_HORIZONTAL:
			animation = createRotate3dOutHorizontal(listener);
			break;
		case ROTATE3D_180_VERTICAL:
			animation = createRotate3dOutVertical(listener);
			break;
		default:
			animation = createNoneAnimation(listener);
			break;
		}
		
		if (animation != null) {
			animation.setFillEnabled(true);
			// fillAfter true keeps the last frame after the end, so a faded, shrunk or slid-out
			// view stays invisible or off its slot until the animation is cleared; fillBefore
			// false applies nothing before the start.
			animation.setFillAfter(true);
			animation.setFillBefore(false);
		}
		
		return animation;
	}

	private static Animation createNoneAnimation(AnimationListener listener) {
		// Alpha from 1 to 1 over 0 ms changes nothing on screen but is still a real Animation that
		// carries the listener.
		AlphaAnimation animation = new AlphaAnimation(1.0f, 1.0f);
		animation.setDuration(0);
		animation.setAnimationListener(listener);
		return animation;
	}

	/**
	 * Fade In
	 * 
	 * @param listener
	 */
	private static Animation createFadeInAnimation(AnimationListener listener) {
		// Opacity goes from 0 to 1 over 2000 ms; with no interpolator set, Android's default
		// accelerate-decelerate curve gives alpha 0.5 at 1000 ms.
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(2000L);
		animation.setAnimationListener(listener);
		return animation;
	}

	/**
	 * 
	 * Fade Out
	 * 
	 * @param listener
	 */
	private static Animation createFadeOutAnimation(AnimationListener listener) {
		// Mirror of the fade-in: opacity falls from 1 to 0 over the same 2000 ms.
		Animation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(2000L);
		animation.setAnimationListener(listener);
		return animation;
	}

	/**
	 * 
	 * Zoom In
	 * 
	 * @param listener
	 */
	private static Animation createZoomInAnimation(AnimationListener listener) {
		// AnimationSet(true) makes the children share the set's interpolator, and the 2000 ms
		// duration set on the set below applies to each child, so the fade and scale move in step.
		AnimationSet animationSet = new AnimationSet(true);
		// Example: a 200 px wide view starts drawn 300 px wide, centered on its middle, and
		// shrinks to 200 px while fading in.
		animationSet.addAnimation(new AlphaAnimation(0.0f, 1.0f));

		// from xScale/yScale 1.5f to normal, anchored at the view's center
		animationSet.addAnimation(new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f));
		animationSet.setDuration(2000L);
		animationSet.setAnimationListener(listener);
		return animationSet;
	}

	/**
	 * 
	 * Zoom Out
	 * 
	 * @param listener
	 */
	private static Animation createZoomOutAnimation(AnimationListener listener) {
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(new AlphaAnimation(1.0f, 0.0f));
		// Grows from 1.0 to 1.5 about the center while fading to 0, the reverse of the zoom-in
		// path, ending invisible.
		animationSet.addAnimation(new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f));
		animationSet.setDuration(2000L);
		animationSet.setAnimationListener(listener);
		return animationSet;
	}

	/**
	 * Rotate (3 turn) In
	 * 
	 * @param listener
	 */
	private static Animation createRotateInAnimation(AnimationListener listener) {
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(new AlphaAnimation(0.0f, 1.0f));
		// Rotate 3 times with a total 1080 degree turn
		// Rotate center is center of the view
		animationSet.addAnimation(new RotateAnimation(0f, 360.0f * 3f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f));
		// Scale up the view from its center
		animationSet.addAnimation(new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f));
		// All three effects share these 2000 ms: 1080 degrees averages 540 degrees per second
		// while scale and opacity both rise from 0.
		animationSet.setDuration(2000L);
		animationSet.setAnimationListener(listener);
		return animationSet;
	}

	/**
	 * 
	 * Rotate (3 turn) Out
	 * 
	 * @param listener
	 */
	private static Animation createRotateOutAnimation(AnimationListener listener) {
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(new AlphaAnimation(1.0f, 0.0f));
		// Rotate 3 times with a total 1080 degree turn
		// Rotate center is center of the view
		animationSet.addAnimation(new RotateAnimation(0f, 360.0f * 3f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f));
		// Scale down the view to its center
		animationSet.addAnimation(new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f));
		// Ends at scale 0 and alpha 0, which the fillAfter set in createOutAnimation then holds.
		animationSet.setDuration(2000L);
		animationSet.setAnimationListener(listener);
		return animationSet;
	}

	/**
	 * 
	 * Slide In LeftToRight
	 * 
	 * @param listener
	 */
	private static Animation createSlideInFromLeftToRight(
			AnimationListener listener) {
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(new AlphaAnimation(0.0f, 1.0f));
		// X moves from -1.0 of the view's own width to 0: a 320 px wide view starts 320 px left of
		// its place and slides right into it while fading in.
		animationSet.addAnimation(new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f));
		animationSet.setAnimationListener(listener);
		animationSet.setDuration(2000L);
		return animationSet;
	}

	/**
	 * 
	 * Slide In RightToLeft
	 * 
	 * @param listener
	 */
	private static Animation createSlideInFromRightToLeft(
			AnimationListener listener) {
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(new AlphaAnimation(0.0f, 1.0f));
		// X starts at +1.0 width: a 320 px wide view starts 320 px to the right of its place and
		// moves left.
		animationSet.addAnimation(new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, +1.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f));
		animationSet.setDuration(2000L);
		animationSet.setAnimationListener(listener);
		return animationSet;
	}

	/**
	 * 
	 * Slide In from top to Bottom
	 * 
	 * @param listener
	 */
	private static Animation createSlideInFromTopToBottom(
			AnimationListener listener) {
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(new AlphaAnimation(0.0f, 1.0f));
		// Y starts at -1.0 of the view's own height: a 50 px tall banner starts 50 px above its
		// slot and moves down.
		animationSet.addAnimation(new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f));
		animationSet.setDuration(2000L);
		animationSet.setAnimationListener(listener);
		return animationSet;
	}

	/**
	 * 
	 * Slide In from Bottom to top
	 * 
	 * @param listener
	 */
	private static Animation createSlideInFromBottomToTop(
			AnimationListener listener) {
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(new AlphaAnimation(0.0f, 1.0f));
		// Y starts at +1.0 height, so the view starts one full height below its slot and rises
		// into it.
		animationSet.addAnimation(new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f));
		animationSet.setDuration(2000L);
		animationSet.setAnimationListener(listener);
		return animationSet;
	}

	/**
	 * 
	 * Slide Out from left to right
	 * 
	 * @param listener
	 */
	private static Animation createSlideOutFromLeftToRight(
			AnimationListener listener) {
		// Unlike the slide-in builders, this is a bare TranslateAnimation with no fade. X goes
		// from 0 to +1.0 width, so the view leaves to the right fully opaque and fillAfter keeps
		// it there.
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				+1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);

		animation.setDuration(2000L);
		animation.setAnimationListener(listener);
		
		return animation;
	}

	/**
	 * 
	 * slide out RightToLeft
	 * 
	 * @param listener
	 */
	private static Animation createSlideOutFromRightToLeft(
			AnimationListener listener) {
		// X goes from 0 to -1.0 width, so the view leaves to the left.
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				-1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(2000L);
		animation.setAnimationListener(listener);
		return animation;
	}

	/**
	 * 
	 * slide out top to bottom
	 * 
	 * @param listener
	 */
	private static Animation createSlideOutFromTopToBottom(
			AnimationListener listener) {
		// Y goes from 0 to +1.0 height, so the view leaves downward.
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f);
		animation.setDuration(2000L);
		animation.setAnimationListener(listener);
		return animation;
	}

	/**
	 * 
	 * slide out from bottom to top
	 * 
	 * @param listener
	 */
	private static Animation createSlideOutFromBottomToTop(
			AnimationListener listener) {
		// Y goes from 0 to -1.0 height, so the view leaves upward.
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f);
		animation.setDuration(2000L);
		animation.setAnimationListener(listener);
		return animation;
	}

	/**
	 * 
	 * flip in horizontal
	 * 
	 * @param listener
	 */
	private static Animation createFlipInHorizontal(AnimationListener listener) {
		// Only the Y scale changes, 0 to 1 about the center, so the view unfolds from a line
		// through its middle; 500 ms into the 1000 ms run, a 50 px tall view is about 25 px tall.
		Animation animation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		animation.setDuration(1000L);
		animation.setAnimationListener(listener);
		return animation;
	}

	/**
	 * 
	 * flip out Horizontal
	 * 
	 * @param listener
	 */
	private static Animation createFlipOutHorizontal(AnimationListener listener) {
		// Y scale goes from 1 to 0, folding the view to a line through its middle; with the
		// flip-in's 1000 ms offset, the two halves take 2000 ms in total.
		Animation animation = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		animation.setDuration(1000L);
		animation.setAnimationListener(listener);
		return animation;
	}

	/**
	 * 
	 * flip in Vertical
	 * 
	 * @param listener
	 */
	private static Animation createFlipInVertical(AnimationListener listener) {
		// Only the X scale changes, 0 to 1, so the view unfolds from a vertical line through its
		// center.
		Animation animation = new ScaleAnimation(0.0f, 1.0f, 1.0f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		animation.setDuration(1000L);
		animation.setAnimationListener(listener);
		return animation;
	}

	/**
	 * 
	 * flip out Vertical
	 * 
	 * @param listener
	 */
	private static Animation createFlipOutVertical(AnimationListener listener) {
		// X scale goes from 1 to 0, folding the view toward its vertical center line.
		Animation animation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		animation.setDuration(1000L);
		animation.setAnimationListener(listener);
		return animation;
	}

	/**
	 * 
	 * Rotate3d in Horizontal
	 * 
	 * @param listener
	 */
	private static Animation createRotate3dInHorizontal(
			AnimationListener listener) {
		// Pairs with createRotate3dOutHorizontal: out passes 0 and 90 with an accelerate curve, in
		// passes 270 and 360 with a decelerate curve. The final false is the flag the vertical
		// variants set to true.
		Animation rotate3d = new Rotate3dAnimation(270, 360, 0, false, false);
		rotate3d.setDuration(1000L);
		rotate3d.setAnimationListener(listener);
		rotate3d.setInterpolator(new DecelerateInterpolator());

		return rotate3d;
	}

	/**
	 * 
	 * Rotate3d Out Horizontal
	 * 
	 * @param listener
	 */
	private static Animation createRotate3dOutHorizontal(
			AnimationListener listener) {
		Animation rotate3d = new Rotate3dAnimation(0, 90, 0, false, false);
		rotate3d.setDuration(1000L);
		rotate3d.setAnimationListener(listener);
		// Accelerate starts slow and ends fastest; the in animation with its decelerate curve then
		// starts fast after its 1000 ms offset.
		rotate3d.setInterpolator(new AccelerateInterpolator());

		return rotate3d;
	}

	/**
	 * 
	 * Rotate3d In Vertical
	 * 
	 * @param listener
	 */
	private static Animation createRotate3dInVertical(
			AnimationListener listener) {
		// Same values as createRotate3dInHorizontal except that the last flag is true.
		Animation rotate3d = new Rotate3dAnimation(270, 360, 0, false, true);
		rotate3d.setDuration(1000L);
		rotate3d.setAnimationListener(listener);
		rotate3d.setInterpolator(new DecelerateInterpolator());

		return rotate3d;
	}

	/**
	 * 
	 * Rotate3d Out Vertical
	 * 
	 * @param listener
	 */
	private static Animation createRotate3dOutVertical(
			AnimationListener listener) {
		// Same values as createRotate3dOutHorizontal except that the last flag is true.
		Animation rotate3d = new Rotate3dAnimation(0, 90, 0, false, true);
		rotate3d.setDuration(1000L);
		rotate3d.setAnimationListener(listener);
		rotate3d.setInterpolator(new AccelerateInterpolator());

		return rotate3d;
	}
}
