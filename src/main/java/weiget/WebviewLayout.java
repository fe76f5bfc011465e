package weiget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class WebviewLayout extends FrameLayout {

	private int[] mLocation;

	public WebviewLayout(Context context) {
		this(context, null);
	}

	public WebviewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WebviewLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs);
	}

	// Even indices are x coordinates, odd indices are y coordinates; each is scaled and offset.
	public void setLocation(int[] location, float xRatio, float yRatio,
			int xAdd, int yAdd) {
		mLocation = new int[location.length];
		for (int i = 0; i < location.length; i += 2) {
			// The cast truncates toward zero, so 101 with ratio 1.5 and offset 0 gives 151.
			mLocation[i] = (int) (location[i] * xRatio + xAdd);
		}
		for (int i = 1; i < location.length; i += 2) {
			mLocation[i] = (int) (location[i] * yRatio + yAdd);
		}
	}

	// Each child takes four consecutive values: left, top, right, bottom.
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View childView = getChildAt(i);
			// setLocation must run before the first layout and supply four values per child; this
			// layout's own bounds l, t, r, b are ignored.
			childView.layout(mLocation[0 + 4 * i], mLocation[1 + 4 * i],mLocation[2 + 4 * i], mLocation[3 + 4 * i]);
		}
	}
}
