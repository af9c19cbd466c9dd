package com.mibevan.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * On-screen gamepad: two analog sticks, the face buttons (cross / circle / triangle / square),
 * L1/L2/R1/R2 shoulder pills, Select/Start and a camera button.
 *
 * <p>Each pad is its own small {@link PopupWindow} positioned explicitly over the decor view.
 * Presses and stick movement are reported to a {@link Sink}. Multi-touch: each pad tracks its own
 * pointer, so a thumb can move off its button and still release it.</p>
 */
final class TouchControls {

    // Button ids reported to the sink.
    static final int CROSS = 0, CIRCLE = 1, SQUARE = 2, TRIANGLE = 3;
    static final int L1 = 4, R1 = 5, L2 = 6, R2 = 7;
    static final int START = 8, SELECT = 9;
    static final int R3 = 10; // sent by the camera button

    /** Where pad events land. */
    interface Sink {
        void button(int buttonId, boolean down);
        /** Stick, x/y normalised to -1..1 (screen coordinates: y positive = down). */
        void stick(int stickId, float x, float y, boolean present);
    }

    private final class Pad extends View {
        // Kinds: the four face buttons, a pill, an analog stick and the camera button.
        static final int CROSS = 0, CIRCLE = 1, SQUARE = 2, TRIANGLE = 3, STICK = 5, PILL = 4, CAM = 6;
        /**
         * kind picks drawing and behaviour, while id is what the sink receives. Pad's kind
         * constants shadow the outer button ids, and PILL (4) equals L1's id, so the two must not
         * be mixed.
         */
        final int kind, id, w, h;
        final String label;
        boolean down;
        int pointer = -1;
        float kx, ky; // stick knob offset in -1..1

        final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), line = new Paint(Paint.ANTI_ALIAS_FLAG),
                text = new Paint(Paint.ANTI_ALIAS_FLAG);

        Pad(int kind, int id, int box) { this(kind, id, box, box, null); }

        // Explicit w×h + an optional label — used for the pills.
        Pad(int kind, int id, int w, int h, String label) {
            super(act);
            this.kind = kind;
            this.id = id;
            this.w = w;
            this.h = h;
            this.label = label;
            line.setStyle(Paint.Style.STROKE);
            // The stroke is never thinner than 2 px on small pads.
            line.setStrokeWidth(Math.max(2f, Math.min(w, h) * 0.04f));
            text.setColor(0xCCFFFFFF);
            text.setTextAlign(Paint.Align.CENTER);
            text.setTextSize(Math.min(w, h) * (kind == PILL ? 0.38f : 0.30f));
            text.setFakeBoldText(true);
            setMinimumWidth(w);
            setMinimumHeight(h);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(w, h);
        }

        int tint() {
            switch (kind) {
                case CROSS: return 0xFF6C9CFF;
                case CIRCLE: return 0xFFFF6C6C;
                case TRIANGLE: return 0xFF6CE0A0;
                case SQUARE: return 0xFFFF8FD8;
                default: return 0xFFFFFFFF;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN: {
                    // Only the first finger is captured; later fingers landing on a held pad are
                    // still consumed but ignored until it is released.
                    if (pointer < 0) {
                        int idx = e.getActionIndex();
                        pointer = e.getPointerId(idx);
                        if (kind == STICK) moveStick(e.getX(idx), e.getY(idx));
                        else {
                            down = true;
                            sink.button(id, true);
                            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        }
                        invalidate();
                    }
                    return true;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (kind == STICK && pointer >= 0) {
                        // The captured pointer can leave the event between moves, so a -1 index is
                        // skipped rather than read.
                        int idx = e.findPointerIndex(pointer);
                        if (idx >= 0) moveStick(e.getX(idx), e.getY(idx));
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_CANCEL: {
                    // Another finger lifting elsewhere must not release this pad; only the
                    // captured pointer's own up, or any ACTION_UP or CANCEL, does.
                    if (e.getActionMasked() == MotionEvent.ACTION_POINTER_UP
                            && e.getPointerId(e.getActionIndex()) != pointer)
                        return true;
                    release();
                    return true;
                }
            }
            return true;
        }

        private void moveStick(float x, float y) {
            float reach = w * 0.5f;
            // Touch is mapped from the view centre. This assumes a square pad, which the
            // single-box constructor gives sticks. For w=200, a touch at (150,100) gives (0.5,0),
            // and one at (300,100) gives (2,0), clamped below to (1,0).
            float dx = (x - reach) / reach, dy = (y - reach) / reach;
            float mag = (float) Math.hypot(dx, dy);
            // The direction is kept and the length capped at 1, so a thumb dragged past the ring
            // or outside the view still reports at most full deflection.
            if (mag > 1f) {
                dx /= mag;
                dy /= mag;
            }
            kx = dx;
            ky = dy;
            sink.stick(id, dx, dy, true);
            invalidate();
        }

        void release() {
            if (kind == STICK) {
                sink.stick(id, 0, 0, false);
                kx = ky = 0;
            } else if (down) sink.button(id, false);
            down = false;
            pointer = -1;
            // postInvalidate, unlike invalidate, may be called from outside the UI thread.
            postInvalidate();
        }

        @Override
        protected void onDraw(Canvas c) {
            int fillCol = down ? 0x99FFFFFF : 0x66000000;
            float r = w / 2f, cx = r, cy = h / 2f;
            float ring = line.getStrokeWidth();
            // A small dark shadow keeps the labels readable over any background.
            text.setShadowLayer(4f, 0, 0, 0xFF000000);
            if (kind == STICK) {
                // Base ring + a knob that follows the thumb.
                fill.setColor(0x44000000);
                fill.setStyle(Paint.Style.FILL);
                c.drawCircle(cx, cy, r - ring, fill);
                line.setColor(0xAAFFFFFF);
                c.drawCircle(cx, cy, r - ring, line);
                float kr = w * 0.20f;
                // This keeps the knob inside the ring at full deflection. For w=200: r=100, kr=40,
                // ring=8, span=52.
                float span = r - kr - ring;
                // The knob brightens while a finger holds the stick.
                fill.setColor(pointer < 0 ? 0x88FFFFFF : 0xCCFFFFFF);
                c.drawCircle(cx + kx * span, cy + ky * span, kr, fill);
            } else if (kind == PILL) {
                RectF box = new RectF(ring, ring, w - ring, h - ring);
                fill.setStyle(Paint.Style.FILL);
                fill.setColor(fillCol);
                c.drawRoundRect(box, h / 2f, h / 2f, fill);
                line.setColor(0xCCFFFFFF);
                c.drawRoundRect(box, h / 2f, h / 2f, line);
                c.drawText(label, cx, cy + text.getTextSize() * 0.35f, text);
            } else {
                fill.setStyle(Paint.Style.FILL);
                fill.setColor(fillCol);
                c.drawCircle(cx, cy, r - ring, fill);
                line.setColor(0xCCFFFFFF);
                c.drawCircle(cx, cy, r - ring, line);
                // The camera button has a text label and no vector glyph, so drawing ends here.
                if (kind == CAM) { c.drawText("Cam", cx, cy + text.getTextSize() * 0.35f, text); return; }
                // Vectors in the glyph's own colour, heavy enough to read over the dark fill.
                Paint icon = new Paint(line);
                // Keeps the tint's RGB with a fixed alpha of 0xEE.
                icon.setColor(0xEE000000 | (tint() & 0xFFFFFF));
                // A zero radius clears any shadow layer, so the glyph stays crisp.
                icon.setShadowLayer(0, 0, 0, 0);
                icon.setStrokeWidth(Math.max(3f, w * 0.06f));
                float s = w * 0.20f;
                switch (kind) {
                    case CROSS:
                        c.drawLine(cx - s, cy - s, cx + s, cy + s, icon);
                        c.drawLine(cx - s, cy + s, cx + s, cy - s, icon);
                        break;
                    case CIRCLE:
                        c.drawCircle(cx, cy, s * 1.15f, icon);
                        break;
                    case SQUARE:
                        c.drawRect(cx - s, cy - s, cx + s, cy + s, icon);
                        break;
                    case TRIANGLE: {
                        Path t = new Path();
                        t.moveTo(cx, cy - s * 1.2f);
                        t.lineTo(cx + s * 1.15f, cy + s * 0.85f);
                        t.lineTo(cx - s * 1.15f, cy + s * 0.85f);
                        t.close();
                        c.drawPath(t, icon);
                        break;
                    }
                }
            }
        }
    }

    private final Activity act;
    private final Sink sink;
    private final List<PopupWindow> popups = new ArrayList<PopupWindow>();
    private final List<Pad> pads = new ArrayList<Pad>();
    private boolean shown;

    TouchControls(Activity act, Sink sink) {
        this.act = act;
        this.sink = sink;
    }

    boolean isShown() { return shown; }

    /** True when a real controller (gamepad/joystick) is connected. */
    static boolean gamepadConnected() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            // The device can vanish between listing ids and fetching it. Virtual devices are not
            // real controllers.
            if (d == null || d.isVirtual()) continue;
            int src = d.getSources();
            // Source values combine a class bit with a device bit. The full mask must match; a
            // bare nonzero test would also match keyboards.
            if (((src & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)
                    || ((src & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK))
                return true;
        }
        return false;
    }

    private int dp(float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                act.getResources().getDisplayMetrics()));
    }

    void show() {
        // Idempotent: drop any previous pads/windows before adding fresh ones so repeated
        // calls never stack overlapping buttons.
        hide();
        View decor = act.getWindow().getDecorView();
        // Without a window token showAtLocation cannot attach. Returning here leaves shown false,
        // since hide already ran.
        if (decor.getWindowToken() == null || decor.getWidth() <= 0) return;
        int dw = decor.getWidth(), dh = decor.getHeight();
        // Sizing from height keeps pads proportional across aspect ratios. The dp floors keep them
        // touchable on short screens. For dh=1000 with floors below these values, side=150 and
        // gap=147.
        float u = dh; // sizes and offsets are fractions of the decor height
        int inset = Math.max(dp(16), Math.round(u * 0.035f));   // margin from the bottom edge
        int sb = inset + Math.round(dw * 0.02f);                // side edge clearance
        int side = Math.max(dp(44), Math.round(u * 0.15f));     // a face button
        int gap = Math.round(side * 0.98f);                     // face-button arm spacing
        int leftStick = Math.max(dp(110), Math.round(u * 0.42f)); // left-stick ring
        int stick = Math.max(dp(90), Math.round(u * 0.30f));     // right-stick ring

        // Left stick, bottom-left.
        add(new Pad(Pad.STICK, 0, leftStick), sb, dh - inset - leftStick);
        // Square/Cross/Circle/Triangle diamond, bottom-right.
        int cx = dw - sb - gap - side / 2;
        int cy = dh - inset - gap - side / 2;
        add(new Pad(Pad.TRIANGLE, TRIANGLE, side), cx - side / 2, cy - gap - side / 2);
        add(new Pad(Pad.CROSS, CROSS, side), cx - side / 2, cy + gap - side / 2);
        add(new Pad(Pad.SQUARE, SQUARE, side), cx - gap - side / 2, cy - side / 2);
        add(new Pad(Pad.CIRCLE, CIRCLE, side), cx + gap - side / 2, cy - side / 2);
        // Right stick just left of the face buttons; the camera button floats just above it.
        int lx = cx - gap - side / 2 - Math.round(dw * 0.03f) - stick;
        int ly = dh - inset - stick;
        add(new Pad(Pad.STICK, 1, stick), lx, ly);
        int camBox = Math.max(dp(40), Math.round(u * 0.10f));
        Pad cam = new Pad(Pad.CAM, R3, camBox);
        // The camera button is centred horizontally over the right stick, with a 0.02u gap above
        // it.
        add(cam, lx + stick / 2 - camBox / 2, ly - camBox - Math.round(u * 0.02f));

        // Shoulder pills near the top corners: L2/R2 on top, L1/R1 just below.
        int pillW = Math.max(dp(64), Math.round(u * 0.26f));
        int pillH = Math.max(dp(44), Math.round(u * 0.13f));
        int shY0 = Math.round(u * 0.20f);
        int shY1 = shY0 + pillH + Math.round(u * 0.02f);                          // L1/R1 just under L2/R2
        add(new Pad(Pad.PILL, L2, pillW, pillH, "L2"), sb, shY0);
        add(new Pad(Pad.PILL, L1, pillW, pillH, "L1"), sb, shY1);
        add(new Pad(Pad.PILL, R2, pillW, pillH, "R2"), dw - sb - pillW, shY0);
        add(new Pad(Pad.PILL, R1, pillW, pillH, "R1"), dw - sb - pillW, shY1);
        // Select/Start: centred at the bottom edge.
        int msW = Math.max(dp(56), Math.round(u * 0.20f));
        int msH = Math.max(dp(30), Math.round(u * 0.085f));
        int msY = dh - inset - msH;
        // Select and Start mirror each other around the screen centre, 0.06u apart.
        add(new Pad(Pad.PILL, SELECT, msW, msH, "Select"), dw / 2 - Math.round(u * 0.03f) - msW, msY);
        add(new Pad(Pad.PILL, START, msW, msH, "Start"), dw / 2 + Math.round(u * 0.03f), msY);

        shown = true;
    }

    private void add(Pad p, int x, int y) {
        PopupWindow w = new PopupWindow(p, p.w, p.h, false);
        w.setTouchable(true);
        // Lets the popup sit at the exact coordinates given instead of being pushed back
        // on-screen.
        w.setClippingEnabled(false);
        w.setOutsideTouchable(false);
        w.setSplitTouchEnabled(true);
        w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        try {
            w.showAtLocation(act.getWindow().getDecorView(), Gravity.TOP | Gravity.START, x, y);
        } catch (RuntimeException ex) {
            // A pad that failed to show is never tracked, so hide neither releases nor dismisses
            // it.
            return; // the window could not be shown — skip this pad
        }
        popups.add(w);
        pads.add(p);
    }

    void hide() {
        // Releasing before dismissing lets the sink see held buttons go up and sticks go absent.
        for (Pad p : pads) p.release();
        for (PopupWindow w : popups) {
            // A failing dismiss is swallowed so the remaining windows are still dismissed and the
            // lists cleared.
            try { w.dismiss(); } catch (RuntimeException ignored) {}
        }
        popups.clear();
        pads.clear();
        shown = false;
    }

    /** Runs the callback whenever an input device is added or removed. Returns the registered listener, or null. */
    static InputManager.InputDeviceListener listen(Context ctx, final Runnable onChange) {
        InputManager im = (InputManager) ctx.getSystemService(Context.INPUT_SERVICE);
        if (im == null) return null;
        InputManager.InputDeviceListener l = new InputManager.InputDeviceListener() {
            @Override public void onInputDeviceAdded(int deviceId) { onChange.run(); }
            @Override public void onInputDeviceRemoved(int deviceId) { onChange.run(); }
            // Only connect and disconnect matter for deciding whether to show the pads.
            @Override public void onInputDeviceChanged(int deviceId) {}
        };
        // Callbacks run on the main thread. The caller keeps the returned listener to unregister
        // it.
        im.registerInputDeviceListener(l, new Handler(Looper.getMainLooper()));
        return l;
    }
}
