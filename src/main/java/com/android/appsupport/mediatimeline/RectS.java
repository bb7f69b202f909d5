/*
 * A RectF that also carries a Segment time range: union widens both the box and, when the other
 * rectangle is also a RectS, the range so that it spans both, and contains counts points on the
 * right and bottom edges as inside.
 */
package com.android.appsupport.mediatimeline;

import android.graphics.RectF;

/**
 * A rectangle that also carries a time range, merged on union.
 */
final class RectS extends RectF {
  private final Segment range;

  RectS() {
    range = new Segment();
  }

  RectS(float left, float top, float right, float bottom) {
    super(left, top, right, bottom);
    range = new Segment();
  }

  Segment getSegment() {
    return range;
  }

  void setRange(long start, long end) {
    range.setRange(start, end);
  }

  @Override
  public void union(RectF it) {
    super.union(it);

    if (it instanceof RectS) {
      mergeRange((RectS) it);
    }
  }

  @Override
  public boolean contains(float x, float y) {
    // All four edges are inclusive here, while RectF's own contains excludes the right and bottom
    // edges.
    return this.left < this.right && this.top < this.bottom  // check for empty first
        && x >= this.left && x <= this.right && y >= this.top && y <= this.bottom;
  }

  /**
   * Keeps the smaller start and the larger end, e.g. [10, 20] merged with [5, 15] gives [5, 20].
   */
  private void mergeRange(RectS other) {
    long start = range.getStart();
    long end = range.getEnd();
    if (start > other.range.getStart()) {
      start = other.range.getStart();
    }
    if (end < other.range.getEnd()) {
      end = other.range.getEnd();
    }

    range.setRange(start, end);
  }
}
