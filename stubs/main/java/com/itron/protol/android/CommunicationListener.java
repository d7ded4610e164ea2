// Stand-in for the itron card-reader SDK (not served by any registry): the reader's event callback interface.
package com.itron.protol.android;

/** Events that the reader reports while a card operation runs. */
public interface CommunicationListener {

	/** The operation failed with the reader's code and message. */
	void onError(int code, String message);

	/** An IC card is inserted and the reader waits for the next step. */
	void onICWaitingOper();

	/** A message to show to the user. */
	void onShowMessage(String message);

	/** The reader waited too long. */
	void onTimeout();

	/** The reader waits for the user to act. */
	void onWaitingOper();

	/** The reader waits for the PIN. */
	void onWaitingPin();

	/** The reader waits for a card. */
	void onWaitingcard();
}
