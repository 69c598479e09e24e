package com.ralvelor.britetix.music.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.britetix.sound.R;

/**
 * A ListView whose rows can be dragged to a new place by their grabber view. While a row is
 * dragged, a picture of it follows the finger and a gap opens where it would land; on release the
 * DropListener gets the row's old position and its new one.
 * 
 * normal_height is the height of a row, used to tell which row the finger is over; the gap row is
 * expanded_height tall. grabber names the id of the drag handle inside each row, and
 * dragndrop_background is the colour behind the dragged picture.
 */
public class TouchListView extends ListView {

	private static final String TAG = "TouchListView";

	/**
	 * Told where a dragged row was released.
	 */
	public interface DropListener {
		/**
		 * @param from
		 *            the position the row was dragged from
		 * @param to
		 *            the position the row should have once moved
		 */
		void drop(int from, int to);
	}

	private DropListener mDropListener;

	/** The picture of the dragged row, drawn over the list; null when nothing is dragged */
	private Bitmap mDragBitmap;
	/** Top of the dragged picture, in list coordinates */
	private int mDragBitmapTop;
	/** Where in the dragged row the finger is, from the row's top */
	private int mDragPointOffset;

	/** Position the dragged row came from */
	private int mSrcDragPos;
	/** Position the dragged row would land on */
	private int mDragPos;

	/** Above this y the list scrolls up while dragging, below mLowerBound it scrolls down */
	private int mUpperBound;
	private int mLowerBound;
	private int mHeight;

	private int mItemHeightNormal;
	private int mItemHeightExpanded;
	private int mGrabberId;
	private int mDragndropBackgroundColor;

	private Rect mTempRect = new Rect();

	public TouchListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TouchListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TouchListView, 0, 0);
		mItemHeightNormal = a.getDimensionPixelSize(R.styleable.TouchListView_normal_height, 0);
		mItemHeightExpanded = a.getDimensionPixelSize(R.styleable.TouchListView_expanded_height, 0);
		// With no grabber attribute the id is -1, findViewById finds nothing, and no drag can
		// start.
		mGrabberId = a.getResourceId(R.styleable.TouchListView_grabber, -1);
		mDragndropBackgroundColor = a.getColor(R.styleable.TouchListView_dragndrop_background,
				0x00000000);
		a.recycle();

		// A row folded or expanded for a drag goes back to its own height before it is reused.
		setRecyclerListener(new RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
				restoreRow(view);
			}
		});
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Dragging is off while no DropListener is set.
		if (mDropListener != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int itemnum = pointToPosition(x, y);
			if (itemnum != AdapterView.INVALID_POSITION) {
				// Children are indexed from the first visible position, not from the adapter
				// position.
				View item = getChildAt(itemnum - getFirstVisiblePosition());
				View grabber = item.findViewById(mGrabberId);
				// A drag starts only on the grabber, so taps elsewhere in the row keep working. A
				// hidden grabber has no size and starts nothing.
				if (grabber != null) {
					Rect r = mTempRect;
					grabber.getDrawingRect(r);
					// Converts the grabber's rect to list coordinates so it can be compared with
					// the touch point.
					offsetDescendantRectToMyCoords(grabber, r);
					if (r.contains(x, y)) {
						startDragging(item, itemnum, y);
						// Taking the gesture here sends its later events to onTouchEvent.
						return true;
					}
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With no drag in progress the list behaves as usual.
		if (mDragBitmap == null) {
			return super.onTouchEvent(ev);
		}
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			mDragBitmapTop = y - mDragPointOffset;
			int itemnum = getItemForPosition(y);
			// Over no row, the last landing place is kept.
			if (itemnum >= 0) {
				mDragPos = itemnum;
			}
			scrollWhileDragging(y);
			// Run on every move, because rows scrolled into view come back without the gap.
			doExpansion();
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			stopDragging();
			// A drop back onto the starting position is still reported, with from equal to to.
			if (mDropListener != null && mDragPos >= 0 && mDragPos < getCount()) {
				mDropListener.drop(mSrcDragPos, mDragPos);
			}
			// Rows get their heights back only after the listener has run.
			unExpandViews();
			break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragBitmap != null) {
			canvas.drawBitmap(mDragBitmap, 0, mDragBitmapTop, null);
		}
	}

	private void startDragging(View item, int itemnum, int y) {
		// Without the attributes the dragged row's own height is used.
		if (mItemHeightNormal <= 0) {
			mItemHeightNormal = item.getHeight();
		}
		if (mItemHeightExpanded <= 0) {
			// For example, a normal height of 48 px gives a 96 px gap.
			mItemHeightExpanded = mItemHeightNormal * 2;
		}
		// Four bytes per pixel; freed in stopDragging.
		mDragBitmap = Bitmap.createBitmap(item.getWidth(), item.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(mDragBitmap);
		c.drawColor(mDragndropBackgroundColor);
		item.draw(c);

		// Keeps the picture under the finger at the point where the row was grabbed.
		mDragPointOffset = y - item.getTop();
		mDragBitmapTop = item.getTop();
		mSrcDragPos = itemnum;
		mDragPos = itemnum;

		mHeight = getHeight();
		// If the grab starts inside a scroll zone, the bound begins at the finger, so no scrolling
		// starts until the finger moves further toward the edge. For example, with a height of 900
		// and a grab at y 100, the bound is 100, not 300.
		mUpperBound = Math.min(y, mHeight / 3);
		mLowerBound = Math.max(y, mHeight * 2 / 3);

		doExpansion();
		invalidate();
	}

	private void stopDragging() {
		if (mDragBitmap != null) {
			// Once recycled the bitmap must not be drawn, hence the null check in dispatchDraw.
			mDragBitmap.recycle();
			mDragBitmap = null;
		}
		invalidate();
	}

	/**
	 * The position the dragged row would land on with the finger at y, or -1 when y is over no
	 * row. The rows are taken to be of normal height, with the source row folded away.
	 */
	private int getItemForPosition(int y) {
		// Takes the point half a row above the picture's top, so the landing place moves once the
		// picture passes the middle of a row.
		int adjustedy = y - mDragPointOffset - (mItemHeightNormal / 2);
		int pos = myPointToPosition(0, adjustedy);
		if (pos >= 0) {
			// Positions up to the source get one added to allow for the folded source row.
			if (pos <= mSrcDragPos) {
				pos += 1;
			}
		} else if (adjustedy < 0) {
			// above the first row
			pos = 0;
		}
		// Clamped to the last row; an empty list gives -1, which the drop check rejects.
		if (pos >= getCount()) {
			pos = getCount() - 1;
		}
		return pos;
	}

	/**
	 * Like pointToPosition, but finds a row even when y falls in the gap of an expanded row.
	 */
	private int myPointToPosition(int x, int y) {
		if (y < 0) {
			return AdapterView.INVALID_POSITION;
		}
		Rect frame = mTempRect;
		final int count = getChildCount();
		// Hit rects cover each child's current height, so the expanded gap counts as part of its
		// row.
		for (int i = count - 1; i >= 0; i--) {
			final View child = getChildAt(i);
			child.getHitRect(frame);
			if (frame.contains(x, y)) {
				return getFirstVisiblePosition() + i;
			}
		}
		return AdapterView.INVALID_POSITION;
	}

	/**
	 * Folds the source row away and opens a gap of expanded height where the row would land. The
	 * gap is the row below the landing place when dragging down, the row at it when dragging up.
	 */
	private void doExpansion() {
		int childnum = mDragPos - getFirstVisiblePosition();
		if (mDragPos > mSrcDragPos) {
			// When dragging down, the gap opens on the row after the landing place.
			childnum++;
		}
		// Null when the source row is scrolled out of view; then no row is folded.
		View first = getChildAt(mSrcDragPos - getFirstVisiblePosition());

		for (int i = 0;; i++) {
			View vv = getChildAt(i);
			if (vv == null) {
				break;
			}
			// Every other row is reset on each pass, which closes a gap left by an earlier landing
			// place.
			int height = ViewGroup.LayoutParams.WRAP_CONTENT;
			int visibility = View.VISIBLE;
			if (vv.equals(first)) {
				if (mDragPos == mSrcDragPos) {
					// hovering over the original place: keep its space, hide its content
					visibility = View.INVISIBLE;
				} else {
					// elsewhere: fold it away
					height = 1;
				}
			} else if (i == childnum) {
				// No gap opens when landing on the last position.
				if (mDragPos < getCount() - 1) {
					height = mItemHeightExpanded;
				}
			}
			ViewGroup.LayoutParams params = vv.getLayoutParams();
			params.height = height;
			vv.setLayoutParams(params);
			vv.setVisibility(visibility);
		}
	}

	/**
	 * Gives every shown row back its own height and content.
	 */
	private void unExpandViews() {
		for (int i = 0;; i++) {
			View v = getChildAt(i);
			if (v == null) {
				break;
			}
			restoreRow(v);
		}
	}

	private static void restoreRow(View v) {
		ViewGroup.LayoutParams params = v.getLayoutParams();
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		v.setLayoutParams(params);
		v.setVisibility(View.VISIBLE);
	}

	/**
	 * Scrolls faster the nearer the finger is to the top or bottom edge.
	 */
	private void scrollWhileDragging(int y) {
		// After the finger leaves the zone it started in, the bounds return to a third of the
		// height.
		if (y >= mHeight / 3) {
			mUpperBound = mHeight / 3;
		}
		if (y <= mHeight * 2 / 3) {
			mLowerBound = mHeight * 2 / 3;
		}
		int speed = 0;
		if (y > mLowerBound) {
			// For example, with a height of 900 the lower bound is 600, and past 750 each move
			// scrolls 16 px instead of 4.
			speed = y > (mHeight + mLowerBound) / 2 ? 16 : 4;
		} else if (y < mUpperBound) {
			speed = y < mUpperBound / 2 ? -16 : -4;
		}
		if (speed != 0) {
			// Scrolls by moving the row in the middle of the list up or down by speed pixels.
			int ref = pointToPosition(0, mHeight / 2);
			if (ref == AdapterView.INVALID_POSITION) {
				// in the gap between two rows
				ref = pointToPosition(0, mHeight / 2 + getDividerHeight() + 64);
			}
			// An invalid ref gives an index out of range, getChildAt returns null, and nothing
			// scrolls.
			View v = getChildAt(ref - getFirstVisiblePosition());
			if (v != null) {
				setSelectionFromTop(ref, v.getTop() - speed);
			}
		}
	}
}
