/*
 * Shows a modal alert whose message, title, button texts, id and cancelability all come from the
 * argument bundle under the keys below. A button is added only when its text argument is present.
 * Positive clicks go through confirmDialog; negative clicks and cancellation go through
 * cancelDialog. Both send the dialog id to the target fragment if it implements the listener,
 * otherwise to the host activity if that does. makeAlert builds a one-button message alert, and
 * displayAlert also shows it on behalf of a fragment.
 */
package de.ixlavan.sophia.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import de.ixlavan.sophia.R;

public class AlertDialogFragment extends DialogFragment{
	
	/**
	 * Receivers get back the id passed in the arguments, so one listener can tell several alerts
	 * apart.
	 */
	public interface AlertDialogFragmentListener{
		public void handleAlertDialogPositiveButton(int dialogID);
		public void handleAlertDialogNegativeButton(int dialogID);
	}

	public static final String ALERT_POSITIVE_BUTTON = "alertPositiveText";
	public static final String ALERT_NEGATIVE_BUTTON = "alertNegativeText";
	public static final String ALERT_TITLE = "alertTitle";
	public static final String ALERT_MESSAGE = "alertMessage";
	public static final String ALERT_DIALOG_ID = "alertDialogID";
	public static final String ALERT_CANCELABLE = "alertDialogCancelable";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing cancelable flag means the alert can be dismissed with back or an outside
		// touch, which then reaches onCancel.
		setCancelable(getArguments().getBoolean(ALERT_CANCELABLE, true));
	}

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		String message = arguments.getString(ALERT_MESSAGE);
		String title = arguments.getString(ALERT_TITLE);
		String positiveText = arguments.getString(ALERT_POSITIVE_BUTTON);
		String negativeText = arguments.getString(ALERT_NEGATIVE_BUTTON);
		// A missing id reads as 0.
		final int dialogID = arguments.getInt(ALERT_DIALOG_ID);
		
		// Only a missing title argument drops the title area; an empty string still counts as a
		// title.
		if (title == null){
			setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
						.setTitle(title)
						.setMessage(message);
		
		if(positiveText != null){
			builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					confirmDialog(dialogID);
				}
			});
		}
		
		if(negativeText != null){
			builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancelDialog(dialogID);
				}
			});
		}
			
		return builder.create();
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Treats a cancel like the negative button, so listeners see one negative callback
		// whichever way the alert was dismissed.
		cancelDialog(getArguments().getInt(ALERT_DIALOG_ID));
	}

	private void confirmDialog(int dialogID){
		Fragment targetFragment = getTargetFragment();
		// The target fragment takes priority; if it is missing or not a listener, the activity is
		// asked instead, and if neither listens the click is dropped.
		if (targetFragment != null && (targetFragment instanceof AlertDialogFragmentListener)){
			((AlertDialogFragmentListener)targetFragment).handleAlertDialogPositiveButton(dialogID);
		}else{
			FragmentActivity activity = getActivity();
			if (activity instanceof AlertDialogFragmentListener){
				((AlertDialogFragmentListener)activity).handleAlertDialogPositiveButton(dialogID);
			}
		}
	}
	
	private void cancelDialog(int dialogID){
		Fragment targetFragment = getTargetFragment();
		if (targetFragment != null && (targetFragment instanceof AlertDialogFragmentListener)){
			((AlertDialogFragmentListener)targetFragment).handleAlertDialogNegativeButton(dialogID);
		}else{
			FragmentActivity activity = getActivity();
			if (activity instanceof AlertDialogFragmentListener){
				((AlertDialogFragmentListener)activity).handleAlertDialogNegativeButton(dialogID);
			}
		}
	}
	
	
	public static void displayAlert(String message, int dialogID, Fragment targetFragment){
		FragmentActivity activity = targetFragment.getActivity();
		AlertDialogFragment alert = makeAlert(message, dialogID, activity);			
		// Request code 0 is unused here; the target is set so that confirmDialog and cancelDialog
		// reach this fragment before the activity.
		alert.setTargetFragment(targetFragment, 0);
		alert.show(targetFragment.getActivity().getSupportFragmentManager(), null);
	}
	
	/**
	 * Builds an alert with the given message, an OK button and the id, but no title or negative
	 * button, so it shows without a title area and can still be cancelled.
	 */
	public static AlertDialogFragment makeAlert(String message, int dialogID, FragmentActivity activity){
		Bundle args = new Bundle();
		args.putString(ALERT_MESSAGE, message);
		args.putString(ALERT_POSITIVE_BUTTON, activity.getString(R.string.ok));
		args.putInt(ALERT_DIALOG_ID, dialogID);
		AlertDialogFragment alert = new AlertDialogFragment();
		alert.setArguments(args);
		return alert;
	}

}
