/*
 * Exposes each slider value as a virtual accessibility item. Hit testing and node setup both fill
 * the shared Rect r through BaseSlider.w, so touch and focus areas match. The item list is simply
 * the value indices. Actions change one value and then call x(), postInvalidate and refreshItem.
 * Node setup advertises seek-bar semantics with range info and a spoken description.
 */
package com.google.android.material.slider;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.SeekBar;

import com.zalrotec.vpn369tv.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import accessibility.NodeAction;
import accessibility.NodeInfo;
import math.MathUtils;
import touch.TouchHelper;

public final class f_2 extends TouchHelper {
    /**
     * Scratch rectangle that each hit test or node setup overwrites.
     */
    public final Rect r;
    public final BaseSlider q;

    public f_2(BaseSlider baseSlider) {
        super(baseSlider);
        this.r = new Rect();
        this.q = baseSlider;
    }

    @Override // touch.TouchHelper
    public final int n(float x, float y) {
        for (int index = 0; index < this.q.getValues().size(); index++) {
            Rect rect = this.r;
            this.q.w(index, rect);
            if (rect.contains((int) x, (int) y)) {
                return index;
            }
        }
        return -1;
    }

    @Override // touch.TouchHelper
    public final void o(ArrayList arrayList) {
        for (int index = 0; index < this.q.getValues().size(); index++) {
            arrayList.add(Integer.valueOf(index));
        }
    }

    @Override // touch.TouchHelper
    public final boolean s(int index, int action, Bundle bundle) {
        BaseSlider baseSlider = this.q;
        if (!baseSlider.isEnabled()) {
            return false;
        }
        if (action == 4096 || action == 8192) {
            int ignored = BaseSlider.z0;
            float step = baseSlider.d0;
            // A zero d0 falls back to 1, so the step count never divides by zero.
            if (step == 0.0f) {
                step = 1.0f;
            }
            float steps = (baseSlider.W - baseSlider.V) / step;
            // Coarsen the step so the whole range takes at most about 20 steps
            if (!(steps <= 20)) {
                // e.g. W − V = 100 with step 1 gives 100 steps, and round(100/20) = 5 makes each
                // action move 5; 30 steps round 1.5 up to 2.
                step *= (float) Math.round(steps / 20);
            }
            if (action == 8192) {
                step = -step;
            }
            // When l() is true the direction flips a second time, so 8192 then moves up.
            if (baseSlider.l()) {
                step = -step;
            }
            if (baseSlider.u(index, MathUtils.clamp(((Float) baseSlider.getValues().get(index)).floatValue() + step, baseSlider.getValueFrom(), baseSlider.getValueTo()))) {
                baseSlider.x();
                baseSlider.postInvalidate();
                refreshItem(index);
                return true;
            }
        } else if (action == android.R.id.accessibilityActionSetProgress && bundle != null && bundle.containsKey("android.view.accessibility.action.ARGUMENT_PROGRESS_VALUE")) {
            // The progress value reaches u as read, without the clamp applied in the scroll
            // branch.
            float progress = bundle.getFloat("android.view.accessibility.action.ARGUMENT_PROGRESS_VALUE");
            int ignored = BaseSlider.z0;
            if (baseSlider.u(index, progress)) {
                baseSlider.x();
                baseSlider.postInvalidate();
                refreshItem(index);
                return true;
            }
        }
        return false;
    }

    @Override // touch.TouchHelper
    public final void u(int index, NodeInfo node) {
        String rangeLabel;
        AccessibilityNodeInfo accessibilityNodeInfo = node.info;
        node.addAction(NodeAction.SET_PROGRESS);
        BaseSlider baseSlider = this.q;
        List<Float> values = baseSlider.getValues();
        float floatValue = values.get(index).floatValue();
        float valueFrom = baseSlider.getValueFrom();
        float valueTo = baseSlider.getValueTo();
        if (baseSlider.isEnabled()) {
            if (floatValue > valueFrom) {
                node.addActionId(8192);
            }
            if (floatValue < valueTo) {
                node.addActionId(4096);
            }
        }
        accessibilityNodeInfo.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(1, valueFrom, valueTo, floatValue));
        // The SeekBar class name lets accessibility services present the item as a seek bar.
        node.setClassName(SeekBar.class.getName());
        StringBuilder builder = new StringBuilder();
        // The text is the content description plus a comma when set, then the label, ", " and the
        // formatted value.
        if (baseSlider.getContentDescription() != null) {
            builder.append(baseSlider.getContentDescription());
            builder.append(",");
        }
        String formatted = baseSlider.g(floatValue);
        String description = baseSlider.getContext().getString(R.string.material_slider_value);
        // With several values, the last index gets the range-end string, index 0 the range-start
        // string and middle indices an empty label. A single value keeps the value string.
        if (values.size() > 1) {
            if (index == baseSlider.getValues().size() - 1) {
                rangeLabel = baseSlider.getContext().getString(R.string.material_slider_range_end);
            } else {
                rangeLabel = index == 0 ? baseSlider.getContext().getString(R.string.material_slider_range_start) : "";
            }
            description = rangeLabel;
        }
        Locale locale = Locale.US;
        builder.append(description + ", " + formatted);
        accessibilityNodeInfo.setContentDescription(builder.toString());
        Rect rect = this.r;
        baseSlider.w(index, rect);
        accessibilityNodeInfo.setBoundsInParent(rect);
    }
}
