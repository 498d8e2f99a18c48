/*
 * Immutable payment plan value compared by id, label, amount text and day count; toString prints
 * it as PayPlan(...).
 */
package app.vpn;

import androidx.annotation.NonNull;

public final class PaymentPlan {
  public final @NonNull String planId;
  public final @NonNull String label;
  public final @NonNull String amount;
  public final int days;

  /**
   * Argument order is id, days, label, amount, unlike the field order, so callers must pass days
   * second.
   */
  public PaymentPlan(@NonNull String planId, int days, @NonNull String label, @NonNull String amount) {
    this.planId = planId;
    this.label = label;
    this.amount = amount;
    this.days = days;
  }

  @NonNull
  public String toString() {
    return "PayPlan(id=" + this.planId + ", label=" + this.label + ", amount=" + this.amount + ", days=" + this.days + ")";
  }

  public int hashCode() {
    int hash = this.planId.hashCode();
    hash = hash * 31 + this.label.hashCode();
    hash = hash * 31 + this.amount.hashCode();
    return hash * 31 + this.days;
  }

  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof PaymentPlan)) {
      return false;
    }
    PaymentPlan other = (PaymentPlan) o;
    // Amount is compared as text, so "9.99" and "9.990" count as different plans.
    return this.planId.equals(other.planId) && this.label.equals(other.label) && this.amount.equals(other.amount) && this.days == other.days;
  }

}
