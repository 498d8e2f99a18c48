/*
 * Checks that ConnectButton draws the colour and ring matching its connection state. The test
 * wires a VpnUiPulse listener to the button and drives VpnStateManager off and then on. It sets
 * the connecting state on the button directly. After each step it draws into a recording Canvas
 * and compares the first rim colour and whether a sweep ring was drawn.
 */
package com.zalrotec.freeze.remote

import android.app.Application
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.SweepGradient
import org.robolectric.RuntimeEnvironment
import app.vpn.ConnectionState
import app.vpn.VpnStateManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectButtonTest {
    /** The hub colour and whether the connected sweep ring was drawn, from one draw. */
    private fun drawn(button: ConnectButton): Pair<Int, Boolean> {
        // Only stroke-style circles count as rims, and first() throws if none was drawn. OR-ing
        // Color.BLACK forces full alpha, so a rim paint with any alpha still equals the opaque
        // value parseColor gives for a six-digit colour.
        val rims = ArrayList<Int>()
        var sweep = false
        button.draw(object : Canvas() {
            override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) {
                // A circle shaded by a SweepGradient marks the ring and is never counted as a rim,
                // whatever its style.
                if (paint.shader is SweepGradient) sweep = true
                else if (paint.style == Paint.Style.STROKE) rims.add(paint.color or Color.BLACK)
            }
        })
        return rims.first() to sweep
    }

    @Test
    fun drawsOffConnectingAndOnAsTheStateManagerReports() {
        val app = RuntimeEnvironment.getApplication()
        val button = ConnectButton(app, null).apply { layout(0, 0, 200, 200) }
        val listener = VpnUiPulse.Listener { button.setState(if (it) ConnectionState.ON else ConnectionState.OFF) }
        VpnUiPulse.addListener(listener)
        // The state manager is set to disconnected before attach, so the first draw must show the
        // off colour without the ring.
        VpnStateManager.setConnected(false)
        VpnStateManager.attach(app, false)
        assertEquals(Color.parseColor("#EF4444") to false, drawn(button))

        button.setState(ConnectionState.CONNECTING)
        assertEquals(Color.parseColor("#EAB308") to false, drawn(button))

        // The assertion follows directly, with no looper idling, so the pulse must reach the
        // listener within this call.
        VpnStateManager.setConnected(true)
        assertEquals(Color.parseColor("#22C55E") to true, drawn(button))
        VpnUiPulse.removeListener(listener)
    }
}
