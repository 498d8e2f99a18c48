/*
 * Performs one of two UI actions on the activity, chosen by which constructor built it. The
 * (activity, Bitmap?, String) constructor sets mode 1 and the (activity, String, Bitmap?)
 * constructor sets mode 0, so only the argument order selects the mode. Mode 0 shows the pairing
 * QR code only if payText still equals the activity's current pairing code and the TV is unpaired,
 * so an outdated code is dropped. Mode 1 builds the trial-expired dialog with a pay button, an
 * optional QR image and the payment text. Its account button routes to TvDialogClickListener
 * action 7.
 */
package app.tv.ui

import android.content.DialogInterface
import android.graphics.Bitmap
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrotec.freeze.tv.TvMainActivity
import com.zalrotec.vpn369tv.R
import kotlin.jvm.internal.Lambda

// mode 0: show the pairing QR code; otherwise: show the "trial expired" payment dialog
internal class TvPaymentDialogAction private constructor(private val mode: Int, private val activity: TvMainActivity, private val qrBitmap: Bitmap?, private val payText: String) : Lambda<Unit>(0), () -> Unit {
    constructor(
        activity: TvMainActivity,
        qr: Bitmap?,
        pay: String
    ) : this(1, activity, qr, pay) {
    }

    constructor(
        activity: TvMainActivity,
        pay: String,
        qr: Bitmap?
    ) : this(0, activity, qr, pay) {
    }

    override fun invoke() {
        when (mode) {
            0 -> {
                // payText carries the pairing code here, so a QR generated for a code that has
                // since been replaced, or arriving after pairing, is not shown.
                if (activity.pairingCode == payText && !activity.isPaired()) {
                    activity.qrPanel?.setVisibility(0)
                    activity.qrCaption?.setVisibility(0)
                    activity.qrImage.setVisibility(0)
                    activity.qrImage.setImageBitmap(qrBitmap)
                    activity.qrImage.setScaleType(ImageView.ScaleType.FIT_CENTER)
                    activity.qrImage.setAdjustViewBounds(false)
                    activity.qrImage.setCropToPadding(false)
                    val tv: TvMainActivity = activity
                    // Scrolling is posted to the content root, so it runs after the visibility
                    // changes above.
                    tv.contentRoot?.post(ScrollToFocusRunnable(tv, payText))
                }
            }
            else -> {
                val tv: TvMainActivity = activity
                val pad: Int = tv.dp(16)
                val box: LinearLayout = LinearLayout(tv)
                box.setOrientation(1)
                box.setPadding(pad, pad, pad, pad)
                val payBtn: Button = Button(tv)
                payBtn.setText("Оплатить в приложении")
                payBtn.setAllCaps(false)
                payBtn.setTextSize(15.0f)
                payBtn.setFocusable(true)
                payBtn.setFocusableInTouchMode(true)
                payBtn.setBackgroundResource(R.drawable.btn_tv_connect_bg)
                // -1 is opaque white; the layout params below are match-parent width and
                // wrap-content height.
                payBtn.setTextColor(-1)
                payBtn.setPadding(
                    tv.dp(
                        20
                    ), tv.dp(12), tv.dp(20), tv.dp(12)
                )
                payBtn.setLayoutParams(LinearLayout.LayoutParams(-1, -2))
                // The pay button goes through TvMenuClickListener action 7, not this dialog's
                // listener.
                payBtn.setOnClickListener(TvMenuClickListener(tv, 7))
                tv.applyFocusScale(payBtn, 1.08f)
                box.addView(payBtn)
                val hint: TextView = TextView(tv)
                hint.setText("или отсканируйте телефоном:")
                hint.setTextSize(13.0f)
                hint.setPadding(0, tv.dp(12), 0, 0)
                box.addView(hint)
                // Without a bitmap the dialog still shows the hint and the payment text, just
                // without the 220 dp image.
                if (qrBitmap != null) {
                    val qrImg: ImageView = ImageView(tv)
                    qrImg.setImageBitmap(qrBitmap)
                    val qrLp: LinearLayout.LayoutParams =
                        LinearLayout.LayoutParams(tv.dp(220), tv.dp(220))
                    qrLp.topMargin = tv.dp(10)
                    qrImg.setLayoutParams(qrLp)
                    box.addView(qrImg)
                }
                val url: TextView = TextView(tv)
                url.setText(payText)
                url.setTextSize(10.0f)
                url.setPadding(0, tv.dp(8), 0, 0)
                box.addView(url)
                // Focus is requested by a posted runnable, so it runs after the button is attached
                // and D-pad navigation starts on it.
                payBtn.post(FocusRequestRunnable(payBtn))
                try {
                    val dialog: f.h_2? =
                        tv.activeDialog
                    dialog?.dismiss()
                } catch (e: Throwable) {
                }
                val builder: d2.c = d2.c(tv)
                (builder.g as f.d_2).d =
                    "Пробный период истёк"
                (builder.g as f.d_2).r = box
                builder.c(
                    "Задать email и пароль",
                    TvDialogClickListener(tv, 7)
                )
                builder.b("Позже", null as DialogInterface.OnClickListener?)
                // The dialog object is built before showing so a dismiss listener holding dlg
                // itself can be attached. It is then shown and stored as activeDialog, replacing
                // the one dismissed above.
                val dlg: f.h_2 = builder.a()
                dlg.setOnDismissListener(DialogDismissListener(tv, dlg, 2))
                dlg.show()
                tv.activeDialog = dlg
            }
        }
    }
}
