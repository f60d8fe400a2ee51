/*
 * Base fragment whose layout id is supplied through setContentView before the fragment is shown.
 * onCreateView inflates that layout once, injects the ViewInject fields from the root view, hands
 * the root to initFragmentView and then caches it. Later onCreateView calls return the cached
 * root. onDestroy closes the TaskHandler, nulls the injected fields and drops the cache, so a
 * later creation inflates the layout again.
 */
package com.pelneren.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.pelneren.happybus.message.MessageProcessor;
import com.pelneren.happybus.message.TaskHandler;
import com.pelneren.trace.Logger;

import java.io.EOFException;
import java.lang.reflect.Field;

public abstract class BaseFragment extends Fragment implements MessageProcessor {
	final String TAG = "BaseFragment";
	View mMainView = null;
	/**
	 * mLayout stays 0 until setContentView is called. myPos is only stored and returned in this
	 * class.
	 */
	private int mLayout, myPos;
	public int getMyPos() {
		return myPos;
	}

	protected TaskHandler mHandler;

	/**
	 * Called once per inflation, after injection, so subclasses can already use their annotated
	 * fields here.
	 */
	public abstract void initFragmentView(View v);

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		// A cached root may still be attached to its old container, so it is detached before being
		// returned again. Injection and initFragmentView run only on the first inflation.
		if (mMainView != null) {
			ViewGroup parent = (ViewGroup) mMainView.getParent();
			if (parent != null) {
				parent.removeView(mMainView);
			}
			view = mMainView;
		} else {
			if (mLayout <= 0) {
				// only reports the invalid layout, inflation is still attempted
				try {
					throw new EOFException(
							"BaseFragmen: onCreateView->invaild layout ,layout="
									+ mLayout);
				} catch (EOFException e) {
					e.printStackTrace();
				}
			}
			// attachToRoot is false because the framework adds the returned view to the container
			// itself.
			view = inflater.inflate(mLayout, container, false);
			initView(view);
			initFragmentView(view);
			// Cached only after injection and initFragmentView have run, so the next call takes
			// the reuse branch above.
			mMainView = view;
		}
		return view;
	}

	/** Binds @ViewInject fields and their listeners by reflection. */
	private void initView(View view) {

		Field[] fields = getClass().getDeclaredFields();
		if (fields != null && fields.length > 0) {
			for (Field f : fields) {
				ViewInject vi = f.getAnnotation(ViewInject.class);
				if (vi != null) {
					int id = vi.id();
					try {
						f.setAccessible(true);
						// The lookup is scoped to the inflated root rather than the hosting
						// activity, so ids outside this layout resolve to null.
						f.set(this, view.findViewById(id));
					} catch (Exception e) {
						e.printStackTrace();
					}

					String m = vi.click();
					if (!TextUtils.isEmpty(m)) {
						setViewClickListener(f, m);
					}

					m = vi.longClick();
					if (!TextUtils.isEmpty(m)) {
						setViewLongClickListener(f, m);
					}

					m = vi.itemClick();
					if (!TextUtils.isEmpty(m)) {
						setItemClickListener(f, m);
					}

					m = vi.itemLongClick();
					if (!TextUtils.isEmpty(m)) {
						setItemLongClickListener(f, m);
					}
				}
			}
		}
	}

	private void setViewClickListener(Field f, String method) {
		try {
			Object obj = f.get(this);
			if (obj instanceof View) {
				View v = (View) obj;
				v.setOnClickListener(new EventListener(this).click(method));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setViewLongClickListener(Field f, String method) {
		try {
			Object obj = f.get(this);
			if (obj instanceof View) {
				View v = (View) obj;
				v.setOnLongClickListener(new EventListener(this)
						.longClick(method));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setItemClickListener(Field f, String method) {
		try {
			Object obj = f.get(this);
			if (obj instanceof AbsListView) {
				AbsListView v = (AbsListView) obj;
				v.setOnItemClickListener(new EventListener(this)
						.itemClick(method));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void setItemLongClickListener(Field f, String method) {
		try {
			Object obj = f.get(this);
			if (obj instanceof AbsListView) {
				AbsListView v = (AbsListView) obj;
				v.setOnItemLongClickListener(new EventListener(this)
						.itemLongClick(method));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setViewSelectListener(Field f, String selectMethod,
			String noSelectMethod) {
		try {
			Object obj = f.get(this);
			if (obj instanceof View) {
				AbsListView v = (AbsListView) obj;
				v.setOnItemSelectedListener(new EventListener(this).select(
						selectMethod).noSelect(noSelectMethod));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void releaseView() {
		Field[] fields = getClass().getDeclaredFields();
		if (fields != null && fields.length > 0) {
			for (Field f : fields) {
				ViewInject vi = f.getAnnotation(ViewInject.class);
				if (vi != null) {
					try {
						f.setAccessible(true);
						f.set(this, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		mHandler.close();
		releaseView();
		// Clearing the cache makes onCreateView inflate and inject again if the fragment is
		// created anew.
		mMainView = null;
		// Frame 0 of a fresh stack trace is this method, so frame 1 gives the class whose code
		// called it, and that class name is logged.
		Logger.logD(TAG, "onDestroy","++++" + new Exception().getStackTrace()[1].getClassName());
		super.onDestroy();
	}

	public void setContentView(int layout) {
		// Only records the id. It must be called before onCreateView, because inflation reads it
		// there.
		mLayout = layout;
	}

	public void setMyPos(int pos) {
		myPos = pos;
	}

	public BaseFragment() {
		super();
		// The handler is built in the constructor, so every instance has one and onDestroy can
		// close it without a null check.
		mHandler = new TaskHandler(this);
	}

}
