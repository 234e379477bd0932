/*
 * Keeps a list of tappable page rectangles (ClickPoint), each tied to a Picker, and serves three
 * paths over that shared list. draw paints icons, thumbnails, outlines or tinted rectangles onto a
 * canvas. updateViews builds views through PickerViewFactory and attaches them to the page view,
 * while removeViews and removeFromPage detach them. findClickPoint, markPressed and handleTouch
 * map a screen touch into page coordinates, find the point that was hit, then toggle hotspot
 * visibility or forward the touch to the PickerInteractionListener. Visibility lives in the shared
 * Picker objects, so a toggle changes what the next draw, updateViews and hit test see.
 */
package com.dorvavo.magclonerreader.reader.picker;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.dorvavo.magclonerreader.AppResources;
import com.dorvavo.magclonerreader.animation.ViewFadeAnimator;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.reader.callbacks.OverlayLifecycle;
import com.dorvavo.magclonerreader.reader.callbacks.PickerCallback;
import com.dorvavo.magclonerreader.reader.callbacks.PickerInteractionListener;
import com.dorvavo.magclonerreader.reader.utils.LayoutModeResolver;
import com.dorvavo.magclonerreader.reader.picker.activities.VideoPlayer;
import com.dorvavo.magclonerreader.reader.picker.listeners.PickerViewFactory;
import com.dorvavo.magclonerreader.reader.views.MagazinePageView;
import com.dorvavo.magclonerreader.tracking.AnalyticsTracker2;
import com.dorvavo.magclonerreader.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;

public class PickerOverlay implements PickerCallback
{
	/**
	 * A rectangle in page coordinates bound to one picker; the pressed state is held in alpha and
	 * the attached view is tracked by view and viewAdded.
	 */
	public class ClickPoint
	{
		/**
		 * Multiplies each colour channel of a pressed filled button, e.g. red 200 becomes
		 * (int)(200 * 0.7) = 140.
		 */
		public static final double DIM_SCALE     = 0.7;
		public static final int    DEFAULT_ALPHA = 70;
		/**
		 * draw compares alpha with this value to pick thick strokes or a dimmed fill; markPressed
		 * sets it and resetPressed restores DEFAULT_ALPHA.
		 */
		public static final int    PRESSED_ALPHA = 95;
		public Picker picker;
		public float left;
		public float top;
		public float right;
		public float bottom;
		public int linkType;
		public int alpha = DEFAULT_ALPHA;
		public View view;
		/**
		 * True only while view is attached to the page view; updateViews uses it to avoid
		 * attaching a second view and the removal paths use it to avoid detaching twice.
		 */
		public boolean viewAdded = false;
		/**
		 * Drawn for gallery pickers that have images; this class never assigns it, and draw skips
		 * the thumbnail while it is null.
		 */
		public Bitmap thumbnail;

		public ClickPoint(final Picker picker, final float left, final float top, final float right, final float bottom, final int linkType)
		{
			this.picker = picker;
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
			this.linkType = linkType;
		}
	}

	// how many times smaller the icons are drawn when not rendering at high resolution
	private static final int HIGH_RES_SCALE     = 4;
	private        Context                context;
	private        MagazinePageView       pageView;
	private        PickerInteractionListener          callback;
	private        Paint                  highlightPaint;
	private        Paint                  bitmapPaint;
	private        Paint                  whitePaint;
	private        Paint                  strokePaint;
	private        Paint                  thickStrokePaint;
	/**
	 * Alpha of the outline strokes drawn for standard buttons.
	 */
	private static final int              STANDARD_ALPHA              = 200;
	private static final int              DEFAULT_ALPHA               = 70;
	/**
	 * IssueHyperlinkShapeId value that selects an oval outline in draw.
	 */
	private static final int              SHAPE_OVAL_ID               = 2;
	private              Bitmap           audioIconBitmap;
	private              Bitmap           videoIconBitmap;
	private              Bitmap           galleryIconBitmap;
	/**
	 * Both rectangles are reused for every point and every draw, so their values only hold right
	 * after draw sets them.
	 */
	private Rect playRect = new Rect();
	private Rect bitmapRect = new Rect();
	private Issue issue;
	private RectF shapeRect;
	private AnalyticsTracker2                           tracker;
	/**
	 * Shared by drawing, view management and hit testing; list order decides which point
	 * findClickPoint returns when rectangles overlap.
	 */
	private ArrayList<ClickPoint>          clickPoints;

	public PickerOverlay(final Context context,
	                     final MagazinePageView pageView,
	                     final PickerInteractionListener callback,
	                     final AnalyticsTracker2 tracker,
	                     final Issue issue)
	{

		this.context = context;
		this.pageView = pageView;
		this.callback = callback;
		this.issue = issue;
		this.tracker = tracker;

		// Default translucent yellow (alpha 70, RGB 255,240,0) used for fallback rectangles when
		// an icon is missing.
		highlightPaint = new Paint();
		highlightPaint.setARGB(DEFAULT_ALPHA, 255, 240, 0);

		bitmapPaint = new Paint();
		bitmapPaint.setAlpha(255);

		whitePaint = new Paint();
		whitePaint.setARGB(255, 255, 255, 255);

		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		thickStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		clickPoints = new ArrayList<ClickPoint>();

		// If one decode throws, the remaining icons stay null and draw falls back to highlight
		// rectangles for those link types.
		try
		{
			audioIconBitmap = BitmapFactory.decodeResource(context.getResources(), AppResources.DrawableIds.audioIcon);
			videoIconBitmap = BitmapFactory.decodeResource(context.getResources(), AppResources.DrawableIds.videoIcon);
			galleryIconBitmap = BitmapFactory.decodeResource(context.getResources(), AppResources.DrawableIds.galleryIcon);
		}
		catch (Exception e) {}

	}

	/**
	 * Coordinates are in page space, the same space findClickPoint converts touches into;
	 * duplicates are not filtered, so an equal point is drawn and given a view twice.
	 */
	public void addPoint(final Picker picker, final float left, final float top, final float right, final float bottom, final int linkType)
	{
		if (clickPoints == null)
			clickPoints = new ArrayList<ClickPoint>();

		final ClickPoint clickPoint = new ClickPoint(picker, left, top, right, bottom, linkType);
		clickPoints.add(clickPoint);
	}

	/**
	 * Views are detached before clearing, because once the list is cleared nothing refers to them
	 * and removeViews could not reach them.
	 */
	public void removeAllPoints()
	{
		if (clickPoints != null && clickPoints.size() > 0)
		{
			removeViews();
			clickPoints.clear();
		}
	}

	/**
	 * Afterwards the icon fields are null, so draw falls back to highlight rectangles instead of
	 * drawing the recycled bitmaps.
	 */
	public void recycleBitmaps()
	{
		if (audioIconBitmap != null)
		{
			audioIconBitmap.recycle();
			audioIconBitmap = null;
		}

		if (videoIconBitmap != null)
		{
			videoIconBitmap.recycle();
			videoIconBitmap = null;
		}

		if (galleryIconBitmap != null)
		{
			galleryIconBitmap.recycle();
			galleryIconBitmap = null;
		}
	}

	/**
	 * Hidden hotspots and pickers with a transparent background are skipped; every other point is
	 * painted according to its linkType.
	 */
	public void draw(final Canvas canvas, final boolean highRes)
	{
		ClickPoint clickPoint;
		for (final Iterator iterator = clickPoints.iterator(); iterator.hasNext(); )
		{
			clickPoint = (ClickPoint) iterator.next();
			if(clickPoint.picker.IsHotSpot && !clickPoint.picker.isHotSpotVisible || clickPoint.picker.isTransparentBackground())
			{
				continue;
			}

			// Icon size is one eighth of the smaller canvas side, using integer division before
			// the cast: a 1203x1600 canvas gives 150, and 37.5 when not high resolution.
			final int smallWidth = Math.min(canvas.getWidth(), canvas.getHeight());
			float size = (float) (smallWidth / 8);
			if (!highRes)
				size = size / HIGH_RES_SCALE;

			switch (clickPoint.linkType)
			{
				case Picker.TYPE_VIDEO:
				case Picker.TYPE_AUDIO:
					// The icon is a square of side size, anchored at the point's bottom-left
					// corner; without a loaded icon or a shown play button the whole rectangle is
					// highlighted instead.
					if (audioIconBitmap != null && clickPoint.picker.isPlayButtonShown())
					{
						playRect.left = (int) clickPoint.left;
						playRect.top = (int) (clickPoint.bottom - size);
						playRect.right = (int) (clickPoint.left + size);
						playRect.bottom = (int) clickPoint.bottom;
						canvas.drawBitmap(clickPoint.linkType == Picker.TYPE_VIDEO ? audioIconBitmap : videoIconBitmap, null, playRect, bitmapPaint);
					}
					else
					{
						canvas.drawRect(clickPoint.left, clickPoint.top, clickPoint.right, clickPoint.bottom, highlightPaint);
					}

					break;
				case Picker.TYPE_GALLERY:

					// A thumbnail is drawn only when the gallery has images and the picker is not
					// a hidden or full-screen hotspot.
					if(clickPoint.picker.ListIssueGalleryImageAppData != null && clickPoint.picker.ListIssueGalleryImageAppData.size() > 0)
					{
						// Draw the gallery thumbnail
						Bitmap bitmap = clickPoint.thumbnail;
						if (bitmap != null && (!clickPoint.picker.IsHotSpot || (clickPoint.picker.IsHotSpot && clickPoint.picker.isHotSpotVisible && !clickPoint.picker.IsFullScreenHotSpot())))
						{
							float bWidth = bitmap.getWidth();
							float bHeight = bitmap.getHeight();

							// Scale to max size available
							float scaleWidth = ((clickPoint.right - clickPoint.left) / bWidth);
							float scaleHeight = ((clickPoint.bottom - clickPoint.top) / bHeight);
							float scaleFactor = Math.min(scaleWidth, scaleHeight);
							bWidth *= scaleFactor;
							bHeight *= scaleFactor;
							float xpadding = ((clickPoint.right - clickPoint.left) - bWidth) / 2;
							float ypadding = ((clickPoint.bottom - clickPoint.top) - bHeight) / 2;

							bitmapRect.left = (int) (clickPoint.left + xpadding);
							bitmapRect.right = (int) (clickPoint.right - xpadding);
							bitmapRect.top = (int) (clickPoint.top + ypadding);
							bitmapRect.bottom = (int) (clickPoint.bottom - ypadding);

							// White background
							if (!clickPoint.picker.isTransparentBackground())
							{
								canvas.drawRect(clickPoint.left, clickPoint.top, clickPoint.right, clickPoint.bottom, whitePaint);
							}

							canvas.drawBitmap(clickPoint.thumbnail, null, bitmapRect, null);
						}
					}

					// Draw the gallery icon unless the gallery has a single image
					if(clickPoint.picker.ListIssueGalleryImageAppData != null && clickPoint.picker.ListIssueGalleryImageAppData.size() == 1)
					{
						// Don't draw the icon, we don't need it
					}
					else if (galleryIconBitmap != null)
					{
						playRect.left = (int) clickPoint.left;
						playRect.top = (int) (clickPoint.bottom - size);
						playRect.right = (int) (clickPoint.left + size);
						playRect.bottom = (int) clickPoint.bottom;
						canvas.drawBitmap(galleryIconBitmap, null, playRect, bitmapPaint);
					}
					else
					{
						canvas.drawRect(clickPoint.left, clickPoint.top, clickPoint.right, clickPoint.bottom, highlightPaint);
					}

					break;

				default:
						// An activator is drawn only when its Hyperlink is empty, and then with
						// alpha 0, so it is never visible; Hyperlink must be non-null, since
						// equals is called on it. The default yellow is restored right after.
						if(clickPoint.picker.IsHotSpotActivator())
						{
							if(clickPoint.picker.Hyperlink.equals(""))
							{
								// Don't even highlight a hotspot - we don't want it to be visible - it should just
								// be fully transparent
								highlightPaint.setARGB(0, clickPoint.picker.Red, clickPoint.picker.Green, clickPoint.picker.Blue);
								canvas.drawRect(clickPoint.left, clickPoint.top, clickPoint.right, clickPoint.bottom, highlightPaint);
								highlightPaint.setARGB(DEFAULT_ALPHA, 255, 240, 0);
							}
						}
						else if (clickPoint.picker.isStandardButton())
						{
							strokePaint.setARGB(STANDARD_ALPHA, clickPoint.picker.Red, clickPoint.picker.Green, clickPoint.picker.Blue);
							strokePaint.setStyle(Paint.Style.STROKE);
							strokePaint.setStrokeWidth(2);

							thickStrokePaint.setARGB(STANDARD_ALPHA, clickPoint.picker.Red, clickPoint.picker.Green, clickPoint.picker.Blue);
							thickStrokePaint.setStyle(Paint.Style.STROKE);
							thickStrokePaint.setStrokeWidth(4);

							switch (clickPoint.picker.IssueHyperlinkShapeId)
							{
								case (SHAPE_OVAL_ID): // Oval

									shapeRect = new RectF(clickPoint.left, clickPoint.top, clickPoint.right, clickPoint.bottom);
									if(clickPoint.alpha == ClickPoint.PRESSED_ALPHA)
									{
										canvas.drawOval(shapeRect, thickStrokePaint);
									}
									else
									{
										canvas.drawOval(shapeRect, strokePaint);
									}

									break;

								case (Picker.SHAPE_OUTLINE): // Rectangle

									if(clickPoint.alpha == ClickPoint.PRESSED_ALPHA)
									{
										canvas.drawRect(clickPoint.left, clickPoint.top, clickPoint.right, clickPoint.bottom, thickStrokePaint);
									}
									else
									{
										canvas.drawRect(clickPoint.left, clickPoint.top, clickPoint.right, clickPoint.bottom, strokePaint);
									}
									break;

								case (Picker.SHAPE_UNDERLINE): // Underline
									if(clickPoint.alpha == ClickPoint.PRESSED_ALPHA)
									{
										canvas.drawLine(clickPoint.left, clickPoint.bottom, clickPoint.right, clickPoint.bottom, thickStrokePaint);
									}
									else
									{
										canvas.drawLine(clickPoint.left, clickPoint.bottom, clickPoint.right, clickPoint.bottom, strokePaint);
									}

									break;

								case (Picker.SHAPE_TRANSPARENT): // Transparent button, well... No button, not drawn
									break;

								// A filled rectangle in the picker's colour at the point's alpha;
								// when pressed each channel is dimmed and capped at 255, e.g. 255
								// becomes 178. Any exception falls back to yellow.
								default:
									try
									{
										if(clickPoint.alpha == ClickPoint.PRESSED_ALPHA)
										{
											highlightPaint.setARGB(clickPoint.alpha, Math.min((int) (clickPoint.picker.Red * ClickPoint.DIM_SCALE), 255), Math.min((int) (clickPoint.picker.Green * ClickPoint.DIM_SCALE), 255), Math.min((int) (clickPoint.picker.Blue * ClickPoint.DIM_SCALE), 255));
										}
										else
										{
											highlightPaint.setARGB(clickPoint.alpha, clickPoint.picker.Red, clickPoint.picker.Green, clickPoint.picker.Blue);
										}

									}
									catch (final Exception e)
									{
										highlightPaint.setARGB(clickPoint.alpha, 255, 240, 0);
									}

									canvas.drawRect(clickPoint.left, clickPoint.top, clickPoint.right, clickPoint.bottom, highlightPaint);
									break;
							}
						}
					break;
			}
		}
	}

	/**
	 * Does nothing without a page view or in single-page landscape. Visible points without a view
	 * get one built and attached once; hidden hotspots lose any attached view. When the factory
	 * returns null, viewAdded stays false, so the next call tries again.
	 */
	public void updateViews(final float scale, final float xPos, final float yPos, final int pageWidth,
	                        final int pageHeight, final int currentPage, final LayoutModeResolver.LayoutMode orientation)
	{
		if (pageView == null || orientation == LayoutModeResolver.LayoutMode.LANDSCAPE_SINGLE_PAGE)
		{
			return;
		}

		for (final ClickPoint clickPoint : clickPoints)
		{
			Logger.verbose("Adding picker:", clickPoint.picker.toString());
			Logger.verbose("ClickPoints loop", clickPoint.picker.LinkTypeId+" : "+clickPoint.picker.isHotSpotVisible);
			if (clickPoint.picker.IsHotSpot && !clickPoint.picker.isHotSpotVisible)
			{
				if (clickPoint.viewAdded && clickPoint.view != null)
				{
					removeFromPage(clickPoint.view);

					clickPoint.viewAdded = false;

					Logger.verbose("StandardPicker", "Removing hot spot view");
				}

				continue;
			}
			
			if (!clickPoint.viewAdded)
			{
				Logger.verbose("StandardPicker", "Adding point: "+clickPoint.picker.toString());
				// Tells the factory whether the picker belongs to the current page.
				final boolean isRight = (clickPoint.picker.PageNumber == currentPage);


				// The page size is scaled to screen pixels and xPos/yPos truncated to int before
				// the factory places the view.
				clickPoint.view = PickerViewFactory.createPickerViewAtBounds(clickPoint.picker, context,
						issue, tracker,
						this, null, pageView.viewPager, (int) (pageWidth * scale),
						(int) (pageHeight * scale), (int) xPos, (int) yPos, isRight, true);

				if (clickPoint.view != null)
				{
					pageView.addView(clickPoint.view);

					// Views that track overlay lifecycle are told at once that their page is
					// visible.
					if(clickPoint.view instanceof OverlayLifecycle)
					{
						((OverlayLifecycle) clickPoint.view).onPageVisible();
					}

					clickPoint.viewAdded = true;

					pageView.invalidate();
				}
			}
		}
	}

	/**
	 * Detaches each point's view; when viewAdded is false but a view exists, the page's children
	 * are scanned so that a view still attached is removed as well. An exception for one point is
	 * printed and the loop goes on.
	 */
	public void removeViews()
	{
		for (final ClickPoint clickPoint : clickPoints)
		{
			try
			{
				if (clickPoint.viewAdded && clickPoint.view != null)
				{
					removeFromPage(clickPoint.view);

					clickPoint.viewAdded = false;
				}
				else if (clickPoint.view != null)
				{
					final int childCount = pageView.getChildCount();
					for (int i = 0; i < childCount; i++)
					{
						final View child = pageView.getChildAt(i);

						if (child == clickPoint.view)

						{
							removeFromPage(clickPoint.view);

							clickPoint.viewAdded = false;
						}
					}
				}
			}
			catch (final Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Remove view from page
	 */
	private void removeFromPage(final View view)
	{
		if (view instanceof DisposablePickerView)
		{
			((DisposablePickerView) view).dispose();
		}

		pageView.removeView(view);
		pageView.invalidate();
	}

	/**
	 * Hide hot spot
	 */
	private void hideHotSpot(final Picker picker)
	{
		for (final ClickPoint cp : this.clickPoints)
		{
			if (cp.picker.Id == picker.Id)
			{
				// The view is removed only when the fade ends, but the visibility flag is cleared
				// at once. viewAdded stays true until the view is detached, so only the first of the
				// fade end or a removal pass removes it.
				final View view = cp.view;
				ViewFadeAnimator.fadeOut(cp.view, new Animator.AnimatorListener()
				{
					@Override
					public void onAnimationStart(Animator animation)
					{

					}

					@Override
					public void onAnimationEnd(Animator animation)
					{
						if (cp.viewAdded && cp.view == view)
						{
							removeFromPage(view);
							cp.viewAdded = false;
						}
					}

					@Override
					public void onAnimationCancel(Animator animation)
					{

					}

					@Override
					public void onAnimationRepeat(Animator animation)
					{

					}
				});
				// Visibility is cleared before the fade ends, so draw and findClickPoint ignore
				// the hotspot right away.
				cp.picker.isHotSpotVisible = false;
			}
		}
	}

	/**
	 * Only the hit point's alpha changes; the pressed look appears on the next draw, and
	 * resetPressed must be called to clear it.
	 */
	public void markPressed(MotionEvent event, final Rect currentDisplayRect, final Matrix drawMatrix, final float[] m)
	{
		ClickPoint clickPoint;
		clickPoint = findClickPoint(event, currentDisplayRect, drawMatrix, m);
		if(clickPoint != null)
		{
				clickPoint.alpha = ClickPoint.PRESSED_ALPHA;
		}
	}

	/**
	 * Returns every point to the unpressed alpha, whichever point was marked.
	 */
	public void resetPressed(){
		if(clickPoints.size()>0){
			for (ClickPoint point: clickPoints ) {
				point.alpha = ClickPoint.DEFAULT_ALPHA;
			}
		}
	}

	/**
	 * Returns the first visible point whose rectangle strictly contains the touch, or null; a
	 * touch exactly on an edge hits nothing.
	 */
	public ClickPoint findClickPoint(final MotionEvent event, final Rect currentDisplayRect, final Matrix drawMatrix, final float[] m)
	{
		if (clickPoints.size() > 0)
		{
			final int cliptX = currentDisplayRect.left;
			final int clipY = currentDisplayRect.top;

			// calculate where in the magazine page has been clicked
			drawMatrix.getValues(m);
			// divide percentage scale
			final float x = event.getX() / m[Matrix.MSCALE_X] + cliptX;
			final float y = event.getY() / m[Matrix.MSCALE_X] + clipY;

			Logger.verbose("clickPoints", x + " / " + y);

			for (final ClickPoint clickPoint : clickPoints)
			{
				// Hidden hotspots cannot be hit, so touches pass through them.
				if(!clickPoint.picker.IsHotSpot || clickPoint.picker.IsHotSpot && clickPoint.picker.isHotSpotVisible)
				{
					if(x > clickPoint.left && x < clickPoint.right && y > clickPoint.top && y < clickPoint.bottom)
					{
						Logger.verbose("Click Points", "Click Point touched");
						return clickPoint;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Turns clicks from the created views into listener calls; when there is no listener nothing
	 * happens, including hotspot hiding.
	 */
	@Override
	public void onPickerClicked(final Picker picker, final int seekTo, final int linkType, final View view)
	{
		if (callback == null)
			return;

		// a seek value of -100 is passed on as an empty touch
		if(seekTo == -100)
		{
			try{
				if(callback != null){
					callback.onPickerTouch(null,0,0);
				}
			}
			catch(Exception ignored){}
		}
		else if(picker.IsHotSpot)
		{
			hideHotSpot(picker);
		}
		else
		{
			// A positive seek position goes to onPickerClick; zero or any other negative value
			// opens the picker.
			if (seekTo > 0)
				callback.onPickerClick(picker, seekTo);
			else
			{
				callback.onPickerOpened(picker, linkType, view);
			}
		}
	}

	/**
	 * Returns false only after a hotspot, multi-hotspot or close-button toggle, and true
	 * otherwise. In interactive mode every touch is forwarded without hit testing.
	 */
	public boolean handleTouch(final MotionEvent event, final int screenWidth, final int screenHeight, final Rect currentDisplayRect, final Matrix drawMatrix, final float[] m, final View pickerView)
	{
		// interactive, notify listeners
		if (callback.isInteractive())
		{
			callback.onPickerTouch(event, screenWidth, screenHeight);
			return true;
		}
		ClickPoint clickPoint;

		if ((clickPoint = findClickPoint(event, currentDisplayRect, drawMatrix, m)) != null)
		{

			// toggles the hot spot this element points to and hides the others
			if (clickPoint.picker.LinkTypeId == Picker.TYPE_HOTSPOT)
			{
				for (ClickPoint clickPoint2 : clickPoints)
				{
					if (clickPoint2.picker.Id == clickPoint.picker.PickerElementId)
					{
						// Full-screen targets launch an activity instead of toggling: video starts
						// at position 0, and galleries open through PickerActivity with a
						// transition from pickerView.
						if(clickPoint2.picker.IsFullScreenHotSpot())
						{
							if (clickPoint2.picker.LinkTypeId == Picker.TYPE_VIDEO)
							{
								VideoPlayer.startVideoAtPosition(context, pageView.issue, clickPoint2.picker, 0);
							}
							else if (clickPoint2.picker.LinkTypeId == Picker.TYPE_360_GALLERY || clickPoint2.picker.LinkTypeId == Picker.TYPE_GALLERY)
							{

								PickerActivity.startWithTransition(context, pageView.issue, clickPoint2.picker, 1, false, pickerView);
							}
						}
						else
						{
							clickPoint2.picker.isHotSpotVisible = !clickPoint2.picker.isHotSpotVisible;
							Logger.verbose("StandardPicker", clickPoint2.picker.Id+": Hot spot set to: "+clickPoint2.picker.isHotSpotVisible);
						}
					}
					else
					{
						clickPoint2.picker.isHotSpotVisible = false;
						Logger.verbose("StandardPicker", clickPoint2.picker.Id+": Hot spot set to: "+clickPoint2.picker.isHotSpotVisible);
						//TODO: Should we call removeViews() here instead???
					}
				}
				return false;
			}

			// toggles every overlay item of this element
			else if (clickPoint.picker.LinkTypeId == Picker.TYPE_MULTI_HOTSPOT)
			{
				// Each listed id toggles the matching points; an id listed twice is toggled twice,
				// so its visibility ends up unchanged.
				for (final Integer o : clickPoint.picker.ListOverlayItems)
				{
					final int in = o;
					for (final ClickPoint clickPoint2 : clickPoints)
					{
						if (clickPoint2.picker.Id == in)
						{
							clickPoint2.picker.isHotSpotVisible = !clickPoint2.picker.isHotSpotVisible;
							Logger.verbose("StandardPicker", clickPoint2.picker.Id+": Hot spot set to: "+clickPoint2.picker.isHotSpotVisible);
						}
					}
				}
				return false;
			}

			// closes what the parent element opened
			else if (clickPoint.picker.LinkTypeId == Picker.TYPE_CLOSE_BUTTON)
			{
				// The parent is the first point whose Id equals OverlayParentId; with no parent
				// nothing changes, but false is still returned.
				Picker openingHotspot = null;
				for (final ClickPoint clickPoint20 : clickPoints)
				{
					if (clickPoint20.picker.Id == clickPoint.picker.OverlayParentId)
					{
						openingHotspot = clickPoint20.picker;
						break;
					}
				}

				if(openingHotspot != null)
				{
					// For a hotspot parent, the target named by the close button's PickerElementId
					// is hidden, and so is the close button itself.
					if(openingHotspot.LinkTypeId == Picker.TYPE_HOTSPOT)
					{
						for (final ClickPoint clickPoint2 : clickPoints)
						{
							if (clickPoint2.picker.Id == clickPoint.picker.PickerElementId)
							{
								clickPoint2.picker.isHotSpotVisible = false;
								Logger.verbose("StandardPicker", clickPoint2.picker.Id+": Hot spot set to: "+clickPoint2.picker.isHotSpotVisible);
								clickPoint.picker.isHotSpotVisible = false;
								break;
							}
						}
					}
					else if(openingHotspot.LinkTypeId == Picker.TYPE_MULTI_HOTSPOT)
					{
						for (final Integer o : clickPoint.picker.ListOverlayItems)
						{
							final int in = o;
							for (final ClickPoint clickPoint2 : clickPoints)
							{
								if (clickPoint2.picker.Id == in)
								{
									clickPoint2.picker.isHotSpotVisible = false;
									Logger.verbose("StandardPicker", clickPoint2.picker.Id+": Hot spot set to: "+clickPoint2.picker.isHotSpotVisible);
								}
							}
						}
					}

					// A found parent is always hidden, whatever its link type.
					openingHotspot.isHotSpotVisible = false;
				}
				return false;
			}
			else
			{
				// Any other point is opened with link type 0.
				callback.onPickerOpened(clickPoint.picker, 0, pickerView);
			}

		}
		else
		{
			// A touch outside every point is passed on as a plain touch.
			callback.onPickerTouch(event, screenWidth, screenHeight);
		}

		return true;
	}

	/**
	 * Always returns null.
	 */
	@Override
	public Point getViewportSize()
	{
		return null;
	}
}
