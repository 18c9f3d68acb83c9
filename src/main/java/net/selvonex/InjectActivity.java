/*
 * Holds one shared overlay, set up in a fixed order: setActivity first, then init builds the
 * hidden text view, then initViewLeftTop adds it to the activity's content. After that the handler
 * shows, hides and relabels it.
 */
package net.selvonex;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Keeps the activity that the overlay is injected into and the overlay's view, a hidden TextView
 * placed over the game at the top-left corner.
 */
public class InjectActivity {

	private static final InjectActivity injectActivity = new InjectActivity();

	private Activity activity;
	private TextView view;

	public static InjectActivity getInstance() {
		return injectActivity;
	}

	public InjectActivity setActivity(Activity activity) {
		this.activity = activity;
		return this;
	}

	public InjectActivity init() {
		view = new TextView(activity);
		view.setTextColor(Color.WHITE);
		// Semi-transparent black behind white text keeps the label readable over the game.
		view.setBackgroundColor(0x99000000);
		view.setVisibility(View.GONE);
		return this;
	}

	public void initViewLeftTop() {
		activity.addContentView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP));
	}

	/**
	 * The null checks let handler messages that arrive before init do nothing instead of failing.
	 */
	void show() {
		if (view != null)
			view.setVisibility(View.VISIBLE);
	}

	void hide() {
		if (view != null)
			view.setVisibility(View.GONE);
	}

	void setText(String text) {
		if (view != null)
			view.setText(text);
	}
}
