package seltato;

/**
 * An immutable group of four values, such as the start, end, pattern and replacement of a text
 * replacement.
 */
public final class Quad<A, B, C, D> {

  private final A first;
  private final B second;
  private final C third;
  private final D fourth;

  /**
   * Instances are made only through of(). Null values are allowed, and toString prints them as
   * "null".
   */
  private Quad(A first, B second, C third, D fourth) {
    this.first = first;
    this.second = second;
    this.third = third;
    this.fourth = fourth;
  }

  public static <A, B, C, D> Quad<A, B, C, D> of(A first, B second, C third, D fourth) {
    return new Quad<>(first, second, third, fourth);
  }

  public A getFirst() {
    return first;
  }

  public B getSecond() {
    return second;
  }

  public D getFourth() {
    return fourth;
  }

  @Override
  public String toString() {
    // Prints all four values, the third included.
    return "(" + first + ", " + second + ", " + third + ", " + fourth + ")";
  }
}
