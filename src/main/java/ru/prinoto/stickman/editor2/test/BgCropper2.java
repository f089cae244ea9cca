/*
 * Adds only a constructor on top of AbstractCropper's touch handling.
 */
package ru.prinoto.stickman.editor2.test;

import android.content.Context;

public class BgCropper2 extends AbstractCropper {

  public BgCropper2(Context context) {
    super(context);
  }
}
