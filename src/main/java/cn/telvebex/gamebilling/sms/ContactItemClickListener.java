/*
 * Turns a tapped contact entry into a phone number, puts it in the payment view's phone field,
 * then closes the picker dialog.
 */
package cn.telvebex.gamebilling.sms;

import android.content.DialogInterface;

import java.util.List;

final class ContactItemClickListener implements
		android.content.DialogInterface.OnClickListener {

	final ContactPickerListener parent;
	private final List contacts;

	ContactItemClickListener(final ContactPickerListener parent,
			final List contacts) {
		this.parent = parent;
		this.contacts = contacts;
	}

	public final void onClick(final DialogInterface dialog, final int which) {
		String contact = (String) this.contacts.get(which);
		// Keeps only the text after the first hyphen, so "Ann-13800" gives "13800"; with no hyphen
		// indexOf returns -1 and the whole entry is kept.
		String phone = contact.substring(contact.indexOf("-") + 1,
				contact.length());

		this.parent.view.phoneInput.setText(phone);
		dialog.dismiss();
	}
}
