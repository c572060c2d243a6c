/*
 * Loads a gallery image file into an ImageView as a center-cropped square thumbnail with slightly
 * rounded corners, behind the ImageLoader interface. Glide decodes the file with a placeholder and
 * error image, and the custom target wraps the result in a rounded drawable before showing it.
 */
package screen.recorder.modules.edit.picture.picker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.io.File;

import screen.recorder.R;

/**
 * 用于加载相册图片的Glide实现
 */
public class GlideImageLoader implements ImageLoader {

    @Override
    public void loadImage(final ImageView imageView, String path, int width) {

        try {
            final Context context = imageView.getContext();
            RequestOptions options = new RequestOptions();
            options.centerCrop();
            options.dontAnimate();
            // Both sides are three quarters of width with integer division first, so width 100
            // gives 75 and width 10 gives 6 (10/4 = 2, times 3).
            options.override(width / 4 * 3, width / 4 * 3);
            options.placeholder(R.drawable.default_img);
            options.error(R.drawable.default_img);

            Glide.with(context).asBitmap().load(new File(path)).apply(options).into(new BitmapImageViewTarget(imageView) {
                @Override
                protected void setResource(Bitmap theBitmap) {
                    RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), theBitmap);
                    circularBitmapDrawable.getPaint().setAntiAlias(true);
                    // The radius is 2 dp in pixels using the system density, e.g. 6 px at density
                    // 3.
                    circularBitmapDrawable.setCornerRadius(2 * Resources.getSystem().getDisplayMetrics().density);
                    imageView.setImageDrawable(circularBitmapDrawable);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
