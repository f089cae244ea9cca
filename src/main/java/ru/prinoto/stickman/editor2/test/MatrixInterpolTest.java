/*
 * A test screen that draws the same icon through three matrices, so interpolation between two
 * background moves can be seen. TestView builds on BgCropper2 and reads its mMove and
 * mCenterX/mCenterY. On every draw, update() rebuilds three things: a fixed move (scale 0.1,
 * offset 1800,900), the current move, and the field-by-field average of the two. Each move is then
 * turned into a Matrix by apply(). The icon is drawn through all three matrices, with the fixed
 * one on top.
 */
package ru.prinoto.stickman.editor2.test;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.Window;

import com.zalivka.fingerpaint.R;

import ru.prinoto.stickman.editor2.utils.ScrProps;

public class MatrixInterpolTest extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    ScrProps.initialize(this);
    // Window features must be requested before setContentView, or Android throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    
    TestView testView = new TestView(this);
    setContentView(testView);
    
    
  }
  
  class TestView extends BgCropper2 {
    Bitmap img = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
    Matrix matr1 = new Matrix();
    Matrix matr2 = new Matrix();
    Matrix matr3 = new Matrix();
    
    AbstractCropper.BgMove bgmove1 = new AbstractCropper.BgMove();
    AbstractCropper.BgMove bgmove2 = new AbstractCropper.BgMove();
    AbstractCropper.BgMove bgmove3 = new AbstractCropper.BgMove();

    public TestView(Context context) {
      super(context);
    }

    void update() {
      bgmove1.translate[0] = 1800 ;
      bgmove1.translate[1] = 900 ;
      bgmove1.scale = 0.1f;
      bgmove1.center[0] = mCenterX;
      bgmove1.center[1] = mCenterY;
      apply(matr1, bgmove1);
      
      // This copies the reference, so bgmove3 is the very object in mMove and reflects its
      // changes.
      bgmove3 = mMove;
      apply(matr3, mMove);
      // bgmove2 is halfway between the fixed move and the current one
      bgmove2.rotate = (bgmove1.rotate + bgmove3.rotate) / 2;
      // For example, with the fixed scale 0.1 and a current scale of 1.0 the midpoint scale is
      // 0.55, and with a current translate x of 0 its translate x is 900.
      bgmove2.scale = (bgmove1.scale + bgmove3.scale) / 2;
      bgmove2.translate[0] = (bgmove1.translate[0] + bgmove3.translate[0]) / 2;
      bgmove2.translate[1] = (bgmove1.translate[1] + bgmove3.translate[1]) / 2;
      bgmove2.center[0] = (bgmove1.center[0] + bgmove3.center[0]) / 2;
      bgmove2.center[1] = (bgmove1.center[1] + bgmove3.center[1]) / 2;
      
      apply(matr2, bgmove2);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
      
      // The matrices are rebuilt each frame, so the drawn copies follow mMove as it changes.
      update();
      
      canvas.drawBitmap(img, matr3, null);
      canvas.drawBitmap(img, matr2, null);
      
      canvas.drawBitmap(img, matr1, null);
    }
    
    /**
     * Only scale, rotate and translate affect the matrix; the center fields are not read. Scaling
     * and rotation act about the origin before the shift, so with scale 0.1 and translate
     * (1800,900) the pixel (100,50) lands at (1810,905).
     */
    void apply(Matrix mat, AbstractCropper.BgMove tr) {
      mat.reset();
      mat.setScale(tr.scale, tr.scale);
      mat.postRotate(tr.rotate);
      mat.postTranslate(tr.translate[0], tr.translate[1]);
    }
  }
  
}
