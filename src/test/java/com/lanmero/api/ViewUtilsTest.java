/*
 * Checks both forms of ViewUtils.inject. On an Activity, ContentView sets the layout and
 * ViewInject fills fields from it. On a plain object with a root view, fields and annotated
 * methods are bound by view id. The second test builds views with hand-set ids 1 to 5, fires one
 * event of each kind and checks that the handler recorded them in order.
 */
package com.lanmero.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.api.view.annotation.event.OnCompoundButtonCheckedChange;
import com.lanmero.api.view.annotation.event.OnFocusChange;
import com.lanmero.api.view.annotation.event.OnItemClick;
import com.lanmero.yhzx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewUtilsTest {

	@ContentView(R.layout.activity_launch)
	public static class LaunchLikeActivity extends Activity {
		@ViewInject(R.id.image)
		ImageView image;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// inject runs after super.onCreate, and the activity never calls setContentView, so
			// the layout comes from ContentView through inject.
			ViewUtils.inject(this);
		}
	}

	/**
	 * Its ids 1 to 5 match the ids the test sets on the views under the root passed to inject.
	 */
	static class Handler {
		@ViewInject(1)
		private Button button;
		final List<String> calls = new ArrayList<String>();

		/**
		 * One method is bound to two ids, and view.getId tells which button fired. The method and
		 * the button field are private, so binding must reach non-public members.
		 */
		@OnClick({ 1, 2 })
		private void onButtonClick(View view) {
			calls.add("click " + view.getId());
		}

		@OnItemClick(3)
		public void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
			calls.add("item " + position);
		}

		@OnFocusChange(4)
		public void onEditFocus(View view, boolean hasFocus) {
			calls.add("focus " + hasFocus);
		}

		@OnCompoundButtonCheckedChange(5)
		public void onChecked(CompoundButton button, boolean isChecked) {
			calls.add("checked " + isChecked);
		}
	}

	@Test
	public void contentViewIsSetAndViewsInjected() {
		LaunchLikeActivity activity = Robolectric.buildActivity(LaunchLikeActivity.class).setup().get();

		assertNotNull(activity.image);
		// assertSame shows that the field holds the view from the inflated layout, not a separate
		// instance.
		assertSame(activity.findViewById(R.id.image), activity.image);
	}

	@Test
	public void annotatedMethodsReceiveTheirViewsEvents() {
		android.content.Context context = RuntimeEnvironment.getApplication();
		LinearLayout root = new LinearLayout(context);
		Button button = new Button(context);
		button.setId(1);
		Button other = new Button(context);
		other.setId(2);
		ListView list = new ListView(context);
		list.setId(3);
		list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, Arrays.asList("a", "b")));
		EditText edit = new EditText(context);
		edit.setId(4);
		CheckBox check = new CheckBox(context);
		check.setId(5);
		for (View v : new View[] { button, other, list, edit, check }) {
			root.addView(v);
		}
		Handler handler = new Handler();

		ViewUtils.inject(handler, root);
		button.performClick();
		other.performClick();
		// Position 1 reaches the item-click listener that inject installed, which records "item
		// 1".
		list.performItemClick(null, 1, 1);
		// The focus listener installed by inject is called directly rather than moving focus to
		// the view.
		edit.getOnFocusChangeListener().onFocusChange(edit, true);
		// Checking the box from false to true fires the checked-change listener once.
		check.setChecked(true);

		assertSame(button, handler.button);
		// The recorded order matches the order the events were fired, so each handler ran at once
		// and nothing was queued.
		assertEquals(Arrays.asList("click 1", "click 2", "item 1", "focus true", "checked true"), handler.calls);
	}
}
