// Stand-in for the display: Robolectric has no surface, so no draw pass runs by itself. drawFrame
// draws one frame of a window the way ViewRootImpl does: the draw listeners, then the views.
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.Window;

/**
 * Unlike ViewRootImpl, drawFrame runs no layout or pre-draw listeners, and it draws into a bitmap
 * that is thrown away.
 */
public final class StandInDisplay {
  private StandInDisplay() {}

  public static void drawFrame(Window window) {
    View decor = window.getDecorView();
    decor.getViewTreeObserver().dispatchOnDraw();
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
        Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bitmap));
    bitmap.recycle();
  }
}
