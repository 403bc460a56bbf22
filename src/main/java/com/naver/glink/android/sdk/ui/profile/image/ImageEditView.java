/*
 * A custom ImageView that shows one bitmap scaled to fit a fixed box, turns it in 90° steps with
 * an animation, and lets the user drag a crop frame over it. setBitmap sizes the view and the
 * display matrix, and onDraw paints the bitmap through that matrix, then a crop overlay while
 * editMode is MODE_CROP. Touch moves and resizes cropRect in view pixels. applyCrop maps the frame
 * to source pixels, cuts it from a rotated full-size copy, and feeds the result back through
 * setBitmap. For ImageType.ROUND, a circular mask is shown while cropping and baked into
 * roundBitmap afterwards.
 */
package com.naver.glink.android.sdk.ui.profile.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.naver.glink.android.sdk.util.LayoutUtils;

public class ImageEditView extends ImageView {

    /**
     * String forms of the two ImageType values, equal to their getType() results, so callers can
     * store a type as text and read it back with findImageType.
     */
    public static final String defaultType = ImageType.DEFAULT.getType();
    public static final String roundType = ImageType.ROUND.getType();

    /**
     * Values of editMode: only MODE_CROP draws the crop frame and reacts to drag moves.
     */
    public static final int MODE_VIEW = 2000;
    public static final int MODE_CROP = 3001;

    /**
     * Width in view pixels of the band just inside each crop edge where a touch resizes instead of
     * moves; hasMinimumSize reuses it as the smallest allowed bitmap side.
     */
    private static final int TOUCH_MARGIN = 50;
    private static final int MIN_CROP_SIZE = 200;
    /**
     * Drag directions used by moveCropRect, numbered like a numeric keypad: 7 and 9 are the top
     * corners, 1 and 3 the bottom corners, 5 the middle.
     */
    private static final int DIR_BOTTOM_LEFT = 1;
    private static final int DIR_CENTER = 5;
    private static final int DIR_TOP_LEFT = 7;
    private static final int DIR_TOP_RIGHT = 9;
    private static final int DIR_BOTTOM_RIGHT = 3;
    private int editMode = MODE_VIEW;
    /**
     * Smallest crop frame size in view pixels, recomputed by setCropRectAspects so the minimum
     * keeps the aspect ratio.
     */
    private int minCropWidth = MIN_CROP_SIZE;
    private int minCropHeight = MIN_CROP_SIZE;
    /**
     * Crop aspect ratio parts set by setCropRectAspects; initCropRect divides by one of them.
     */
    private int aspectX;
    private int aspectY;
    private Paint borderPaint;
    private Paint gridPaint;
    private Paint shadePaint;
    private Paint cornerPaint;
    /**
     * The bitmap being edited; it is replaced on every crop, and recycleBitmaps recycles it.
     */
    private Bitmap sourceBitmap;
    /**
     * Circle-masked copy of the cropped image for ROUND type; onDraw prefers it over sourceBitmap
     * while it is not recycled.
     */
    private Bitmap roundBitmap;
    private int sourceWidth;
    private int sourceHeight;
    private int lastTouchX;
    private int lastTouchY;
    private Matrix displayMatrix;
    private Matrix inverseMatrix;
    /**
     * scale maps source pixels to view pixels; inverseScale maps view pixels back, and applyCrop
     * uses it to turn the crop frame into source coordinates.
     */
    private float scale;
    private float inverseScale;
    /**
     * Total turn in degrees, always one of 0, -90, -180 or -270; setBitmap resets it to 0.
     */
    private float rotation;
    /**
     * The box the image is fitted into, taken from the first non-zero measure and not overwritten
     * after, so shrinking the view to the image size does not shrink the box.
     */
    public int viewHeight;
    public int viewWidth;
    /**
     * True from the start of a rotate animation until the post-layout matrix update, so taps
     * during that time are ignored.
     */
    private boolean animating;
    /**
     * Hides the thirds grid while the frame expands out of crop mode.
     */
    private boolean gridHidden;
    /**
     * Crop frame in view pixels; null until crop mode is first entered, which onTouchEvent checks.
     */
    private Rect cropRect;
    private int borderWidth = 2;
    private int cornerWidth = 10;
    private int cornerLength = 32;
    /**
     * Full-view bitmap filled with a translucent dark colour on each crop-mode draw; created in
     * setEditMode(MODE_CROP), so drawing in crop mode depends on that call.
     */
    private Bitmap overlayBitmap;
    private Canvas overlayCanvas;
    private Path cornerPath;
    /**
     * Set by a crop and cleared only by clearModified; hasChanges combines it with rotation.
     */
    private boolean modified;

    /**
     * Set once on ACTION_DOWN: a drag that starts in the inner area only moves the frame, one that
     * starts on an edge band only resizes it.
     */
    private boolean touchInsideCrop = false;
    private boolean touchOutsideCrop = false;

    private ImageType imageType = ImageType.DEFAULT;
    private Rect drawnCropRect;

    public ImageEditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    public ImageEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public ImageEditView(Context context) {
        super(context);
        initPaints();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure spec sizes become the fitting box. For example, a first measure of 1080x1200
        // keeps viewWidth 1080 and viewHeight 1200 even after updateLayoutSize shrinks the view.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (viewWidth == 0) {
            viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        }
        if (viewHeight == 0) {
            viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        }
    }

    /**
     * Changes which overlay is drawn and whether crops get the circle mask; it does not redraw or
     * rebuild roundBitmap by itself.
     */
    public void setType(ImageType type) {
        this.imageType = type;
    }

    private void initPaints() {
        // Stroke and corner sizes switch to density-based pixels when a context exists;
        // borderPaint keeps a fixed 2-pixel stroke.
        if (getContext() != null) {
            borderWidth = LayoutUtils.dpToPx(1.0f);
            cornerWidth = LayoutUtils.dpToPx(5.0f);
            cornerLength = LayoutUtils.dpToPx(16.0f);
        }

        displayMatrix = new Matrix();
        inverseMatrix = new Matrix();
        cornerPath = new Path();
        borderPaint = new Paint(Paint.DITHER_FLAG);
        borderPaint.setColor(0xffe5e5e5);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2);

        gridPaint = new Paint(Paint.DITHER_FLAG);
        gridPaint.setColor(0xcce5e5e5);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(borderWidth);

        shadePaint = new Paint(Paint.DITHER_FLAG);
        shadePaint.setColor(0xb2333333);
        shadePaint.setStyle(Paint.Style.FILL);
        shadePaint.setStrokeWidth(borderWidth);

        cornerPaint = new Paint(Paint.DITHER_FLAG);
        cornerPaint.setStrokeJoin(Paint.Join.MITER);
        cornerPaint.setStrokeCap(Paint.Cap.SQUARE);
        cornerPaint.setColor(0xffeff2f6);
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeWidth(cornerWidth);
    }

    /**
     * bmp must not be null, since its size is read at once. viewWidth and viewHeight should
     * already be measured, because updateLayoutSize fits the bitmap into them. The matrix is a
     * plain scale with no centring, which lines up only because the view is resized to exactly the
     * scaled bitmap.
     */
    public void setBitmap(Bitmap bmp) {
        if (sourceBitmap != null) {
            sourceBitmap = null;
        }

        sourceBitmap = bmp;
        sourceWidth = bmp.getWidth();
        sourceHeight = bmp.getHeight();
        rotation = 0;

        updateLayoutSize(sourceWidth, sourceHeight);
        displayMatrix.setScale(scale, scale);
        displayMatrix.invert(inverseMatrix);
    }

    //region ## Crop Rect ##
    private void initCropRect() {
        // Centres a frame whose longer side is four fifths of the shorter view side. Example: a
        // 1000x800 view with aspect 1:1 gives w = h = 640 and the rect (180, 80, 820, 720).
        int width = getWidth();
        int height = getHeight();

        int w = Math.min(width, height) * 4 / 5;
        int h = w;

        // Only logs; the division below still needs aspectY non-zero when aspectX <= aspectY, and
        // aspectX non-zero otherwise.
        if (aspectX == 0 | aspectY == 0)
            Log.d("imgedit", "CROP_ASPECTX & CROP_ASPECTY is == 0");

        if (aspectX > aspectY) {
            h = w * aspectY / aspectX;
        } else {
            w = h * aspectX / aspectY;
        }

        int x = (width - w) / 2;
        int y = (height - h) / 2;

        cropRect = new Rect(x, y, x + w, y + h);
    }

    private void updateLayoutSize(int width, int height) {
        // Picks the limiting side. Example: box 1080x1200 and image 2000x1000 give widthScale 0.54
        // and 540 < 1200, so scale is 0.54, inverseScale about 1.85 and the view becomes 1080x540.
        float widthScale = ((float) viewWidth) / width;
        if (widthScale * height < viewHeight) {
            scale = widthScale;
            inverseScale = ((float) width) / viewWidth;
        } else {
            scale = ((float) viewHeight) / height;
            inverseScale = ((float) height) / viewHeight;
        }
        forceLayout();
        // getLayoutParams must be non-null, so the view has to be in a layout before setBitmap or
        // a rotation runs.
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = (int) (height * scale);
        params.width = (int) (width * scale);
        requestLayout();
    }
    //endregion

    //region ## rotate ##

    public void rotateWithAnimation() {
        // A new turn is refused until the previous one finishes its layout pass, so rotation and
        // the matrix stay in step.
        if (animating) {
            return;
        }
        animating = true;
        // Turns counter-clockwise and wraps a full turn back to 0, which keeps rotation % 180
        // checks and getMergedBitmap to four cases.
        rotation -= 90;
        if (rotation >= 360 || rotation <= -360) {
            rotation = 0;
        }

        AnimationSet set;
        // Width and height are swapped because the view stands on its side after a quarter turn.
        float currentWidth = getHeight();
        float currentHeight = getWidth();
        float rotatedScale;
        // The aspect ratio only decides how much the animation grows or shrinks the turned view
        // to fit viewWidth x viewHeight.
        float aspectRatio = currentHeight / currentWidth;
        float rotatedHeight = currentWidth * aspectRatio;
        float rotatedWidth = currentHeight * aspectRatio;

        // Example: a 1080x540 view in a 1080x1200 box gives aspectRatio 2, rotatedHeight 1080 and
        // rotatedWidth 2160. The first branch picks 1200 / 1080 ≈ 1.11, so the turned 540x1080
        // view grows to 600x1200, the size applyRotation will lay out.
        if (rotatedWidth > viewHeight && rotatedHeight <= viewWidth) {
            rotatedScale = viewHeight / currentHeight;
        } else if (rotatedHeight < viewWidth && rotatedWidth <= viewHeight) {
            rotatedScale = viewWidth / currentWidth;
        } else if (rotatedWidth > viewHeight && rotatedHeight > viewWidth) {
            rotatedScale = viewHeight / currentHeight;
            if (rotatedScale * currentWidth > viewHeight)
                rotatedScale = viewWidth / currentWidth;
        } else {
            // Fallback when no branch matches: the width-to-height ratio is used as the scale.
            rotatedScale = aspectRatio;
        }

        set = new AnimationSet(true);
        set.setDuration(250);
        set.setInterpolator(new DecelerateInterpolator(2.0f));
        // With fill after, the animated transform stays visible until the post-layout listener in
        // applyRotation clears it with setAnimation(null).
        set.setFillAfter(true);
        set.addAnimation(new ScaleAnimation(1.0f, rotatedScale, 1.0f, rotatedScale,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        // Turns by -90 about the centre, the same step rotation was just moved by.
        set.addAnimation(new RotateAnimation(0, -90, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The real layout and matrix change happens only after the visual turn ends.
                applyRotation();
            }
        });
        startAnimation(set);
    }

    public void applyRotation() {
        // A quarter or three-quarter turn lays the image out with source sides swapped, so the new
        // view size matches the turned image.
        if (((int) rotation % 180) != 0) {
            updateLayoutSize(sourceHeight, sourceWidth);
        } else {
            updateLayoutSize(sourceWidth, sourceHeight);
        }
        // The matrix needs the new getWidth and getHeight, which exist only after the requested
        // layout. So the matrix update, clearing the animation and releasing animating all wait
        // for the next global layout.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so this runs for one layout pass only.
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
                updateMatrix();
                setAnimation(null);
                invalidate();
                animating = false;
            }
        });
    }

    private void updateMatrix() {
        // Centres the source on the view, scales about the centre, then turns about it. Example:
        // source 2000x1000, rotation -90, view 600x1200: translate (-700, 100) puts the source
        // centre at (300, 600), scale 0.6 gives 1200x600, and the turn gives 600x1200.
        if (displayMatrix == null) {
            displayMatrix = new Matrix();
        } else {
            displayMatrix.reset();
        }

        int width = getWidth();
        int height = getHeight();
        float cx = width / 2f;
        float cy = height / 2f;
        float tx = sourceWidth / 2f;
        float ty = sourceHeight / 2f;

        displayMatrix.postTranslate(cx - tx, cy - ty);
        displayMatrix.postScale(scale, scale, cx, cy);
        displayMatrix.postRotate(rotation, cx, cy);

        if (inverseMatrix == null) {
            inverseMatrix = new Matrix();
        } else {
            inverseMatrix.reset();
        }
        // Kept in sync with displayMatrix whenever the matrix changes.
        displayMatrix.invert(inverseMatrix);
    }
    //endregion

    @Override
    protected void onDraw(Canvas canvas) {
        // The image is drawn through displayMatrix inside save and restore, so the overlay after
        // it is drawn in plain view pixels, the same space as cropRect.
        super.onDraw(canvas);
        canvas.save();
        canvas.concat(displayMatrix);
        // Once setEditMode(MODE_CROP) recycles roundBitmap, this falls back to the unmasked
        // source, so the whole image is visible while cropping again.
        if (roundBitmap != null && !roundBitmap.isRecycled())
            canvas.drawBitmap(roundBitmap, 0, 0, null);
        else if (sourceBitmap != null && !sourceBitmap.isRecycled())
            canvas.drawBitmap(sourceBitmap, 0, 0, null);
        canvas.restore();

        drawOverlay(canvas);
    }

    //region ## overlay ##
    private void drawOverlay(Canvas canvas) {
        // DEFAULT draws the frame only; ROUND adds the circle mask on top of it; any other value
        // draws nothing.
        switch (imageType) {
            case DEFAULT:
                drawCropFrame(canvas, imageType);
                break;
            case ROUND:
                drawCropFrame(canvas, imageType);
                drawRoundMask(canvas);
                break;
            default:
                // do-nothing
                break;
        }
    }

    private void drawCropFrame(Canvas canvas, ImageType type) {
        // Draws only in crop mode, in this order: full-view dimming, border, optional thirds grid,
        // then thick corner brackets.
        if (editMode != MODE_CROP) {
            return;
        }

        // The overlay is cleared and refilled each frame and covers the whole view, including the
        // area inside the frame.
        overlayBitmap.eraseColor(Color.TRANSPARENT);
        overlayCanvas.drawColor(0x4c000000);
        canvas.drawBitmap(overlayBitmap, 0, 0, null);

        drawnCropRect = new Rect(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
        canvas.drawRect(drawnCropRect, borderPaint);

        int top = drawnCropRect.top;
        int left = drawnCropRect.left;
        int right = drawnCropRect.right;
        int bottom = drawnCropRect.bottom;

        // draw grid
        if (!gridHidden) {
            // Grid lines split the frame in thirds. Example: a 640-wide frame gives x3 = 213, so
            // the vertical lines sit at left + 213 and left + 426.
            int x3 = (int) ((drawnCropRect.right - drawnCropRect.left) / 3.0f);
            int y3 = (int) ((drawnCropRect.bottom - drawnCropRect.top) / 3.0f);
            canvas.drawLine(left, top + y3, right, top + y3, gridPaint);
            canvas.drawLine(left, top + y3 + y3, right, top + y3 + y3, gridPaint);
            canvas.drawLine(left + x3, top, left + x3, bottom, gridPaint);
            canvas.drawLine(left + x3 + x3, top, left + x3 + x3, bottom, gridPaint);
        }

        // Pushes the bracket path outward by half the corner stroke, so the inner edge of the
        // thick stroke lines up with the border. With a 10-pixel stroke the path moves 5 pixels
        // out.
        int border = (int) (cornerWidth / 2f);
        left -= border;
        top -= border;
        bottom += border;
        right += border;
        cornerPath.reset();
        cornerPath.moveTo(left, top + cornerLength);
        cornerPath.lineTo(left, top);
        cornerPath.lineTo(left + cornerLength, top);
        cornerPath.moveTo(left, bottom - cornerLength);
        cornerPath.lineTo(left, bottom);
        cornerPath.lineTo(left + cornerLength, bottom);
        cornerPath.moveTo(right - cornerLength, top);
        cornerPath.lineTo(right, top);
        cornerPath.lineTo(right, top + cornerLength);
        cornerPath.moveTo(right, bottom - cornerLength);
        cornerPath.lineTo(right, bottom);
        cornerPath.lineTo(right - cornerLength, bottom);
        canvas.drawPath(cornerPath, cornerPaint);
    }

    private void drawRoundMask(Canvas canvas) {
        // Darkens the corners of the frame outside its inscribed circle, previewing what the ROUND
        // crop will keep.
        if (editMode != MODE_CROP) {
            return;
        }

        int top = cropRect.top;
        int left = cropRect.left;
        int right = cropRect.right;
        int bottom = cropRect.bottom;

        // A fresh frame-sized bitmap is made on every draw in crop mode; a frame with zero width
        // or height would make createBitmap fail.
        Bitmap maskBitmap = Bitmap.createBitmap(right - left, bottom - top, Bitmap.Config.ARGB_8888);
        Canvas maskCanvas = new Canvas(maskBitmap);
        Paint maskPaint = new Paint();
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setColor(0xaa000000);
        maskCanvas.drawRect(0, 0, right - left, bottom - top, maskPaint);

        Paint alphaPaint = new Paint();
        alphaPaint.setAntiAlias(true);
        alphaPaint.setColor(Color.WHITE);
        alphaPaint.setFilterBitmap(false);
        // DST_OUT clears the mask wherever the circle is drawn, leaving only the area outside the
        // circle shaded. The radius is half the width, so it fits the frame exactly when the frame
        // is square.
        alphaPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        maskCanvas.drawCircle((right - left) / 2, (bottom - top) / 2, (right - left) / 2, alphaPaint);

        canvas.drawBitmap(maskBitmap, left, top, null);
    }

    public Bitmap getMergedBitmap() {
        // Renders the source at full resolution with the current rotation baked in. Example: a
        // 2000x1000 source at -90 is turned about (1000, 500) to span x 500..1500 and y
        // -500..1500; offset -500 shifts it by (-500, 500) into a 1000x2000 result.
        Matrix matrix = new Matrix();

        int width = sourceWidth;
        int height = sourceHeight;
        if (rotation % 360 != 0) {
            matrix.setRotate(rotation, sourceWidth / 2f, sourceHeight / 2f);
            if ((rotation % 180) != 0) {
                int offset = (int) ((sourceHeight - sourceWidth) / 2f);
                matrix.postTranslate(offset, -offset);
                width = sourceHeight;
                height = sourceWidth;
            }
        }

        Bitmap resultBitmap = null;
        // Returns null when no bitmap has been set, since both sizes are still 0.
        if (height != 0 && width != 0) {
            resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resultBitmap);
            drawBitmapWithMatrix(canvas, matrix);
        }
        return resultBitmap;
    }

    private void drawBitmapWithMatrix(Canvas canvas, Matrix matrix) {
        // Leaves the result blank when the source is missing or recycled.
        if (sourceBitmap == null || sourceBitmap.isRecycled()) {
            return;
        }
        canvas.concat(matrix);
        canvas.drawBitmap(sourceBitmap, 0, 0, null);
    }
    //endregion

    //region ## crop ##
    public void applyCrop() {
        // Turns the on-screen frame into source pixels and crops, then leaves crop mode.
        RectF selectRect = new RectF(cropRect);
        Matrix cropMatrix = new Matrix();
        cropMatrix.setRotate(-rotation, getWidth() / 2f, getWidth() / 2f);
        // setScale replaces the whole matrix, so selectRect is mapped by inverseScale alone.
        // Rotation is instead handled by cutting from getMergedBitmap, which is already turned.
        // Example: frame (180, 80, 820, 720) with inverseScale 2 maps to (360, 160, 1640, 1440).
        cropMatrix.setScale(inverseScale, inverseScale);
        cropMatrix.mapRect(selectRect);
        cropBitmap((int) selectRect.left, (int) selectRect.top, (int) selectRect.right, (int) selectRect.bottom);

        setEditMode(MODE_VIEW);
    }

    private void cropBitmap(int x0, int y0, int x1, int y1) {
        // Orders the corners so x and y are the top-left and w and h are non-negative.
        int x = x0 < x1 ? x0 : x1;
        int y = y0 < y1 ? y0 : y1;
        int w = Math.abs(x1 - x0);
        int h = Math.abs(y1 - y0);

        Bitmap mergedBitmap = getMergedBitmap();
        if (mergedBitmap == null)
            return;

        Bitmap croppedBitmap;
        int resultWidth = mergedBitmap.getWidth();
        int resultHeight = mergedBitmap.getHeight();

        // Cuts the size where truncation or rounding would run past the merged bitmap. Example: x
        // 900 and w 200 on a 1000-wide image become w 100.
        if (x + w > resultWidth) {
            w = resultWidth - x;
        }
        if (y + h > resultHeight) {
            h = resultHeight - y;
        }

        croppedBitmap = Bitmap.createBitmap(mergedBitmap, x, y, w, h);
        // setBitmap resets rotation to 0, which is correct here because the turn is already baked
        // into the cropped pixels.
        setCroppedBitmap(croppedBitmap);

        modified = true;
    }

    private void setCroppedBitmap(Bitmap croppedBitmap) {
        // Both types replace the source; ROUND also rebuilds roundBitmap from the new crop.
        switch (imageType) {
            case DEFAULT:
                setBitmap(croppedBitmap);
                break;
            case ROUND:
                setBitmap(croppedBitmap);
                setRoundEffectedBitmap(croppedBitmap);
                break;
            default:
                // do-nothing
                break;
        }
    }

    private void setRoundEffectedBitmap(Bitmap cropBitmap) {
        // Copies the crop onto a new ARGB bitmap so the mask can clear pixels without touching
        // cropBitmap.
        roundBitmap = Bitmap.createBitmap(cropBitmap.getWidth(), cropBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas roundCanvas = new Canvas(roundBitmap);
        roundCanvas.drawBitmap(cropBitmap, 0, 0, null);
        applyRoundMask(roundCanvas);
    }

    private void applyRoundMask(Canvas canvas) {
        // Draws a white filled circle of half the canvas width on a clear layer. DST_IN then keeps
        // the canvas only where that circle is opaque, so everything outside the circle becomes
        // transparent.
        Bitmap paintBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas paintCanvas = new Canvas(paintBitmap);
        paintCanvas.drawColor(0x00ffffff);
        Paint circlePaint = new Paint();
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(Color.WHITE);
        circlePaint.setFilterBitmap(false);
        paintCanvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2, circlePaint);

        Paint erasePaint = new Paint();
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(paintBitmap, 0, 0, erasePaint);
    }

    public void reapplyRoundEffect() {
        // Rebuilds the masked copy from the current source; it does nothing for DEFAULT type.
        if (ImageType.ROUND.equals(imageType))
            setRoundEffectedBitmap(sourceBitmap);
    }

    public boolean hasChanges() {
        // Any pending turn or any crop since the last clearModified counts as a change.
        return rotation != 0 || modified;
    }

    public void clearModified() {
        modified = false;
    }
    //endregion

    private void onCropTouchMove(int x, int y) {

        // Turns one drag step into edge deltas. Example: with lastTouchX 100 and x 110, dx is 10.
        // A drag from the top-left band then moves left and top by 10 each, so width and height
        // shrink by the same amount.
        int dT = 0, dL = 0, dB = 0, dR = 0;
        int dx = x - lastTouchX;
        int dy = y - lastTouchY;
        int direction = 0;

        // Inside the inner area, the frame only moves when the gesture began there; an edge drag
        // that slides inward produces zero deltas.
        if (x < cropRect.right - TOUCH_MARGIN && x > cropRect.left + TOUCH_MARGIN && y > cropRect.top + TOUCH_MARGIN
                && y < cropRect.bottom - TOUCH_MARGIN) {
            if (touchInsideCrop) {
                dL = dR = dx;
                dT = dB = dy;
                direction = DIR_CENTER;
            }
        } else {

            // 정방향키 4방향 START ----------------------------
            int halfCropHeight = (cropRect.bottom - TOUCH_MARGIN - (cropRect.top + TOUCH_MARGIN)) / 2;
            // A resize needs the gesture to start on an edge band; a move that began inside and
            // slid out also stays still.
            if (touchOutsideCrop) {
                if (x < cropRect.left + TOUCH_MARGIN) {
                    // Left band: the upper half pairs top with left (same sign), the lower half
                    // pairs bottom with left (opposite sign). Either way the frame grows or
                    // shrinks equally in both directions.
                    dL = dx;
                    if (y < cropRect.top + TOUCH_MARGIN + halfCropHeight) {
                        Log.e("imgedit", " touchMoveCrop => 왼쪽 위=7");
                        dT = dL;
                        direction = DIR_TOP_LEFT;
                    } else {
                        Log.e("imgedit", " touchMoveCrop => 왼쪽 아래=1");
                        dB = -dL;
                        direction = DIR_BOTTOM_LEFT;
                    }
                } else if (x > cropRect.right - TOUCH_MARGIN) {
                    Log.i("imgedit", " touchMoveCrop => 오른쪽");
                    dR = dx;
                    if (y < cropRect.top + TOUCH_MARGIN + halfCropHeight) {
                        Log.e("imgedit", " touchMoveCrop => 오른쪽 위=9");
                        dT = -dR;
                        direction = DIR_TOP_RIGHT;
                    } else {
                        Log.e("imgedit", " touchMoveCrop => 오른쪽 아래=3");
                        dB = dR;
                        direction = DIR_BOTTOM_RIGHT;
                    }
                }

                int halfCropWidth = (cropRect.right - TOUCH_MARGIN - (cropRect.left + TOUCH_MARGIN)) / 2;
                // This second check runs after the side check. In a corner both match, so the top
                // and bottom branches overwrite the horizontal deltas and the vertical finger
                // movement drives the corner.
                if (y < cropRect.top + TOUCH_MARGIN) {
                    Log.i("imgedit", " touchMoveCrop => 위쪽");
                    dT = dy;
                    if (x < cropRect.left + TOUCH_MARGIN + halfCropWidth) {
                        Log.e("imgedit", " touchMoveCrop => 위쪽 왼쪽=7");
                        dL = dT;
                        direction = DIR_TOP_LEFT;
                    } else {
                        Log.e("imgedit", " touchMoveCrop => 위쪽 오른쪽=9");
                        dR = -dT;
                        direction = DIR_TOP_RIGHT;
                    }
                } else if (y > cropRect.bottom - TOUCH_MARGIN) {
                    Log.i("imgedit", " touchMoveCrop => 아래쪽");
                    dB = dy;
                    if (x < cropRect.left + TOUCH_MARGIN + halfCropWidth) {
                        Log.e("imgedit", " touchMoveCrop => 아래쪽 왼쪽=1");
                        dL = -dB;
                        direction = DIR_BOTTOM_LEFT;
                    } else {
                        Log.e("imgedit", " touchMoveCrop => 아래쪽 오른쪽=3");
                        dR = dB;
                        direction = DIR_BOTTOM_RIGHT;
                    }
                }
            }
        }

        // Called even when all deltas are zero, which leaves cropRect unchanged.
        moveCropRect(dL, dT, dR, dB, direction);
    }

    // 이벤트에 따라 그리드 이동
    private void moveCropRect(int dl, int dt, int dr, int db, int direction) {
        // edges are computed from the requested deltas before any clamping
        int newRight = cropRect.right + dr;
        // Keeps the frame at least minCropWidth by minCropHeight and inside 0..getWidth and
        // 0..getHeight of the view. It then applies whatever deltas survive.
        int newLeft = cropRect.left + dl;
        // Only shrinking moves are blocked: a left edge moving right or a right edge moving left.
        // Example: width 210, min 200, dl +15 gives 195, so dl becomes 0. Equal dl and dr never
        // change the width.
        if (newRight - newLeft < minCropWidth) {
            if (dl > 0)
                dl = 0;
            if (dr < 0)
                dr = 0;
        }
        int newBottom = cropRect.bottom + db;
        int newTop = cropRect.top + dt;
        if (newBottom - newTop < minCropHeight) {
            if (db < 0)
                db = 0;
            if (dt > 0)
                dt = 0;
        }

        // 방향 피봇 + 예외처리 START ----------------------------
        // 이미지 바깥으로 못 나가죠
        // region ## Pivot
        if (newLeft < 0) {
            // At the view edge, horizontal motion stops. For the matching corner drag the paired
            // vertical delta stops too, so the corner does not change one side alone. A centre
            // drag keeps its vertical part and slides along the edge.
            dl = dr = 0;
            if (direction == DIR_TOP_LEFT) {
                Log.d("imgedit", "move => 왼쪽으로 붙은경우 7방향 크롭은 처리하면 안됨.");
                dt = 0;
            } else if (direction == DIR_BOTTOM_LEFT) {
                Log.d("imgedit", "move => 왼쪽으로 붙은경우 1방향 크롭은 처리하면 안됨.");
                db = 0;
            }
        }
        if (newRight > getWidth()) {
            dr = dl = 0;
            if (direction == DIR_TOP_RIGHT) {
                Log.d("imgedit", "move => 오른쪽으로 붙은경우 9방향 크롭은 처리하면 안됨.");
                dt = 0;
            } else if (direction == DIR_BOTTOM_RIGHT) {
                Log.d("imgedit", "move => 오른쪽으로 붙은경우 9방향 크롭은 처리하면 안됨.");
                db = 0;
            }
        }
        if (newBottom > getHeight()) {
            db = dt = 0;
            if (direction == DIR_BOTTOM_LEFT) {
                Log.d("imgedit", "move => 아래쪽으로 붙은경우 1방향 크롭은 처리하면 안됨.");
                dl = 0;
            } else if (direction == DIR_BOTTOM_RIGHT) {
                Log.d("imgedit", "move => 아래쪽으로 붙은경우 3방향 크롭은 처리하면 안됨.");
                dr = 0;
            }
        }
        if (newTop < 0) {
            dt = db = 0;
            if (direction == DIR_TOP_LEFT) {
                Log.d("cropdebug", "move => 위쪽으로 붙은경우 9방향 크롭은 처리하면 안됨.");
                dl = 0;
            } else if (direction == DIR_TOP_RIGHT) {
                Log.d("cropdebug", "move => 위쪽으로 붙은경우 9방향 크롭은 처리하면 안됨.");
                dr = 0;
            }
        }
        // endregion

        // 그리드 적용
        cropRect.left += dl;
        // Deltas are added to the shared cropRect in place, so the restore and expand animations
        // and the next draw see the new frame.
        cropRect.top += dt;
        cropRect.right += dr;
        cropRect.bottom += db;
    }

    public void setCropRectAspects(int aspectX, int aspectY) {
        // Example: 4:3 gives minCropWidth 200 * 4 / 3 = 266 and minCropHeight 200; 1:1 gives 200
        // for both. aspectX and aspectY must be non-zero for the division.
        this.aspectX = aspectX;
        this.aspectY = aspectY;

        minCropWidth = (aspectX < aspectY) ? MIN_CROP_SIZE : MIN_CROP_SIZE * aspectX / aspectY;
        minCropHeight = (aspectX > aspectY) ? MIN_CROP_SIZE : MIN_CROP_SIZE * aspectY / aspectX;
    }

    /**
     * @return 이미지 사이즈가 50*50 이상이면 true, 이하면 false
     */
    public boolean hasMinimumSize() {
        // A missing or recycled source also counts as too small.
        if (sourceBitmap == null || sourceBitmap.isRecycled()) {
            return false;
        }
        if (sourceBitmap.getWidth() < TOUCH_MARGIN || sourceBitmap.getHeight() < TOUCH_MARGIN) {
            return false;
        }
        return true;
    }

    //region ## Change Mode ##
    public void setEditMode(final int mode) {
        // Entering crop mode needs a laid-out view, since the overlay bitmap is getWidth by
        // getHeight. Leaving crop mode keeps the frame drawn until its expand animation ends.
        if (mode == MODE_CROP) {
            // The old overlay and roundBitmap are recycled; onDraw checks isRecycled, so the plain
            // source shows while cropping.
            if (overlayBitmap != null) {
                overlayBitmap.recycle();
            }
            if (roundBitmap != null) {
                roundBitmap.recycle();
            }

            overlayBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            overlayCanvas = new Canvas(overlayBitmap);
            editMode = mode;
            initCropRect();
            // editMode is set before the animation starts so its frames are drawn.
            startAnimation(new CropRectRestoreAnimation());
            return;
        }
        // editMode changes only in onAnimationEnd; until then drawCropFrame keeps drawing the
        // expanding frame, with the grid hidden.
        if (this.editMode == MODE_CROP) {
            CropRectExpandAnimation expandAnimation = new CropRectExpandAnimation();
            expandAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    gridHidden = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    editMode = mode;
                    invalidate();
                    gridHidden = false;
                }
            });
            startAnimation(expandAnimation);

        } else {
            this.editMode = mode;
        }
    }
    //endregion

    public int getEditMode() {
        return editMode;
    }

    //region ## Touch Listener ##
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is consumed and redrawn; crop changes happen only on ACTION_MOVE in crop
        // mode.
        int action = event.getAction();
        float[] point = new float[]{event.getX(), event.getY()};
        // x and y are kept in view pixels, the same space as cropRect and lastTouchX/Y.
        int x = (int) point[0];
        int y = (int) point[1];
        inverseMatrix.mapPoints(point);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Before the first crop mode there is no frame to test against, so the press is
                // not classified.
                if (cropRect == null)
                    break;

                touchInsideCrop = isInsideCrop(x, y);
                touchOutsideCrop = !touchInsideCrop;
                lastTouchX = x;
                lastTouchY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (editMode == MODE_CROP) {
                    onCropTouchMove(x, y);
                }
                // The last point updates on every move, so each onCropTouchMove sees only the step
                // since the previous event.
                lastTouchX = x;
                lastTouchY = y;
                break;
            case MotionEvent.ACTION_UP:
                touchOutsideCrop = false;
                touchInsideCrop = false;
                break;
        }
        invalidate();
        return true;
    }

    /**
     * True only for the area at least TOUCH_MARGIN inside every edge. Example: frame left 180 and
     * right 820 give a horizontal inside range of 231..769.
     */
    private boolean isInsideCrop(int x, int y) {
        boolean horizontalCenter = x > cropRect.left + TOUCH_MARGIN && x < cropRect.right - TOUCH_MARGIN;
        boolean verticalCenter = y > cropRect.top + TOUCH_MARGIN && y < cropRect.bottom - TOUCH_MARGIN;
        return horizontalCenter && verticalCenter;
    }
    //endregion

    private class CropRectRestoreAnimation extends Animation {
        /**
         * Grows the frame in from the whole view while the border fades in. Because initCropRect
         * centres the frame, right + left equals the view width. Example: (180, 80, 820, 720) in
         * 1000x800 starts at (0, 0, 1000, 800) and ends at its saved values.
         */
        int left, top, right, bottom;

        public CropRectRestoreAnimation() {
            left = cropRect.left;
            top = cropRect.top;
            right = cropRect.right;
            bottom = cropRect.bottom;
            setInterpolator(new DecelerateInterpolator(1.0f));
            setDuration(250);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float remaining = 1.0f - interpolatedTime;

            cropRect.left = (int) (left * (interpolatedTime));
            cropRect.top = (int) (top * (interpolatedTime));

            cropRect.right = (int) (right + left * (remaining));
            cropRect.bottom = (int) (bottom + top * (remaining));
            borderPaint.setAlpha((int) (255 * interpolatedTime));
            invalidate();
        }
    }

    private class CropRectExpandAnimation extends Animation {
        /**
         * Pushes each edge out to the view bounds over 100 ms while the border fades out.
         */
        int left, top, right, bottom;

        public CropRectExpandAnimation() {
            left = cropRect.left;
            top = cropRect.top;
            right = cropRect.right;
            bottom = cropRect.bottom;
            setInterpolator(new DecelerateInterpolator(2.0f));
            setDuration(100);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float remaining = 1.0f - interpolatedTime;

            // Edges already at or beyond the view bound are left where they are.
            if (left > 0) {
                cropRect.left = (int) (left * (remaining));
            }
            if (top > 0) {
                cropRect.top = (int) (top * (remaining));
            }

            int w = getWidth();
            if (right < w) {
                cropRect.right = (int) (right + (w - right) * interpolatedTime);
            }
            int h = getHeight();
            if (bottom < h) {
                cropRect.bottom = (int) (bottom + (h - bottom) * interpolatedTime);
            }

            borderPaint.setAlpha((int) (255 * remaining));
            invalidate();
        }
    }

    public void recycleBitmaps() {
        // Recycles everything this view holds, including the bitmap passed to setBitmap and the
        // ImageView drawable's bitmap, so callers must not use those bitmaps afterwards.
        if (sourceBitmap != null && !sourceBitmap.isRecycled())
            sourceBitmap.recycle();
        if (overlayBitmap != null && !overlayBitmap.isRecycled())
            overlayBitmap.recycle();
        if (roundBitmap != null && !roundBitmap.isRecycled())
            roundBitmap.recycle();
        Drawable drawable = getDrawable();
        if (drawable != null && drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Each type has a text key and a 1:1 aspect; both types share that aspect.
     */
    public enum ImageType {
        DEFAULT("default", 1, 1),
        ROUND("round", 1, 1);

        private String type;
        private int aspectX;
        private int aspectY;

        ImageType(String type, int x, int y) {
            this.type = type;
            this.aspectX = x;
            this.aspectY = y;
        }

        public String getType() {
            return type;
        }

        public int getAspectX() {
            return aspectX;
        }

        public int getAspectY() {
            return aspectY;
        }

        /**
         * Unknown or null text falls back to DEFAULT instead of failing.
         */
        public static ImageType findImageType(String type) {
            for (ImageType imageType : values()) {
                if (imageType.getType().equals(type)) {
                    return imageType;
                }
            }

            return DEFAULT;
        }
    }
}
