/*
 * Package-private contract for a password input: change listener, input type, visibility toggling,
 * and clearing, setting or reading the text.
 */
package com.velletix.com.view;

interface PasswordView {
	void setOnPasswordChangedListener(GridPasswordView.OnPasswordChangedListener listener);

	void setPasswordType(PasswordType passwordType);

	void setPasswordVisibility(boolean visibility);

	void togglePasswordVisibility();

	void clearPassword();

	void setPassword(String password);

	String getPassWord();
	
}
