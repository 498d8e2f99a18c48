/*
 * Immutable match result of an int score and veto, pending and known flags, compared on all four;
 * toString prints it as Match(...).
 */
package app.vpn;

import androidx.annotation.NonNull;

public final class ScoreMatch {
  public final int score;
  public final boolean veto;
  public final boolean pending;
  public final boolean known;

  /**
   * Parameters map by position: z to veto, z2 to pending, z3 to known.
   */
  public ScoreMatch(int i, boolean z, boolean z2, boolean z3) {
    this.score = i;
    this.veto = z;
    this.pending = z2;
    this.known = z3;
  }

  @NonNull
  public String toString() {
    return "Match(score=" + this.score + ", veto=" + this.veto + ", pending=" + this.pending + ", known=" + this.known + ")";
  }

  public int hashCode() {
    // Starts from the raw score, then adds each flag's Boolean hash after multiplying by 31, in
    // veto, pending, known order.
    int hash = this.score;
    hash = hash * 31 + Boolean.hashCode(this.veto);
    hash = hash * 31 + Boolean.hashCode(this.pending);
    return hash * 31 + Boolean.hashCode(this.known);
  }

  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ScoreMatch)) {
      return false;
    }
    ScoreMatch other = (ScoreMatch) o;
    return this.score == other.score && this.veto == other.veto && this.pending == other.pending && this.known == other.known;
  }

}
