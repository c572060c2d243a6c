package screen.recorder.modules.edit.picture.operation.filter;

import android.content.Context;
import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.c;
import jp.co.cyberagent.android.gpuimage.d;
import jp.co.cyberagent.android.gpuimage.e;
import jp.co.cyberagent.android.gpuimage.f;
import jp.co.cyberagent.android.gpuimage.g;
import jp.co.cyberagent.android.gpuimage.h;
import jp.co.cyberagent.android.gpuimage.i;
import jp.co.cyberagent.android.gpuimage.j;
import jp.co.cyberagent.android.gpuimage.l;

public class FilterApplier {

    /**
     * Returns null for a null bitmap or when rendering throws, so callers must handle null.
     */
    public static Bitmap applyFilter(Context context, Bitmap bitmap, int gpuimageMode) {
        if (bitmap == null) {
            return null;
        } else {
            try {
                // A new GPUImage is created per call; nothing is kept between filter choices.
                GPUImage mGPUImage = new GPUImage(context);
                //给它设置图片
                mGPUImage.a(bitmap);
                //设置滤镜
                mGPUImage.a(createFilter(gpuimageMode));
                //得到新的bitmap
                Bitmap newBitmap = mGPUImage.b();

                return newBitmap;
            } catch (Exception e) {
                e.printStackTrace();

                return null;
            }
        }
    }

    public static g createFilter(int gpuimageMode) {
        // Modes 1 to 8 match the filter buttons in FilterActivity. Any other value falls through
        // to the default branch.
        switch (gpuimageMode) {
            case 1:
                return new c();
            case 2:
                return new j(0.99607843F, 0.94509804F, 0.9647059F);
            case 3:
                return new j();
            case 4:
                return new e(1.3F);
            case 5:
                return new h(1.5F);
            case 6:
                return new d();
            case 7:
                return new l();
            case 8:
                return new f();
            default:
                return new i();
        }
    }

}
