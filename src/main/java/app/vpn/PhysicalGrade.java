/*
 * Immutable record of five boolean flags (ok, apiOk, foreignOk, ruOnly, foreignMeasuredDown),
 * compared field by field with a matching hashCode.
 */
package app.vpn;

import androidx.annotation.NonNull;

public final class PhysicalGrade {
    public final boolean ok;
    public final boolean apiOk;
    public final boolean foreignOk;
    public final boolean ruOnly;
    public final boolean foreignMeasuredDown;

  /**
   * Parameters map by position: z to ok, z2 to apiOk, z3 to foreignOk, z4 to ruOnly, z5 to
   * foreignMeasuredDown; swapping two arguments still compiles.
   */
  public PhysicalGrade(boolean z, boolean z2, boolean z3, boolean z4, boolean z5) {
    this.ok = z;
    this.apiOk = z2;
    this.foreignOk = z3;
    this.ruOnly = z4;
    this.foreignMeasuredDown = z5;
  }

  @NonNull
  public String toString() {
    return "PhysicalGrade(ok=" + this.ok + ", apiOk=" + this.apiOk + ", foreignOk=" + this.foreignOk + ", ruOnly=" + this.ruOnly + ", foreignMeasuredDown=" + this.foreignMeasuredDown + ")";
  }

  public int hashCode() {
    // Boolean.hashCode is 1231 for true and 1237 for false; each later flag is added after
    // multiplying by 31, so ok and apiOk swapped give different hashes.
    int hash = Boolean.hashCode(this.ok);
    hash = hash * 31 + Boolean.hashCode(this.apiOk);
    hash = hash * 31 + Boolean.hashCode(this.foreignOk);
    hash = hash * 31 + Boolean.hashCode(this.ruOnly);
    return hash * 31 + Boolean.hashCode(this.foreignMeasuredDown);
  }

  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof PhysicalGrade)) {
      return false;
    }
    PhysicalGrade other = (PhysicalGrade) o;
    return this.ok == other.ok && this.apiOk == other.apiOk && this.foreignOk == other.foreignOk && this.ruOnly == other.ruOnly && this.foreignMeasuredDown == other.foreignMeasuredDown;
  }

}
