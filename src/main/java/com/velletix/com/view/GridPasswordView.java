/*
 * Shows a six-character password as a row of six bordered boxes, while the characters are typed
 * into a transparent EditText beneath the row. Every text change redraws the boxes from the
 * EditText, as dots or as the characters depending on passwordVisibility, and then notifies the
 * listener. Reaching six characters also reports the finished input. The PasswordView methods all
 * act on that EditText, so setting or clearing the password goes through the same watcher.
 */
package com.velletix.com.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 格子密码框：一排 6 个格子显示输入，输入由其下方透明的 EditText 接收
 */
public class GridPasswordView extends FrameLayout implements PasswordView {
	private static final int PASSWORD_LENGTH = 6;
	private static final String DOT = "\u25CF";

	/**
	 * 密码变化与输满时的回调
	 */
	public interface OnPasswordChangedListener {
		void onTextChanged(String psw);

		void onInputFinish(String psw);
	}

	private EditText inputView;
	private TextView[] boxes = new TextView[PASSWORD_LENGTH];
	/**
	 * False by default, so the boxes start out showing dots.
	 */
	private boolean passwordVisibility;
	private OnPasswordChangedListener listener;

	public GridPasswordView(Context context) {
		this(context, null);
	}

	public GridPasswordView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GridPasswordView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		inputView = new EditText(context);
		// Transparent text and background plus a hidden cursor leave only the boxes visible.
		inputView.setTextColor(Color.TRANSPARENT);
		inputView.setBackgroundColor(Color.TRANSPARENT);
		inputView.setCursorVisible(false);
		// The length filter caps typed and set text at six characters, so "1234567" is kept as
		// "123456".
		inputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(PASSWORD_LENGTH)});
		addView(inputView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		for (int i = 0; i < PASSWORD_LENGTH; i++) {
			TextView box = new TextView(context);
			box.setGravity(Gravity.CENTER);
			box.setTextColor(Color.BLACK);
			box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			GradientDrawable border = new GradientDrawable();
			border.setColor(Color.WHITE);
			border.setStroke(1, Color.GRAY);
			box.setBackground(border);
			// Width 0 with weight 1 gives the six boxes equal widths.
			row.addView(box, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
			boxes[i] = box;
		}
		addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// Numeric password input is the default until setPasswordType is called.
		setPasswordType(PasswordType.NUMBER);
		inputView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The boxes are redrawn before the listener runs, so the listener sees them
				// already updated.
				refreshBoxes();
				String psw = s.toString();
				if (listener != null) {
					listener.onTextChanged(psw);
					// onInputFinish fires on every change that leaves six characters, including
					// setPassword with a six-character value.
					if (psw.length() == PASSWORD_LENGTH) {
						listener.onInputFinish(psw);
					}
				}
			}
		});
	}

	private void refreshBoxes() {
		String psw = inputView.getText().toString();
		for (int i = 0; i < PASSWORD_LENGTH; i++) {
			// Example: with "12" and visibility off, the boxes read ●, ●, then four empty boxes.
			if (i < psw.length()) {
				boxes[i].setText(passwordVisibility ? String.valueOf(psw.charAt(i)) : DOT);
			} else {
				boxes[i].setText("");
			}
		}
	}

	@Override
	public void setOnPasswordChangedListener(OnPasswordChangedListener listener) {
		this.listener = listener;
	}

	@Override
	public void setPasswordType(PasswordType passwordType) {
		int inputType;
		switch (passwordType) {
		case TEXT:
			inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
			break;
		case TEXTVISIBLE:
			inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
			break;
		case TEXTWEB:
			inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
			break;
		// NUMBER and any value not listed above fall back to a numeric password keyboard.
		default:
			inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
			break;
		}
		inputView.setInputType(inputType);
	}

	@Override
	public void setPasswordVisibility(boolean visibility) {
		passwordVisibility = visibility;
		// Only the boxes are redrawn; the input type stays as it was.
		refreshBoxes();
	}

	@Override
	public void togglePasswordVisibility() {
		setPasswordVisibility(!passwordVisibility);
	}

	@Override
	public void clearPassword() {
		// This goes through the text watcher, so the listener gets onTextChanged with an empty
		// string.
		inputView.setText("");
	}

	@Override
	public void setPassword(String password) {
		inputView.setText(password);
	}

	@Override
	public String getPassWord() {
		return inputView.getText().toString();
	}
}
