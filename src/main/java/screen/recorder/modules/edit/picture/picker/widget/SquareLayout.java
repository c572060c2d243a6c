/*
 * A RelativeLayout that is always square: its width comes from the parent's measure spec and is
 * used as the height too.
 */
package screen.recorder.modules.edit.picture.picker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

//正方形
public class SquareLayout extends RelativeLayout {
    
    public SquareLayout(Context context) {
		super(context);
	}
      
    public SquareLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
      
    public SquareLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override  
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the width the parent allows; the measured height set here is replaced by the
		// super.onMeasure call below.
		this.setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
				getDefaultSize(0, heightMeasureSpec));
		int childWidthSize = getMeasuredWidth();
		// 高度和宽度一样
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize,
				MeasureSpec.EXACTLY);
		// Reusing the exact width spec for the height makes, for example, a 300-pixel width lay
		// out as 300x300.
		heightMeasureSpec = widthMeasureSpec;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
