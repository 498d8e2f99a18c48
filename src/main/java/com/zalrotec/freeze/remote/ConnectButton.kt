/*
 * Draws a round, animated connect button whose colour and glow follow a ConnectionState, and turns
 * touches into a press animation and a click. setState picks the target colour, starts a colour
 * fade and a looping spin or pulse animator, and rebuilds the cached gradients. The animators
 * write shared fields such as currentColor, connectProgress and glowLevel and request redraws.
 * onDraw reads those fields plus VpnStateManager's connection flag and event deadline, rebuilds
 * gradients when size, colour or state differ from the cached keys, and paints layers back to
 * front from outer halo to hub. Attach, detach and visibility callbacks restart, cancel, pause and
 * resume the animators.
 */
package com.zalrotec.freeze.remote

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.SweepGradient
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import kotlin.math.PI
import kotlin.math.sin
import util.MathUtils
import app.vpn.VpnStateManager
import app.vpn.ConnectionState

/**
 * Both constructor arguments go straight to View, so the button can be inflated from layout XML.
 */
class ConnectButton(
    context: Context,
    attrs: AttributeSet?
) : View(context, attrs) {

    private companion object {
        /**
         * Length in ms of the ripple started on touch down.
         */
        const val PULSE_MS = 220L
        /**
         * Gap in dp between the button's outer radius and the bezel ring; the press animation does
         * not scale it.
         */
        const val BEZEL_PAD_DP = 7f
        /**
         * Outer radius as a share of half the smaller view side; for a 300x400 px view, 150 * 0.41
         * = 61.5 px.
         */
        const val FACE_RADIUS_FRACTION = 0.41f
    }

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        isDither = true
    }

    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    /**
     * Reused every frame to rotate the sweep gradient instead of allocating a Matrix in onDraw.
     */
    private val shaderMatrix = Matrix()

    /**
     * Shaders cached by buildGradients; they depend on size, currentColor and state, so they are
     * rebuilt only when one of those changes.
     */
    private var bodyGradient: RadialGradient? = null
    private var faceGradient: RadialGradient? = null
    private var shadowGradient: RadialGradient? = null
    private var ringGradient: RadialGradient? = null
    private var glossGradient: RadialGradient? = null
    private var sweepGradient: SweepGradient? = null
    /**
     * Keys the cached gradients were built for; onDraw compares them with the live values to
     * decide on a rebuild.
     */
    private var lastWidth = 0
    private var lastHeight = 0
    private var lastColor = 0
    private var lastState: ConnectionState? = null

    private val colorRed = Color.parseColor("#EF4444")
    private val colorYellow = Color.parseColor("#EAB308")
    private val colorGreen = Color.parseColor("#22C55E")
    private val colorCyan = Color.parseColor("#58BAC8")
    private val colorBlue = Color.parseColor("#6677D8")
    private val colorPurple = Color.parseColor("#8A7AE6")
    private val colorSurfaceTop = Color.parseColor("#16161E")
    private val colorSurfaceMid = Color.parseColor("#0C0C12")
    private val colorSurfaceBottom = Color.parseColor("#050508")
    private val colorRimLight = Color.parseColor("#2A2E3A")
    private val colorRim = Color.parseColor("#1E212C")
    private val colorBezel = Color.parseColor("#12131A")

    /**
     * Colour shown right now; during a state change it holds the in-between colour from the
     * ArgbEvaluator, not the target.
     */
    internal var currentColor = colorRed
    private var state: ConnectionState = ConnectionState.OFF
    /**
     * Swings 0..1 and back while CONNECTING; the start values 0.5 and 0.59 equal what setState
     * assigns for CONNECTING and OFF respectively.
     */
    internal var connectProgress = 0.5f
    internal var glowLevel = 0.59f
    /**
     * Drawn only while above zero; the touch ripple animator runs it from 1 down to 0.
     */
    internal var rippleProgress = 0f
    private var pressed = false
    /**
     * Multiplier on the body radii: 1 at rest, 0.965 while held.
     */
    internal var pressScale = 1f
    /**
     * Last glowLevel step (0..255) that caused a redraw; -1 makes the first pulse update always
     * redraw.
     */
    private var lastAlpha = -1
    private var colorAnimator: ValueAnimator? = null
    private var spinAnimator: ValueAnimator? = null
    private var pulseAnimator: ValueAnimator? = null
    private var rippleAnimator: ValueAnimator? = null
    private var pressAnimator: ValueAnimator? = null

    init {
        // Clickable and focusable so the view takes touches and focus; setWillNotDraw(false) keeps
        // onDraw being called.
        isClickable = true
        isFocusable = true
        setWillNotDraw(false)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Flip the stored state so that setState() restarts the animations for the current one
        val prev = state
        state = if (prev == ConnectionState.OFF) ConnectionState.ON else ConnectionState.OFF
        // setState returns early on an unchanged state, so without the flip a reattached view
        // would have no running animators after onDetachedFromWindow cancelled them.
        setState(prev)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancel every animator so none keeps updating a detached view; press and ripple are reset
        // so the view comes back unpressed.
        colorAnimator?.cancel()
        spinAnimator?.cancel()
        pulseAnimator?.cancel()
        pressAnimator?.cancel()
        rippleAnimator?.cancel()
        pressScale = 1f
        rippleProgress = 0f
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Only the looping animators are paused here; the one-shot colour fade is cut short by
        // setState itself when the window is hidden.
        if (visibility == View.VISIBLE) {
            spinAnimator?.resume()
            pulseAnimator?.resume()
        } else {
            spinAnimator?.pause()
            pulseAnimator?.pause()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        buildGradients(w, h)
    }

    internal fun buildGradients(w: Int, h: Int) {
        // A zero size before layout leaves the cached gradients and keys untouched.
        if (w <= 0 || h <= 0) return
        val cx = w / 2f
        val cy = h / 2f
        val base = minOf(w, h) / 2f
        val scale = FACE_RADIUS_FRACTION

        // Same radii as onDraw but without pressScale, so a pressed button draws with shaders
        // sized for rest. For a 300x400 px view: outerR 61.5, faceR 47.97, hubR 38.13.
        val outerR = base * scale
        val faceR = outerR * 0.78f
        val hubR = 0.62f * outerR

        // Centre offset up and left gives the body a lit upper-left edge; CLAMP extends the last
        // stop past the radius.
        bodyGradient = RadialGradient(
            cx - outerR * 0.22f,
            cy - outerR * 0.28f,
            outerR * 1.12f,
            intArrayOf(colorRimLight, colorRim, colorBezel),
            floatArrayOf(0f, 0.46f, 1f),
            Shader.TileMode.CLAMP
        )
        faceGradient = RadialGradient(
            cx,
            cy - faceR * 0.1f,
            faceR,
            intArrayOf(colorSurfaceTop, colorSurfaceMid, colorSurfaceBottom),
            floatArrayOf(0f, 0.52f, 1f),
            Shader.TileMode.CLAMP
        )
        // Transparent out to 58% of the radius, then darkening to alpha 88, centred slightly below
        // the middle to shade the lower face edge.
        shadowGradient = RadialGradient(
            cx,
            cy + faceR * 0.12f,
            faceR,
            intArrayOf(Color.TRANSPARENT, Color.TRANSPARENT, Color.argb(88, 0, 0, 0)),
            floatArrayOf(0f, 0.58f, 1f),
            Shader.TileMode.CLAMP
        )

        // Share of white for the hub highlight and of black for its outer edge; ON uses 0.20 white
        // and 0.30 black, OFF 0.11 and 0.46.
        val ringBlend = when (state) {
            ConnectionState.OFF -> 0.11f
            ConnectionState.CONNECTING -> 0.16f
            ConnectionState.ON -> 0.20f
        }
        val ringShadow = when (state) {
            ConnectionState.OFF -> 0.46f
            ConnectionState.CONNECTING -> 0.36f
            ConnectionState.ON -> 0.30f
        }
        val coreR = hubR * 1.08f
        // The hub shader is built from currentColor and state, which is why a colour or state
        // change forces a rebuild in onDraw.
        ringGradient = RadialGradient(
            cx - hubR * 0.2f,
            cy - hubR * 0.26f,
            coreR,
            intArrayOf(
                blendColor(currentColor, ringBlend, Color.WHITE),
                currentColor,
                blendColor(currentColor, ringShadow, Color.BLACK)
            ),
            floatArrayOf(0f, 0.38f, 1f),
            Shader.TileMode.CLAMP
        )
        glossGradient = RadialGradient(
            cx - hubR * 0.28f,
            cy - hubR * 0.34f,
            hubR * 0.36f,
            intArrayOf(Color.argb(38, 255, 255, 255), Color.TRANSPARENT),
            floatArrayOf(0f, 1f),
            Shader.TileMode.CLAMP
        )
        // Stops begin and end on cyan so the seam at 0/360 degrees has no jump; onDraw rotates it
        // through shaderMatrix.
        sweepGradient = SweepGradient(
            cx, cy,
            intArrayOf(colorCyan, colorBlue, colorPurple, colorCyan),
            floatArrayOf(0f, 0.34f, 0.68f, 1f)
        )

        // Keys are recorded only after all shaders exist, so onDraw's check matches what was
        // built.
        lastWidth = w
        lastHeight = h
        lastColor = currentColor
        lastState = state
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val base = minOf(width, height) / 2f
        // Nothing to draw below one pixel of radius.
        if (base < 1f) return

        // While the colour fade runs currentColor changes each frame, so gradients are rebuilt on
        // every frame of the fade.
        if (width != lastWidth || height != lastHeight || currentColor != lastColor || state != lastState) {
            buildGradients(width, height)
        }

        val uptimeMs = SystemClock.uptimeMillis()
        val realtimeMs = SystemClock.elapsedRealtime()
        val connected = VpnStateManager.isConnected
        val lastEventMs = VpnStateManager.lastEventMs
        // 28 degrees per second of uptime, one turn about every 12.9 s, with no animator behind
        // it.
        val rotation = (uptimeMs * 0.028f) % 360f
        // Progress (0..1) through the 2.5 s window that ends at lastEventMs, or -1 outside it
        val eventAge = if (lastEventMs <= realtimeMs) -1f
        else 1f - MathUtils.clampFloat((lastEventMs - realtimeMs) / 2500f, 0f, 1f)
        // Quick fade-in followed by a half sine wave that decays over the window
        val eventGlow = if (eventAge < 0f) 0f else {
            // fadeIn is 1 at eventAge 0 and reaches 0 at 0.18, after which the sine carries the
            // glow. With 2000 ms left, eventAge = 1 - 2000/2500 = 0.2, fadeIn = 0, and sin(0.2 pi)
            // = 0.588 times 1 - 0.084 gives about 0.54.
            val fadeIn = MathUtils.clampFloat((0.18f - eventAge) / 0.18f, 0f, 1f)
            val wave = sin(PI.toFloat() * eventAge)
            MathUtils.clampFloat(maxOf(fadeIn, (1f - eventAge * 0.42f) * (if (wave < 0f) 0f else wave)), 0f, 1f)
        }

        val baseR = base * FACE_RADIUS_FRACTION
        // Press scaling reaches the body, face and hub through outerR only.
        val outerR = pressScale * baseR
        val faceR = 0.78f * outerR
        // The bezel rings do not shrink while the button is pressed
        val outerGlowR = dp(BEZEL_PAD_DP) + baseR
        val hubR = outerR * 0.62f

        // CONNECTING ignores glowLevel, which setState zeroes, and maps connectProgress 0..1 onto
        // 0.38..1.
        val glowVisual = when (state) {
            ConnectionState.OFF -> glowLevel
            ConnectionState.CONNECTING -> 0.38f + connectProgress * 0.62f
            ConnectionState.ON -> glowLevel
        }
        val glowBoost = when (state) {
            ConnectionState.OFF -> 0.085f
            ConnectionState.CONNECTING -> 0.15f
            ConnectionState.ON -> 0.2f
        }
        // Example ON and connected at glowLevel 0.81: 0.81 * 0.2 + 0.03 = 0.192, so the three halo
        // discs get alpha fractions 0.081, 0.138 and 0.192.
        val ambient = glowVisual * glowBoost + if (connected) 0.03f else 0f

        resetPaint(fillPaint)
        fillPaint.color = withAlpha(currentColor, ambient * 0.42f)
        // Largest, faintest disc first; each smaller disc is painted over it, so alpha stacks
        // toward the centre.
        canvas.drawCircle(cx, cy, dp(18f) + outerGlowR, fillPaint)

        fillPaint.color = withAlpha(currentColor, ambient * 0.72f)
        canvas.drawCircle(cx, cy, outerGlowR + dp(11f), fillPaint)
        fillPaint.color = withAlpha(currentColor, ambient)
        canvas.drawCircle(cx, cy, outerGlowR + dp(5.5f), fillPaint)

        // The rotating sweep ring shows while connected or during an event window; the matrix it
        // sets is also used by the event ring at the end.
        if ((connected || eventGlow > 0f) && sweepGradient != null) {
            val matrix = shaderMatrix
            val ringPaint = strokePaint
            matrix.reset()
            matrix.preRotate(rotation, cx, cy)
            sweepGradient?.setLocalMatrix(matrix)
            resetPaint(ringPaint)
            ringPaint.shader = sweepGradient
            // Alpha is 0.16 base, +0.1 when connected and up to +0.14 from the event glow;
            // connected with no event gives 0.26 * 255 = 66.
            val actA = (eventGlow * 0.14f + ((if (connected) 0.1f else 0f) + 0.16f)) * 255f
            ringPaint.alpha = MathUtils.clampInt(actA.toInt(), 0, 255)
            ringPaint.strokeWidth = dp(3.2f)
            canvas.drawCircle(cx, cy, outerGlowR + dp(3f), ringPaint)
            // Alpha and shader are restored because strokePaint is shared with every stroke below.
            ringPaint.alpha = 255
            ringPaint.shader = null
        }

        // rippleProgress falls from 1 to 0, so the ring starts at outerGlowR + 2 dp, 3 dp wide at
        // alpha 0.40, and spreads to +12 dp while thinning to 1.8 dp and fading to 0.18; at
        // exactly 0 it is no longer drawn.
        if (rippleProgress > 0f) {
            val t = MathUtils.clampFloat(rippleProgress, 0f, 1f)
            val rr = outerGlowR + dp(2f) + dp(10f) * (1f - t)
            resetPaint(strokePaint)
            strokePaint.strokeWidth = dp(1.8f + t * 1.2f)
            strokePaint.color = withAlpha(currentColor, 0.18f + t * 0.22f)
            canvas.drawCircle(cx, cy, rr, strokePaint)
        }

        // Translucent rim-coloured disc laid over the halo out to outerGlowR + 5 dp.
        resetPaint(fillPaint)
        fillPaint.color = withAlpha(colorRim, 0.34f)
        canvas.drawCircle(cx, cy, outerGlowR + dp(5f), fillPaint)

        // OFF draws the coloured bezel slightly fainter.
        val rimAlpha = if (state == ConnectionState.OFF) 0.8f else 0.98f
        resetPaint(strokePaint)
        strokePaint.strokeWidth = dp(2.6f)
        strokePaint.color = withAlpha(currentColor, rimAlpha)
        canvas.drawCircle(cx, cy, outerGlowR, strokePaint)

        // Thin extra ring outside the bezel: ON ties its alpha to glowLevel, CONNECTING to
        // connectProgress, OFF draws none.
        when (state) {
            ConnectionState.ON -> {
                strokePaint.strokeWidth = dp(1.2f)
                strokePaint.color = withAlpha(currentColor, 0.12f + glowLevel * 0.1f)
                canvas.drawCircle(cx, cy, outerGlowR + dp(4f), strokePaint)
            }
            ConnectionState.CONNECTING -> {
                strokePaint.strokeWidth = dp(1.5f)
                strokePaint.color = withAlpha(currentColor, 0.16f + connectProgress * 0.18f)
                canvas.drawCircle(cx, cy, outerGlowR + dp(3f), strokePaint)
            }
            ConnectionState.OFF -> Unit
        }

        // Body, face and shadow shaders were built for the unpressed radii, while these circles
        // use the pressed ones.
        resetPaint(fillPaint)
        fillPaint.shader = bodyGradient
        canvas.drawCircle(cx, cy, outerR, fillPaint)
        fillPaint.shader = faceGradient
        canvas.drawCircle(cx, cy, faceR, fillPaint)
        fillPaint.shader = shadowGradient
        canvas.drawCircle(cx, cy, faceR, fillPaint)
        fillPaint.shader = null

        // Dark line just inside the face edge, then a faint light line on it, giving the face a
        // bevel.
        resetPaint(strokePaint)
        strokePaint.strokeWidth = dp(1.15f)
        strokePaint.color = Color.argb(72, 0, 0, 0)
        canvas.drawCircle(cx, cy, faceR * 0.985f, strokePaint)

        strokePaint.strokeWidth = dp(0.9f)
        strokePaint.color = Color.argb(28, 255, 255, 255)
        canvas.drawCircle(cx, cy, faceR, strokePaint)

        val rp = strokePaint
        val fp = fillPaint

        // Outside CONNECTING ipZoom is 1 and the hub sits at full hubR; while connecting it
        // breathes between 97% and 100%.
        val ipZoom = if (state == ConnectionState.CONNECTING) connectProgress else 1f
        val hubPulse = if (state == ConnectionState.CONNECTING) {
            0.97f + ipZoom * 0.03f
        } else {
            1f
        }
        val r = hubR * hubPulse

        // CONNECTING alpha runs 0.82..0.96 with connectProgress.
        val hubAlpha = when (state) {
            ConnectionState.OFF -> 0.92f
            ConnectionState.CONNECTING -> 0.82f + ipZoom * 0.14f
            ConnectionState.ON -> 0.97f
        }

        resetPaint(fp)
        fp.shader = ringGradient
        // Paint alpha is applied on top of the shader colours, so this fades the whole hub.
        fp.setAlpha(MathUtils.clampInt((hubAlpha * 255f).toInt(), 0, 255))
        canvas.drawCircle(cx, cy, r, fp)
        fp.setAlpha(255)
        fp.shader = null

        resetPaint(rp)
        rp.strokeWidth = dp(1.05f)
        // Hub outline: currentColor moved 55% toward black, at under half the hub alpha.
        rp.color = withAlpha(blendColor(currentColor, 0.55f, Color.BLACK), hubAlpha * 0.42f)
        canvas.drawCircle(cx, cy, r * 0.985f, rp)

        resetPaint(fp)
        // Gloss highlight goes last over the hub, offset up and left.
        fp.shader = glossGradient
        canvas.drawCircle(cx, cy, r, fp)
        fp.shader = null

        // The event ring grows from outerGlowR + 6 dp to + 28 dp over the window and thins from
        // about 2.38 dp to 1.54 dp. With eventGlow above zero the sweep block above has already
        // run, so sweepGradient still carries this frame's rotation.
        if (eventGlow > 0f) {
            val t = MathUtils.clampFloat(eventAge, 0f, 1f)
            val rc = outerGlowR + dp(6f) + dp(22f) * t
            val rp2 = strokePaint
            resetPaint(rp2)
            rp2.strokeWidth = dp(2.2f) * (1.08f - t * 0.38f)
            if (sweepGradient != null) {
                rp2.shader = sweepGradient
                rp2.alpha = MathUtils.clampInt(((0.22f + eventGlow * 0.22f) * 255f).toInt(), 0, 255)
            } else {
                rp2.color = withAlpha(colorCyan, 0.28f + eventGlow * 0.16f)
            }
            canvas.drawCircle(cx, cy, rc, rp2)
            // Restore the shared paint for the next frame.
            rp2.alpha = 255
            rp2.shader = null
        }
    }

    /**
     * Clears only shader, path effect, mask filter and alpha; colour and stroke width persist, so
     * every caller sets them after resetting.
     */
    private fun resetPaint(p: Paint) {
        p.shader = null
        p.pathEffect = null
        p.maskFilter = null
        p.alpha = 255
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A disabled button reports the touch as not handled.
        if (!isEnabled) return false
        // Actions not listed, such as MOVE, are consumed only while a press is in progress.
        return when (event.actionMasked) {
            // Consuming DOWN is what makes the later MOVE, UP and CANCEL events of the gesture
            // arrive here.
            MotionEvent.ACTION_DOWN -> {
                pressed = true
                rippleAnimator?.cancel()
                rippleAnimator = ValueAnimator.ofFloat(1f, 0f).apply {
                    duration = PULSE_MS
                    interpolator = LinearInterpolator()
                    addUpdateListener { rippleProgress = it.animatedValue as Float; invalidate() }
                    start()
                }
                animateScale(0.965f)
                true
            }
            MotionEvent.ACTION_UP -> {
                // Clicks only if this gesture began with a DOWN here; a CANCEL in between clears
                // pressed and so suppresses the click.
                if (pressed) {
                    pressed = false
                    animateScale(1f)
                    performClick()
                }
                true
            }
            MotionEvent.ACTION_CANCEL -> {
                pressed = false
                animateScale(1f)
                true
            }
            else -> pressed
        }
    }

    fun setState(newState: ConnectionState) {
        // Same state is a no-op; onAttachedToWindow flips state first to get past this check.
        if (newState == state) return
        val fromColor = currentColor
        state = newState

        val targetColor = when (newState) {
            ConnectionState.OFF -> colorRed
            ConnectionState.CONNECTING -> colorYellow
            ConnectionState.ON -> colorGreen
        }

        colorAnimator?.cancel()
        colorAnimator = null

        // Equal colours need no fade; otherwise the fade starts from whatever colour is shown now,
        // even mid-way through an earlier fade.
        if (fromColor == targetColor) {
            currentColor = targetColor
        } else {
            currentColor = fromColor
            colorAnimator = ValueAnimator.ofObject(ArgbEvaluator(), fromColor, targetColor).apply {
                duration = 520L
                interpolator = AccelerateDecelerateInterpolator()
                addUpdateListener {
                    currentColor = it.animatedValue as Int
                    invalidate()
                }
                addListener(StateAnimationListener(this@ConnectButton, targetColor))
                start()
            }
            // With the window hidden the fade is ended at once, jumping currentColor to the target
            // and firing the end listeners.
            if (windowVisibility != View.VISIBLE) colorAnimator?.end()
        }

        // Looping animators of the old state are always dropped before the new state's one starts.
        spinAnimator?.cancel()
        pulseAnimator?.cancel()
        spinAnimator = null
        pulseAnimator = null

        when (newState) {
            ConnectionState.CONNECTING -> {
                connectProgress = 0.5f
                glowLevel = 0f
                // connectProgress swings 0..1..0 every 4.8 s and each frame redraws directly.
                spinAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
                    duration = 2400; repeatCount = ValueAnimator.INFINITE
                    repeatMode = ValueAnimator.REVERSE
                    interpolator = AccelerateDecelerateInterpolator()
                    addUpdateListener { connectProgress = it.animatedValue as Float; invalidate() }
                    start()
                }
            }
            ConnectionState.ON -> {
                connectProgress = 0f
                glowLevel = 0.81f
                // Pulse updates go through updateGlowAlpha, which skips redraws that would not
                // change the drawn alpha.
                pulseAnimator = ValueAnimator.ofFloat(0.68f, 1f).apply {
                    duration = 2200; repeatCount = ValueAnimator.INFINITE
                    repeatMode = ValueAnimator.REVERSE
                    interpolator = AccelerateDecelerateInterpolator()
                    addUpdateListener { glowLevel = it.animatedValue as Float; updateGlowAlpha() }
                    start()
                }
            }
            ConnectionState.OFF -> {
                connectProgress = 0f
                glowLevel = 0.59f
                pulseAnimator = ValueAnimator.ofFloat(0.46f, 0.74f).apply {
                    duration = 2800; repeatCount = ValueAnimator.INFINITE
                    repeatMode = ValueAnimator.REVERSE
                    interpolator = AccelerateDecelerateInterpolator()
                    addUpdateListener { glowLevel = it.animatedValue as Float; updateGlowAlpha() }
                    start()
                }
            }
        }

        // New animators start paused if the window is hidden, matching onWindowVisibilityChanged.
        if (windowVisibility != View.VISIBLE) { spinAnimator?.pause(); pulseAnimator?.pause() }
        // Rebuild now so ringGradient uses the new state's blend amounts; currentColor here is
        // still the fade's starting colour.
        if (width > 0 && height > 0) buildGradients(width, height)
        invalidate()
    }

    private fun animateScale(to: Float) {
        pressAnimator?.cancel()
        // Starts from the current pressScale, so a release during the press-down animation
        // reverses smoothly from mid-way.
        pressAnimator = ValueAnimator.ofFloat(pressScale, to).apply {
            duration = 120L
            addUpdateListener {
                pressScale = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    /**
     * Converts dp to px; at density 2.75, BEZEL_PAD_DP 7 gives 19.25 px.
     */
    private fun dp(v: Float) = v * resources.displayMetrics.density

    // Redraws only when the glow alpha step changed, or always while the VPN ring is animating
    internal fun updateGlowAlpha() {
        // glowLevel 0.81 gives step 206; the OFF pulse 0.46..0.74 covers steps 117..188.
        val a = (glowLevel * 255).toInt()
        // While connected or before the event deadline the ring rotation needs every frame, and in
        // ON and OFF no other animator invalidates the view.
        val watch = VpnStateManager.isConnected ||
                VpnStateManager.lastEventMs > SystemClock.elapsedRealtime()
        if (a != lastAlpha || watch) {
            lastAlpha = a
            invalidate()
        }
    }

    /**
     * Linear mix per RGB channel: amount 0 keeps base, 1 gives target; a channel of 100 moved 0.2
     * toward 255 gives 100 * 0.8 + 255 * 0.2 = 131. The result is opaque whatever the inputs'
     * alpha.
     */
    private fun blendColor(base: Int, amount: Float, target: Int): Int {
        val t = MathUtils.clampFloat(amount, 0f, 1f)
        val b = 1f - t
        return Color.rgb(
            MathUtils.clampInt((Color.red(target) * t + Color.red(base) * b).toInt(), 0, 255),
            MathUtils.clampInt((Color.green(target) * t + Color.green(base) * b).toInt(), 0, 255),
            MathUtils.clampInt((Color.blue(target) * t + Color.blue(base) * b).toInt(), 0, 255)
        )
    }

    /**
     * Keeps the RGB and replaces the alpha with fraction * 255 truncated, so 0.5 gives 127.
     */
    private fun withAlpha(color: Int, fraction: Float): Int =
        Color.argb(
            (MathUtils.clampFloat(fraction, 0f, 1f) * 255).toInt(),
            Color.red(color),
            Color.green(color),
            Color.blue(color)
        )
}
