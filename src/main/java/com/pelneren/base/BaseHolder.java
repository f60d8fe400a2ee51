package com.pelneren.base;

import android.view.View;

import java.lang.reflect.Field;

/**
 * A list row's view holder: binds the @ViewInject fields declared by the subclass from the row
 * view, as BaseView does. Fields with an id not in the row stay null.
 */
public class BaseHolder {

	public BaseHolder(View root) {
		for (Field f : getClass().getDeclaredFields()) {
			ViewInject vi = f.getAnnotation(ViewInject.class);
			if (vi != null) {
				try {
					f.setAccessible(true);
					f.set(this, root.findViewById(vi.id()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
