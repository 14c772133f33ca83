/*
 * Handles the contacts button: it shows a single-choice dialog built from the contact list handed
 * over when the button was wired up, or an error toast when that list is null or empty. The chosen
 * row is handled by ContactItemClickListener, which reaches the phone field through this
 * listener's package-visible view field.
 */
package cn.telvebex.gamebilling.sms;

import android.app.AlertDialog;
import android.view.View;

import cn.telvebex.sdk.util.ResourceHelper;
import cn.telvebex.sdk.util.SdkUtils;

import java.util.List;

final class ContactPickerListener implements View.OnClickListener {

	final SmsPaymentView view;
	private final List contacts;

	ContactPickerListener(final SmsPaymentView view, final List contacts) {
		this.view = view;
		this.contacts = contacts;
	}

	public final void onClick(final View src) {
		// The list is fixed at construction, so contacts added after the panel was built do not
		// appear here.
		if (contacts != null && contacts.size() > 0) {
			String[] contactsArr = SdkUtils
					.toStringArray(contacts);
			AlertDialog.Builder builder = new AlertDialog.Builder(this.view.context);
			builder.setTitle(ResourceHelper.getStringId("gc_billing_net_contacts"))
					.setSingleChoiceItems(
							contactsArr,
							0,
							new ContactItemClickListener(this,
									contacts))
					.create().show();
		} else {
			SdkUtils.showToast(this.view.context,
					ResourceHelper.getString("gc_billing_net_contacts_error"));
		}
	}
}
