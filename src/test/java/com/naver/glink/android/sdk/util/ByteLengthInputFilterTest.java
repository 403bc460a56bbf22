/*
 * Checks the byte counting and the length filter: ASCII counts one byte per character, Hangul two,
 * and the filter cuts input to a byte budget.
 */
package com.naver.glink.android.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.SpannableStringBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ByteLengthInputFilterTest {
  @Test
  public void countsKoreanAsTwoBytes() {
    assertEquals(3, ByteLengthInputFilter.byteLength("abc"));
    // Two Hangul characters count 2 bytes each, giving 4.
    assertEquals(4, ByteLengthInputFilter.byteLength("한글"));
    assertEquals(0, ByteLengthInputFilter.byteLength(""));
  }

  @Test
  public void filterCutsInputAtTheByteBudget() {
    ByteLengthInputFilter filter = new ByteLengthInputFilter(10);
    SpannableStringBuilder empty = new SpannableStringBuilder("");
    // Input within budget returns null, which an InputFilter uses to keep the input as typed.
    assertNull(filter.filter("abc", 0, 3, empty, 0, 0));
    // Six Hangul characters make 12 bytes; with a budget of 10, five (10 bytes) are kept.
    assertEquals("가나다라마", filter.filter("가나다라마바", 0, 6, empty, 0, 0).toString());
    // A full field, all selected and pasted over: only the pasted text counts.
    SpannableStringBuilder full = new SpannableStringBuilder("abcdefghij");
    // The replaced range 0 to 10 frees all 10 bytes, so the 12 pasted characters are cut to 10.
    assertEquals("klmnopqrst", filter.filter("klmnopqrstuv", 0, 12, full, 0, 10).toString());
  }
}
