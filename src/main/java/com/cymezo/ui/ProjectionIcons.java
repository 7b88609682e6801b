/*
 * Makes square Drawables that draw one of a set of icons with Canvas calls on a 24-unit grid.
 * drawable turns a dp size into pixels with the display density, makes an IconDrawable and bounds
 * it to that square. In draw, the grid is scaled to the shorter side of the bounds and centred. A
 * single stroke paint and a single fill paint both take the colour picked from the ColorStateList
 * for the current state. The path, rectangle and paints are fields reused on each draw, so drawing
 * allocates no new objects.
 */
package com.cymezo.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Monochrome stateful icons drawn from one shared path grid.
 */
public final class ProjectionIcons {
    /**
     * Every constant has its own case in IconDrawable.draw; a new constant without one would
     * draw an empty frame.
     */
    public enum Icon {
        SCAN,
        QR,
        CAST,
        PHONE,
        TABLET,
        STOP,
        SETTINGS,
        HELP,
        WIFI,
        GLOBE,
        AUDIO_ON,
        AUDIO_OFF,
        GESTURE,
        CAMERA,
        RECORD,
        FULLSCREEN,
        EXIT_FULLSCREEN,
        TORCH,
        COPY,
        CHEVRON_RIGHT
    }

    /**
     * Only the static factories are meant to be used, so no instance is made.
     */
    private ProjectionIcons() {
    }

    /**
     * Wraps one colour in a single-colour ColorStateList, so the drawable does not change with
     * view state.
     */
    public static Drawable drawable(Context context, Icon icon, int color, int sizeDp) {
        return drawable(context, icon, ColorStateList.valueOf(color), sizeDp);
    }

    public static Drawable drawable(Context context, Icon icon, ColorStateList color, int sizeDp) {
        // Example: 24 dp at density 2.75 gives 66 px, used for both intrinsic sides and the
        // initial bounds.
        int sizePx = Math.round(sizeDp * context.getResources().getDisplayMetrics().density);
        IconDrawable drawable = new IconDrawable(icon, color, sizePx);
        // Initial bounds let the drawable draw at its intrinsic size even if the host never sets
        // bounds; a host can still replace them.
        drawable.setBounds(0, 0, sizePx, sizePx);
        return drawable;
    }

    private static final class IconDrawable extends Drawable {
        private final Icon icon;
        private final int size;
        private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final RectF box = new RectF();
        private ColorStateList color;
        /**
         * Holds the colour resolved for the last state, starting from the list's default, so draw
         * need not resolve it again.
         */
        private int currentColor;
        /** The host's alpha, applied over the colour's own on each draw. */
        private int alpha = 255;

        IconDrawable(Icon icon, ColorStateList color, int size) {
            this.icon = icon;
            this.color = color;
            this.size = size;
            currentColor = color.getDefaultColor();
            // Round caps and joins give open line ends and path corners rounded ends in every
            // stroked icon.
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeCap(Paint.Cap.ROUND);
            stroke.setStrokeJoin(Paint.Join.ROUND);
            fill.setStyle(Paint.Style.FILL);
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        /**
         * With a single colour this is false, so the framework has no reason to call
         * onStateChange.
         */
        @Override
        public boolean isStateful() {
            return color.isStateful();
        }

        @Override
        protected boolean onStateChange(int[] state) {
            // States the list does not match fall back to its default; returning false when the
            // colour is unchanged avoids a redraw.
            int next = color.getColorForState(state, color.getDefaultColor());
            if (next == currentColor) {
                return false;
            }
            currentColor = next;
            invalidateSelf();
            return true;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Example: bounds 100 by 60 give side 60, scale 2.5, a left offset of 20 and a top
            // offset of 0, centring the icon.
            int side = Math.min(bounds.width(), bounds.height());
            if (side <= 0) {
                return;
            }
            float scale = side / 24f;
            float left = bounds.left + (bounds.width() - side) / 2f;
            float top = bounds.top + (bounds.height() - side) / 2f;
            // The translate puts grid point 0,0 at the square's top-left corner; restore at the
            // end undoes it for the caller's canvas.
            canvas.save();
            canvas.translate(left, top);
            // setColor replaces the paint alpha, so the host's alpha is applied over the colour's.
            int shownAlpha = Color.alpha(currentColor) * alpha / 255;
            stroke.setColor(currentColor);
            stroke.setAlpha(shownAlpha);
            // Stroke width is 1.9 grid units, for example 4.75 px at scale 2.5.
            stroke.setStrokeWidth(1.9f * scale);
            fill.setColor(currentColor);
            fill.setAlpha(shownAlpha);
            // The shared path is cleared each draw; cases that only use canvas shapes leave it
            // empty.
            path.reset();
            switch (icon) {
                case SCAN:
                    // Four L-shaped corner marks, with 4-unit horizontal and 3-unit vertical arms,
                    // and a horizontal line across the middle from 6.5 to 17.5.
                    path.moveTo(4 * scale, 8 * scale);
                    path.lineTo(4 * scale, 5 * scale);
                    path.lineTo(8 * scale, 5 * scale);
                    path.moveTo(16 * scale, 5 * scale);
                    path.lineTo(20 * scale, 5 * scale);
                    path.lineTo(20 * scale, 8 * scale);
                    path.moveTo(4 * scale, 16 * scale);
                    path.lineTo(4 * scale, 19 * scale);
                    path.lineTo(8 * scale, 19 * scale);
                    path.moveTo(16 * scale, 19 * scale);
                    path.lineTo(20 * scale, 19 * scale);
                    path.lineTo(20 * scale, 16 * scale);
                    path.moveTo(6.5f * scale, 12 * scale);
                    path.lineTo(17.5f * scale, 12 * scale);
                    canvas.drawPath(path, stroke);
                    break;
                case QR:
                    // Three stroked 6-unit rounded squares in three corners, with three small
                    // filled squares in the bottom-right quarter.
                    box.set(4 * scale, 4 * scale, 10 * scale, 10 * scale);
                    canvas.drawRoundRect(box, 1.5f * scale, 1.5f * scale, stroke);
                    box.set(14 * scale, 4 * scale, 20 * scale, 10 * scale);
                    canvas.drawRoundRect(box, 1.5f * scale, 1.5f * scale, stroke);
                    box.set(4 * scale, 14 * scale, 10 * scale, 20 * scale);
                    canvas.drawRoundRect(box, 1.5f * scale, 1.5f * scale, stroke);
                    box.set(14 * scale, 14 * scale, 17 * scale, 17 * scale);
                    canvas.drawRect(box, fill);
                    box.set(18 * scale, 18 * scale, 20.5f * scale, 20.5f * scale);
                    canvas.drawRect(box, fill);
                    box.set(18 * scale, 14 * scale, 20.5f * scale, 16.5f * scale);
                    canvas.drawRect(box, fill);
                    break;
                case CAST:
                    // An open frame that rises on the left, crosses the top, drops on the right
                    // and stops at 14 along the bottom, leaving the bottom-left corner for the
                    // arcs.
                    path.moveTo(3 * scale, 8 * scale);
                    path.lineTo(3 * scale, 6 * scale);
                    path.lineTo(21 * scale, 6 * scale);
                    path.lineTo(21 * scale, 18 * scale);
                    path.lineTo(14 * scale, 18 * scale);
                    canvas.drawPath(path, stroke);
                    // Both arc boxes centre on 3,18 with radii 4 and 8; start -90 and sweep 90
                    // draw the quarter from straight up to straight right, so only its part inside
                    // the grid shows.
                    box.set(-1 * scale, 14 * scale, 7 * scale, 22 * scale);
                    canvas.drawArc(box, -90f, 90f, false, stroke);
                    box.set(-5 * scale, 10 * scale, 11 * scale, 26 * scale);
                    canvas.drawArc(box, -90f, 90f, false, stroke);
                    canvas.drawCircle(3.5f * scale, 18.5f * scale, 1.2f * scale, fill);
                    break;
                case TABLET:
                    // A single 20 by 14 landscape rounded rectangle.
                    box.set(2 * scale, 5 * scale, 22 * scale, 19 * scale);
                    canvas.drawRoundRect(box, 2 * scale, 2 * scale, stroke);
                    break;
                case PHONE:
                    // An 11 by 18 portrait rounded rectangle with a short 3-unit line near its
                    // bottom edge.
                    box.set(6.5f * scale, 3 * scale, 17.5f * scale, 21 * scale);
                    canvas.drawRoundRect(box, 2.5f * scale, 2.5f * scale, stroke);
                    path.moveTo(10.5f * scale, 18 * scale);
                    path.lineTo(13.5f * scale, 18 * scale);
                    canvas.drawPath(path, stroke);
                    break;
                case STOP:
                    // A filled 12-unit rounded square centred on the grid.
                    box.set(6 * scale, 6 * scale, 18 * scale, 18 * scale);
                    canvas.drawRoundRect(box, 2.5f * scale, 2.5f * scale, fill);
                    break;
                case SETTINGS:
                    canvas.drawCircle(12 * scale, 12 * scale, 3.2f * scale, stroke);
                    // Six teeth at 60-degree steps run from radius 6.4 to 8.8 about the centre;
                    // angle 0 gives a tooth from 18.4,12 to 20.8,12.
                    for (int i = 0; i < 6; i++) {
                        double angle = i * Math.PI / 3d;
                        double cos = Math.cos(angle);
                        double sin = Math.sin(angle);
                        canvas.drawLine((float) (cos * 6.4 + 12) * scale, (float) (sin * 6.4 + 12) * scale,
                                (float) (cos * 8.8 + 12) * scale, (float) (sin * 8.8 + 12) * scale, stroke);
                    }
                    // Ring through the inner ends of the six teeth.
                    canvas.drawCircle(12 * scale, 12 * scale, 6.4f * scale, stroke);
                    break;
                case GLOBE:
                    // A radius-9 circle, an inner ellipse 8 wide and 18 tall, and a line across
                    // the full diameter at mid height.
                    canvas.drawCircle(12 * scale, 12 * scale, 9 * scale, stroke);
                    box.set(8 * scale, 3 * scale, 16 * scale, 21 * scale);
                    canvas.drawOval(box, stroke);
                    canvas.drawLine(3 * scale, 12 * scale, 21 * scale, 12 * scale, stroke);
                    break;
                case HELP:
                    canvas.drawCircle(12 * scale, 12 * scale, 9 * scale, stroke);
                    // Two cubic curves form the hook from 9.5,9.5 down to 12,13.8, and a filled
                    // dot sits below at 12,16.8.
                    path.moveTo(9.5f * scale, 9.5f * scale);
                    path.cubicTo(9.5f * scale, 7.5f * scale, 14.5f * scale, 7.5f * scale,
                            14.5f * scale, 10 * scale);
                    path.cubicTo(14.5f * scale, 11.8f * scale, 12 * scale, 11.8f * scale,
                            12 * scale, 13.8f * scale);
                    canvas.drawPath(path, stroke);
                    canvas.drawCircle(12 * scale, 16.8f * scale, 1.1f * scale, fill);
                    break;
                case WIFI:
                    // Both arc boxes centre on 12,16 with radii 9 and 5.5; start -135 and sweep 90
                    // draw the upper quarter from upper left to upper right, above a dot at 12,18.
                    box.set(3 * scale, 7 * scale, 21 * scale, 25 * scale);
                    canvas.drawArc(box, -135f, 90f, false, stroke);
                    box.set(6.5f * scale, 10.5f * scale, 17.5f * scale, 21.5f * scale);
                    canvas.drawArc(box, -135f, 90f, false, stroke);
                    canvas.drawCircle(12 * scale, 18 * scale, 1.4f * scale, fill);
                    break;
                case AUDIO_ON:
                case AUDIO_OFF:
                    // Both audio icons share this closed six-point speaker outline.
                    path.moveTo(4 * scale, 10 * scale);
                    path.lineTo(8 * scale, 10 * scale);
                    path.lineTo(13 * scale, 6 * scale);
                    path.lineTo(13 * scale, 18 * scale);
                    path.lineTo(8 * scale, 14 * scale);
                    path.lineTo(4 * scale, 14 * scale);
                    path.close();
                    if (icon == Icon.AUDIO_ON) {
                        canvas.drawPath(path, stroke);
                        // Two arcs sweeping from -55 to 55 degrees open to the right of the
                        // speaker, the second wider and taller than the first.
                        box.set(14 * scale, 8.5f * scale, 18.5f * scale, 15.5f * scale);
                        canvas.drawArc(box, -55f, 110f, false, stroke);
                        box.set(14.5f * scale, 6 * scale, 21.5f * scale, 18 * scale);
                        canvas.drawArc(box, -55f, 110f, false, stroke);
                    } else {
                        // The cross is added as two new subpaths of the same path, so the outline
                        // and the cross are stroked in one drawPath call.
                        path.moveTo(16.5f * scale, 9.5f * scale);
                        path.lineTo(20.5f * scale, 14.5f * scale);
                        path.moveTo(20.5f * scale, 9.5f * scale);
                        path.lineTo(16.5f * scale, 14.5f * scale);
                        canvas.drawPath(path, stroke);
                    }
                    break;
                case GESTURE:
                    // A horizontal shaft from 5 to 19 at mid height, with a 3-unit arrowhead at
                    // each end.
                    path.moveTo(5 * scale, 12 * scale);
                    path.lineTo(19 * scale, 12 * scale);
                    path.moveTo(8 * scale, 9 * scale);
                    path.lineTo(5 * scale, 12 * scale);
                    path.lineTo(8 * scale, 15 * scale);
                    path.moveTo(16 * scale, 9 * scale);
                    path.lineTo(19 * scale, 12 * scale);
                    path.lineTo(16 * scale, 15 * scale);
                    canvas.drawPath(path, stroke);
                    break;
                case CAMERA:
                    // A closed body outline with a raised section in the middle of its top edge,
                    // and a lens circle of radius 3.2 at 12,13.
                    path.moveTo(4 * scale, 8 * scale);
                    path.lineTo(7.5f * scale, 8 * scale);
                    path.lineTo(9 * scale, 5.5f * scale);
                    path.lineTo(15 * scale, 5.5f * scale);
                    path.lineTo(16.5f * scale, 8 * scale);
                    path.lineTo(20 * scale, 8 * scale);
                    path.lineTo(20 * scale, 18.5f * scale);
                    path.lineTo(4 * scale, 18.5f * scale);
                    path.close();
                    canvas.drawPath(path, stroke);
                    canvas.drawCircle(12 * scale, 13 * scale, 3.2f * scale, stroke);
                    break;
                case RECORD:
                    // An outline circle of radius 8.2 around a filled dot of radius 4.
                    canvas.drawCircle(12 * scale, 12 * scale, 8.2f * scale, stroke);
                    canvas.drawCircle(12 * scale, 12 * scale, 4 * scale, fill);
                    break;
                case FULLSCREEN:
                    // Four corner brackets pointing outwards.
                    path.moveTo(4 * scale, 9 * scale);
                    path.lineTo(4 * scale, 4 * scale);
                    path.lineTo(9 * scale, 4 * scale);
                    path.moveTo(15 * scale, 4 * scale);
                    path.lineTo(20 * scale, 4 * scale);
                    path.lineTo(20 * scale, 9 * scale);
                    path.moveTo(20 * scale, 15 * scale);
                    path.lineTo(20 * scale, 20 * scale);
                    path.lineTo(15 * scale, 20 * scale);
                    path.moveTo(9 * scale, 20 * scale);
                    path.lineTo(4 * scale, 20 * scale);
                    path.lineTo(4 * scale, 15 * scale);
                    canvas.drawPath(path, stroke);
                    break;
                case EXIT_FULLSCREEN:
                    // The same four brackets, turned in towards the centre.
                    path.moveTo(9 * scale, 4 * scale);
                    path.lineTo(9 * scale, 9 * scale);
                    path.lineTo(4 * scale, 9 * scale);
                    path.moveTo(15 * scale, 4 * scale);
                    path.lineTo(15 * scale, 9 * scale);
                    path.lineTo(20 * scale, 9 * scale);
                    path.moveTo(15 * scale, 20 * scale);
                    path.lineTo(15 * scale, 15 * scale);
                    path.lineTo(20 * scale, 15 * scale);
                    path.moveTo(9 * scale, 20 * scale);
                    path.lineTo(9 * scale, 15 * scale);
                    path.lineTo(4 * scale, 15 * scale);
                    canvas.drawPath(path, stroke);
                    break;
                case TORCH:
                    // A closed six-point zigzag outline from the top point 13,3 down to the bottom
                    // point 11,21.
                    path.moveTo(13 * scale, 3 * scale);
                    path.lineTo(6.5f * scale, 13 * scale);
                    path.lineTo(12 * scale, 13 * scale);
                    path.lineTo(11 * scale, 21 * scale);
                    path.lineTo(17.5f * scale, 11 * scale);
                    path.lineTo(12 * scale, 11 * scale);
                    path.close();
                    canvas.drawPath(path, stroke);
                    break;
                case COPY:
                    // The front sheet is a rounded rectangle; the back sheet is an open path that
                    // starts and ends on the front sheet's top and left edges, so no line is drawn
                    // inside the front sheet.
                    box.set(8.5f * scale, 8.5f * scale, 19 * scale, 19.5f * scale);
                    canvas.drawRoundRect(box, 2 * scale, 2 * scale, stroke);
                    path.moveTo(15.5f * scale, 8.5f * scale);
                    path.lineTo(15.5f * scale, 5.5f * scale);
                    path.lineTo(5.5f * scale, 5.5f * scale);
                    path.lineTo(5.5f * scale, 15.5f * scale);
                    path.lineTo(8.5f * scale, 15.5f * scale);
                    canvas.drawPath(path, stroke);
                    break;
                case CHEVRON_RIGHT:
                    // An open right angle pointing right, with its tip at 15,12.
                    path.moveTo(9 * scale, 6 * scale);
                    path.lineTo(15 * scale, 12 * scale);
                    path.lineTo(9 * scale, 18 * scale);
                    canvas.drawPath(path, stroke);
                    break;
            }
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
            // Kept for draw, which passes it to both paints, since an icon may use either or both.
            this.alpha = alpha;
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            stroke.setColorFilter(colorFilter);
            fill.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Translucent because strokes and fills cover only part of the bounds and anti-aliased
            // edges are partly transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
