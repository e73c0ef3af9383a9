/*
 * Immutable pair of two HandoffTask values with value equality. equals, hashCode and toString all
 * dereference both fields, so null components throw there. toString prints "[a]" when the two are
 * equal and "[a, b]" otherwise.
 */
package audio.mpeg;

/**
 * Pair of two values; toString prints a single value when both are equal.
 */
public final class ValuePair {
    public final HandoffTask first;
    public final HandoffTask second;

    public ValuePair(HandoffTask first, HandoffTask second) {
        this.first = first;
        this.second = second;
    }

    @Override public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        ValuePair that = (ValuePair) other;
        return first.equals(that.first) && second.equals(that.second);
    }

    @Override public int hashCode() {
        int r = 31 * first.hashCode();
        return r + second.hashCode();
    }

    public String toString() {
        return "[" + first + (first.equals(second) ? "" : ", " + second) + "]";
    }
}
