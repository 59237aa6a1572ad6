/*
 * Connects a handler object to views by reflection. inject(Activity) first sets the layout from
 * @ContentView, then calls inject(Object, View) with the window's decor view. That method walks
 * the class chain while isOwn holds, sets each @ViewInject field from findViewById and passes each
 * declared method to bind. bind attaches listeners that call the method through invoke. Views are
 * looked up once, so injection must run after they exist under root.
 */
package com.lanmero.api;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.api.view.annotation.event.OnCompoundButtonCheckedChange;
import com.lanmero.api.view.annotation.event.OnFocusChange;
import com.lanmero.api.view.annotation.event.OnItemClick;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Fills the {@link ViewInject} fields of a handler with the views of its layout and binds its
 * {@link OnClick}, {@link OnItemClick}, {@link OnFocusChange} and {@link OnCompoundButtonCheckedChange}
 * methods to those views. The handler's own class and its superclasses are read, up to the framework's.
 */
public class ViewUtils {

	private ViewUtils() {
	}

	/** Sets the {@link ContentView} layout, if the activity names one, then injects its views. */
	public static void inject(Activity activity) {
		// The first @ContentView found, starting at the activity's own class, wins, so a
		// subclass's layout overrides its parent's.
		for (Class<?> type = activity.getClass(); isOwn(type); type = type.getSuperclass()) {
			ContentView contentView = type.getAnnotation(ContentView.class);
			if (contentView != null) {
				activity.setContentView(contentView.value());
				break;
			}
		}
		// The decor view holds the whole window, so the views of the content layout are found
		// under it.
		inject(activity, activity.getWindow().getDecorView());
	}

	/** Injects the views found under root into handler (a fragment, an adapter's holder, ...). */
	public static void inject(Object handler, View root) {
		for (Class<?> type = handler.getClass(); isOwn(type); type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				ViewInject viewInject = field.getAnnotation(ViewInject.class);
				if (viewInject != null) {
					field.setAccessible(true);
					try {
						// An id that isn't found sets the field to null without an error.
						field.set(handler, root.findViewById(viewInject.value()));
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
			}
			for (Method method : type.getDeclaredMethods()) {
				bind(handler, method, root);
			}
		}
	}

	private static boolean isOwn(Class<?> type) {
		if (type == null) {
			return false;
		}
		String name = type.getName();
		// Stops the walk at classes in android. or java. packages, so framework fields and methods
		// are not scanned.
		return !name.startsWith("android.") && !name.startsWith("java.");
	}

	private static void bind(final Object handler, final Method method, View root) {
		OnClick onClick = method.getAnnotation(OnClick.class);
		OnItemClick onItemClick = method.getAnnotation(OnItemClick.class);
		OnFocusChange onFocusChange = method.getAnnotation(OnFocusChange.class);
		OnCompoundButtonCheckedChange onChecked = method.getAnnotation(OnCompoundButtonCheckedChange.class);
		if (onClick == null && onItemClick == null && onFocusChange == null && onChecked == null) {
			return;
		}
		// Allows private handler methods to be called.
		method.setAccessible(true);
		if (onClick != null) {
			// One method can serve several ids; an id that isn't found, or that belongs to the
			// wrong kind of view for item-click and checked listeners, is skipped. A later binding
			// for the same view replaces the earlier listener.
			for (int id : onClick.value()) {
				View view = root.findViewById(id);
				if (view != null) {
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The method must take exactly the listener's arguments, here a single
							// View, or invoke fails.
							invoke(handler, method, v);
						}
					});
				}
			}
		}
		if (onItemClick != null) {
			for (int id : onItemClick.value()) {
				View view = root.findViewById(id);
				if (view instanceof AdapterView) {
					((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View v, int position, long rowId) {
							// Arguments are (AdapterView, View, int, long), in the listener's
							// order.
							invoke(handler, method, parent, v, position, rowId);
						}
					});
				}
			}
		}
		if (onFocusChange != null) {
			for (int id : onFocusChange.value()) {
				View view = root.findViewById(id);
				if (view != null) {
					view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							// Arguments are (View, boolean).
							invoke(handler, method, v, hasFocus);
						}
					});
				}
			}
		}
		if (onChecked != null) {
			for (int id : onChecked.value()) {
				View view = root.findViewById(id);
				if (view instanceof CompoundButton) {
					((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton button, boolean isChecked) {
							// Arguments are (CompoundButton, boolean).
							invoke(handler, method, button, isChecked);
						}
					});
				}
			}
		}
	}

	private static void invoke(Object handler, Method method, Object... args) {
		try {
			method.invoke(handler, args);
		} catch (InvocationTargetException e) {
			// The handler's own unchecked exceptions are rethrown unwrapped, so they surface from
			// the listener as thrown; checked ones are wrapped in IllegalStateException.
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new IllegalStateException(cause);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
