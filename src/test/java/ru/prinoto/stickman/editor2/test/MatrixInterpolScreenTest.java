package ru.prinoto.stickman.editor2.test;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.annotation.Config;

import ru.prinoto.stickman.editor2.ScreenTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static android.view.MotionEvent.*;

@Config(qualifiers = "w2000dp-h1000dp-mdpi")
public class MatrixInterpolScreenTest extends ScreenTest {

  private static final int ICON = 0xffff9a10;

  private static void fingers(View v, int action, float... xy) {
    int n = xy.length / 2;
    MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
    for (int i = 0; i < n; i++) {
      props[i] = new MotionEvent.PointerProperties();
      props[i].id = i;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = xy[2 * i];
      coords[i].y = xy[2 * i + 1];
    }
    v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
  }

  @Test
  public void movingIconFollowsTheFingersAndTheMiddleOneGoesHalfway() {
    MatrixInterpolTest screen = start(MatrixInterpolTest.class, intent(MatrixInterpolTest.class));
    View v = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    Bitmap b = shot(v);
    // the 48 px icon: moving at the origin, fixed at (1800, 900) a tenth as big, middle halfway
    assertEquals(ICON, b.getPixel(24, 24));
    assertEquals(ICON, b.getPixel(1802, 902));
    assertEquals(ICON, b.getPixel(913, 463));

    drag(v, 10, 10, 110, 60);
    // two fingers about (550, 500): spread to twice the span, then a quarter turn
    int second = 1 << ACTION_POINTER_INDEX_SHIFT;
    fingers(v, ACTION_DOWN, 500, 500);
    fingers(v, ACTION_POINTER_DOWN | second, 500, 500, 600, 500);
    fingers(v, ACTION_MOVE, 450, 500, 650, 500);
    fingers(v, ACTION_MOVE, 550, 400, 550, 600);
    fingers(v, ACTION_POINTER_UP | second, 550, 400, 550, 600);
    fingers(v, ACTION_UP, 550, 400);

    b = shot(v);
    assertNotEquals(ICON, b.getPixel(24, 24));
    // scaled 2, turned 90 degrees, at (100, 50): the icon's middle lands on (52, 98)
    assertEquals(ICON, b.getPixel(52, 98));
    // halfway: scale 1.05, turned 45 degrees, at (950, 475)
    assertEquals(ICON, b.getPixel(950, 511));
  }
}
