package com.pelneren.base;

import android.view.View;
import android.widget.AdapterView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * One listener for every kind of view event; each event calls the method of the target named for
 * it, with the arguments the listener got: click and long click (View), item click, item long click
 * and select (AdapterView, View, int, long), no select (AdapterView). The method may be declared
 * with any access in the target's class or a superclass.
 */
public class EventListener implements View.OnClickListener, View.OnLongClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		AdapterView.OnItemSelectedListener {

	private Object mTarget;
	private String mClick, mLongClick, mItemClick, mItemLongClick, mSelect, mNoSelect;

	public EventListener(Object target) {
		mTarget = target;
	}

	public EventListener click(String method) {
		mClick = method;
		return this;
	}

	public EventListener longClick(String method) {
		mLongClick = method;
		return this;
	}

	public EventListener itemClick(String method) {
		mItemClick = method;
		return this;
	}

	public EventListener itemLongClick(String method) {
		mItemLongClick = method;
		return this;
	}

	public EventListener select(String method) {
		mSelect = method;
		return this;
	}

	public EventListener noSelect(String method) {
		mNoSelect = method;
		return this;
	}

	@Override
	public void onClick(View v) {
		invoke(mClick, new Class<?>[] { View.class }, v);
	}

	/**
	 * A handler returning boolean decides whether the event is consumed; a void one consumes it.
	 */
	@Override
	public boolean onLongClick(View v) {
		return consumed(invoke(mLongClick, new Class<?>[] { View.class }, v));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		invoke(mItemClick, ITEM_ARGS, parent, view, position, id);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		return consumed(invoke(mItemLongClick, ITEM_ARGS, parent, view, position, id));
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		invoke(mSelect, ITEM_ARGS, parent, view, position, id);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		invoke(mNoSelect, new Class<?>[] { AdapterView.class }, parent);
	}

	private static final Class<?>[] ITEM_ARGS = { AdapterView.class, View.class, int.class, long.class };

	private static boolean consumed(Object ret) {
		return ret instanceof Boolean ? (Boolean) ret : true;
	}

	/**
	 * Does nothing for an event no method was named for. A missing method or one that throws fails
	 * the event with a RuntimeException, as a faulty listener would.
	 */
	private Object invoke(String name, Class<?>[] types, Object... args) {
		if (name == null || name.length() == 0) {
			return null;
		}
		try {
			return findMethod(name, types).invoke(mTarget, args);
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			}
			if (t instanceof Error) {
				throw (Error) t;
			}
			throw new RuntimeException(t);
		} catch (Exception e) {
			throw new RuntimeException("EventListener: cannot call " + name + " of "
					+ mTarget.getClass().getName(), e);
		}
	}

	private Method findMethod(String name, Class<?>[] types) throws NoSuchMethodException {
		for (Class<?> c = mTarget.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Method m = c.getDeclaredMethod(name, types);
				m.setAccessible(true);
				return m;
			} catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
		throw new NoSuchMethodException(name);
	}
}
