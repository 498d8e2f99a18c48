/*
 * Count of successful probes out of a total; the required count is fixed at 1 and appears only in
 * toString and hashCode.
 */
package app.vpn;

import androidx.annotation.NonNull;

public final class ProbeSummary {
  public final int successes;
  public final int total;

  public ProbeSummary(int i, int i2) {
    this.successes = i;
    this.total = i2;
  }

  @NonNull
  public String toString() {
    return "Summary(successes=" + this.successes + ", required=1, total=" + this.total + ")";
  }

  public int hashCode() {
    int hash = this.successes;
    // Mixes in the fixed required value 1; example: successes 2, total 3 gives (2*31+1)*31+3 =
    // 1956.
    hash = hash * 31 + 1;
    return hash * 31 + this.total;
  }

  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ProbeSummary)) {
      return false;
    }
    ProbeSummary other = (ProbeSummary) o;
    return this.successes == other.successes && this.total == other.total;
  }

}
