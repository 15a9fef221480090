/*
 * Builds a dialog that asks the user a question, optionally with a one-line text field, and
 * reports the outcome to a Handler as a Message. A constructor stores the configuration and create
 * turns it into a Dialog: it picks button labels from the Type, then builds an AlertDialog around
 * the message_box layout or, for the PSTN call id, a plain Dialog from the ptsn_call layout, and
 * wires each button and the dismiss event to sendMessage. sendMessage packs the result into a
 * Bundle, and the mMsgHasSend flag, reset by create, lets only the first outcome through.
 */
package com.gartero.myapputils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.gartero.UI.R;
import com.gartero.UI.e.AppConst;
import com.gartero.UI.e.AppStatusMgr;
import com.gartero.dUtil.utils.Dlog;

/**
 * The instance is the state shared by every callback that create registers: they read mId,
 * mDefaultValue and mTitle and call sendMessage, which checks and sets mMsgHasSend.
 */
public class DialogBox extends Activity
{
	 private static String TAG = "DialogBox";

	/**
	 * Each constant chooses labels in create's first switch and the buttons added in its second
	 * switch; B0 adds only a positive button, B3 and B5 add all three, and the rest add positive
	 * and negative.
	 */
	public enum Type {
        B0_OK, // B0
        B1_OK_CANCEL, // B1
        B2_YES_NO, // B2
        B3_YES_NO_CANCEL, // B3
        B4_ACCEPT_REJECT, //B4
        B5_ACCEPT_REJECT_CANCEL, // B5
        B6_VIEW_VIEWLATER; // B6
    }
    
	/**
	 * Identifies the dialog to the receiver as AB_ID and also selects behaviour: the PSTN layout,
	 * which keys are swallowed and whether a dismissal is reported.
	 */
	private int mId;
	private Type mButtonType;
	private String mTitle;
	private String mMsg;
	private String mDefaultValue;
	private boolean mEditable = false;
	/**
	 * Maximum length of the text field when editable; the 32 initial value is always overwritten
	 * by the private constructor.
	 */
	private int mEditableSize = 32;
	private boolean mNumbersOnly =false;
	/**
	 * Caller data handed back under AB_EXTRAS so the receiver can match a response to its request.
	 */
	private Bundle mExtras;
	
	// Ensures the result is delivered to the handler only once
	private boolean mMsgHasSend =false;
	
	/**
	 * Both are set by create; mHandler receives every response, so the handler passed to create
	 * must not be null.
	 */
	private Context mContext;
	private Handler mHandler;
	
	/**
	 * Shared by both public constructors, which differ only in whether the text field is editable.
	 */
	private DialogBox(int id,Type buttonType, Bundle extras,String title,String msg,String defaultValue,boolean setEditable,int editableSize,boolean numbersOnly){
		mId=id;
		mButtonType=buttonType;
		mExtras=extras;
		mTitle=title;
		mMsg=msg;
		mDefaultValue=defaultValue;
		mEditable=setEditable;
		mEditableSize=editableSize;
		mNumbersOnly=numbersOnly;
	}
	
	/**
	 * Read-only variant: the field is hidden and the default value is appended to the message;
	 * editableSize becomes the default's length, or 0 for null, though no length filter is applied
	 * when not editable.
	 */
	public DialogBox(int id,Type buttonType, Bundle extras,String title,String msg,String defaultValue) {
		this(id, buttonType, extras, title, msg,defaultValue,false, defaultValue == null ? 0 : defaultValue.length(),false);
	}
	
	/**
	 * Editable variant: the field shows defaultValue, is capped at editableSize characters and,
	 * with numbersOnly, accepts only digits and a decimal point.
	 */
	public DialogBox(int id,Type buttonType, Bundle extras,String title,String msg,String defaultValue, int editableSize,boolean numbersOnly) {
		this(id, buttonType, extras, title, msg,defaultValue,true, editableSize,numbersOnly);
	}
	
	/**
	 * Returns null when there is no current context or when any step throws, so callers must check
	 * the result before showing it. Calling create again on the same instance builds a new dialog
	 * and re-arms delivery.
	 */
	public Dialog create (Handler handler)
	{
		Dlog.log(TAG, "create");
		try
		{
			// Reset here so a second dialog built from this instance can report again.
			mMsgHasSend=false;
			mContext=AppStatusMgr.getCurrentContext(TAG);
			if(mContext==null) return null;
			mHandler=handler;
			
			final LayoutInflater factory = LayoutInflater.from(mContext);
			// The shared layout is inflated for every dialog, including the PSTN one, which does
			// not place it; its label view is always hidden.
			final View textEntryView = factory.inflate(R.layout.message_box, null);
			
		    TextView userLabel=(TextView)textEntryView.findViewById(R.id.mbTV_userLabel);
		    userLabel.setVisibility(View.GONE);
		    
            final EditText userInput=(EditText)textEntryView.findViewById(R.id.mbET_userInput);
            userInput.setSingleLine();
            // A null default becomes "" so the field, the message and the negative and neutral
            // responses never carry null.
            if(mDefaultValue == null)
                    mDefaultValue="";
            userInput.setText(mDefaultValue);
            
            int button1=R.string.alert_dialog_yes;
            int button2=R.string.alert_dialog_no;
            int button3=R.string.alert_dialog_cancel;
            
            final String  msg;
            // Example: message "Delete" with default "file.txt" shows "Delete file.txt" and hides
            // the field; a null default leaves a trailing space after the message.
            if(!mEditable){
                    msg=mMsg + " " + mDefaultValue;
                    userInput.setVisibility(View.GONE);
            }
            else{
                    msg=mMsg;
                    InputFilter[] filters = new InputFilter[1];
                    // Input that would exceed mEditableSize characters is cut to fit.
                    filters[0] = new InputFilter.LengthFilter(mEditableSize);
                    userInput.setFilters(filters);
                    
                    if (mNumbersOnly)
                    {
                    	// DigitsKeyListener(false, true) allows digits and a decimal point but no
                    	// sign.
                    	DigitsKeyListener MyDigitKeyListener = new DigitsKeyListener(false, true);
                        userInput.setKeyListener(MyDigitKeyListener);
                    }
            }
            
            // Only labels change here; which buttons exist is decided by the second switch. Slots
            // a Type leaves unset keep the yes/no/cancel defaults, so button3 is
            // alert_dialog_cancel under every Type. A null Type throws here and create returns
            // null.
            switch (mButtonType) {
            case B0_OK:
            	button1=R.string.alert_dialog_ok;
            	break;
            case B1_OK_CANCEL:
            	button1=R.string.alert_dialog_ok; button2=R.string.alert_dialog_cancel;
            	break;
            case B2_YES_NO:
            	 button1=R.string.alert_dialog_yes; button2=R.string.alert_dialog_no;
            	break;
            case B3_YES_NO_CANCEL:
                button1=R.string.alert_dialog_yes; button2=R.string.alert_dialog_no; button3=R.string.alert_dialog_cancel;
               	break;
            case B4_ACCEPT_REJECT:
            	button1=R.string.alert_dialog_accept; button2=R.string.alert_dialog_reject;
            	break;
            case B5_ACCEPT_REJECT_CANCEL:
            	button1=R.string.alert_dialog_accept; button2=R.string.alert_dialog_reject; button3=R.string.alert_dialog_cancel;
               	break;
            case B6_VIEW_VIEWLATER:
            	button1=R.string.alert_dialog_view; button2=R.string.alert_dialog_view_later;
               	break;
            }
            
            Dialog mMsgBox=null;
            // Copied to finals so the anonymous listeners can capture them; they are reported as
            // AB_BUTTON_ID.
            final int positiveButtonId=button1;
            final int negativeButtonId=button2;
            final int neutralButtonId=button3;
            
            // PSTN call dialog
            if (mId==R.id.clom_ItemPstnCall)
            {
            	// This branch ignores the Type and textEntryView; the layout has its own OK and
            	// Cancel views whose listeners only send a message and do not dismiss the dialog.
            	mMsgBox=new Dialog(mContext);
            	
            	mMsgBox.setContentView(R.layout.ptsn_call);
            	
            	final EditText pstnCallNumber=(EditText)mMsgBox.findViewById(R.id.pcEtNumber);
            	final RadioButton pstnIm=(RadioButton)mMsgBox.findViewById(R.id.pcRb_IM);
            	final RadioButton pstnAudioCall=(RadioButton)mMsgBox.findViewById(R.id.pcRb_AudioCall);
            	
            	Button pstnCallOK=(Button)mMsgBox.findViewById(R.id.pcBtnOK);
            	Button pstnCallCancel=(Button)mMsgBox.findViewById(R.id.pcBtnCancel);
            	
            	pstnCallOK.setOnClickListener(new android.view.View.OnClickListener() {
    				@Override
    				public void onClick(View view) {
    					// With neither IM nor audio checked, including nothing checked at all, a
    					// video call is reported; the chosen id travels as AB_PSTN.
    					int pstnOption;
						if (pstnIm.isChecked())
								pstnOption=AppConst.A_INSTANT_MESSAGE_ID;
						else if (pstnAudioCall.isChecked())
							pstnOption=AppConst.A_CALL_ID;
						else
							pstnOption=AppConst.A_VIDEO_CALL_ID;
						
						Dlog.log(TAG, "pstnCallOK - setPositiveButton pstnOption:" + pstnOption);
						// The number is trimmed and blank input is sent as "".
						String input = pstnCallNumber.getText().toString();
						if (input == null || input.trim().length() < 1)
							input = "";
						else
							input = input.trim();
						
						sendMessage(positiveButtonId, DialogInterface.BUTTON_POSITIVE,input,pstnOption);		
    				}
    			});
            	
            	pstnCallCancel.setOnClickListener(new android.view.View.OnClickListener() {
    				@Override
    				public void onClick(View view) {
    					Dlog.log(TAG, "pstnCallCancel - BUTTON_NEUTRAL");
						// Cancel reports the neutral response with the cancel label and the
						// default value rather than the typed number.
						sendMessage(neutralButtonId, DialogInterface.BUTTON_NEUTRAL,mDefaultValue,-1);
    				}
    			});
            	// Overwrites mTitle on the instance, so it is both shown and returned as AB_TITLE.
            	mTitle="PSTN Call";
            }
            else
            {
		            // Every branch wraps the same textEntryView and message; the positive listener
		            // sends the trimmed field text, while negative and neutral listeners send
		            // mDefaultValue whatever was typed.
		            switch (mButtonType) {
		                case B0_OK:
		                	// B0 has a single button, so the only ways out are OK or a dismissal
		                	// without a button, which the dismiss listener may report as
		                	// termination.
		                	mMsgBox=new AlertDialog.Builder(mContext)
		                    .setView(textEntryView)
		                    .setMessage(msg)
		                    .setPositiveButton(button1, new DialogInterface.OnClickListener() {
		                    	public void onClick(DialogInterface dialog, int whichButton) {
		                    		Dlog.log(TAG, "button1 onClick OK - setPositiveButton");
		    						// The field holds the default value even when hidden, so a
		    						// read-only dialog's positive button returns the trimmed
		    						// default. Example: "  42 " becomes "42", and a field of only
		    						// spaces sends "".
		    						String input = userInput.getText().toString();
		    						if (input == null || input.trim().length() < 1)
		    							input = "";
		    						else
		    							input = input.trim();
		    						
		    						sendMessage(positiveButtonId, DialogInterface.BUTTON_POSITIVE,input,-1);
		                    	}
		                    })
		                    .create(); break;
		                case B1_OK_CANCEL:
		                	mMsgBox=new AlertDialog.Builder(mContext)
		                    .setView(textEntryView)
		                    .setMessage(msg)
		                    .setPositiveButton(button1, new DialogInterface.OnClickListener() {
		                    	public void onClick(DialogInterface dialog, int whichButton) {
		                    		Dlog.log(TAG, "button1 onClick OK - setPositiveButton");
		    						String input = userInput.getText().toString();
		    						if (input == null || input.trim().length() < 1)
		    							input = "";
		    						else
		    							input = input.trim();
		    						
		    						sendMessage(positiveButtonId, DialogInterface.BUTTON_POSITIVE,input,-1);
		                    	}
		                    })
			        		.setNegativeButton(button2, new DialogInterface.OnClickListener() {
			        			public void onClick(DialogInterface dialog, int whichButton) {
			        				Dlog.log(TAG, "button2 onClick Cancel - setNegativeButton");
			    					sendMessage(negativeButtonId, DialogInterface.BUTTON_NEGATIVE,mDefaultValue,-1);
			        			}
			        		})
		                    .create(); break;
		                case B2_YES_NO:
		                    mMsgBox=new AlertDialog.Builder(mContext)
		                    .setView(textEntryView)
		                    .setMessage(msg)
		                    .setPositiveButton(button1, new DialogInterface.OnClickListener() {
		                    	public void onClick(DialogInterface dialog, int whichButton) {
		                    		Dlog.log(TAG, "button1 onClick OK - setPositiveButton");
		    						String input = userInput.getText().toString();
		    						if (input == null || input.trim().length() < 1)
		    							input = "";
		    						else
		    							input = input.trim();
		    						
		    						sendMessage(positiveButtonId, DialogInterface.BUTTON_POSITIVE,input,-1);
		                    	}
		                    })
			        		.setNegativeButton(button2, new DialogInterface.OnClickListener() {
			        			public void onClick(DialogInterface dialog, int whichButton) {
			        				Dlog.log(TAG, "button2 onClick Cancel - setNegativeButton");
			    					sendMessage(negativeButtonId, DialogInterface.BUTTON_NEGATIVE,mDefaultValue,-1);
			        			}
			        		})
		                    .create(); break;
		                case B3_YES_NO_CANCEL:
		                	mMsgBox=new AlertDialog.Builder(mContext)
		                    .setView(textEntryView)
		                    .setMessage(msg)
		                    .setPositiveButton(button1, new DialogInterface.OnClickListener() {
		                    	public void onClick(DialogInterface dialog, int whichButton) {
		                    		Dlog.log(TAG, "button1 onClick OK - setPositiveButton");
		    						String input = userInput.getText().toString();
		    						if (input == null || input.trim().length() < 1)
		    							input = "";
		    						else
		    							input = input.trim();
		    						
		    						sendMessage(positiveButtonId, DialogInterface.BUTTON_POSITIVE,input,-1);
		                    	}
		                    })
			        		.setNegativeButton(button2, new DialogInterface.OnClickListener() {
			        			public void onClick(DialogInterface dialog, int whichButton) {
			        				Dlog.log(TAG, "button2 onClick Cancel - setNegativeButton");
			    					sendMessage(negativeButtonId, DialogInterface.BUTTON_NEGATIVE,mDefaultValue,-1);
			        			}
			        		})
			        		.setNeutralButton(button3, new DialogInterface.OnClickListener() {
			        			public void onClick(DialogInterface dialog, int whichButton) {
			        				Dlog.log(TAG, "button3 onClick Cancel - setNeutralButton");
									sendMessage(neutralButtonId, DialogInterface.BUTTON_NEUTRAL,mDefaultValue,-1);
			        			}
		                	})
		                    .create(); break;
		                case B4_ACCEPT_REJECT:
		                	mMsgBox=new AlertDialog.Builder(mContext)
		                    .setView(textEntryView)
		                    .setMessage(msg)
		                    .setPositiveButton(button1, new DialogInterface.OnClickListener() {
		                    	public void onClick(DialogInterface dialog, int whichButton) {
		                    		Dlog.log(TAG, "button1 onClick OK - setPositiveButton");
		    						String input = userInput.getText().toString();
		    						if (input == null || input.trim().length() < 1)
		    							input = "";
		    						else
		    							input = input.trim();
		    						
		    						sendMessage(positiveButtonId, DialogInterface.BUTTON_POSITIVE,input,-1);
		                    	}
		                    })
			        		.setNegativeButton(button2, new DialogInterface.OnClickListener() {
			        			public void onClick(DialogInterface dialog, int whichButton) {
			        				Dlog.log(TAG, "button2 onClick Cancel - setNegativeButton");
			    					sendMessage(negativeButtonId, DialogInterface.BUTTON_NEGATIVE,mDefaultValue,-1);
			        			}
			        		})
		                    .create(); break;
		                	
		                case B5_ACCEPT_REJECT_CANCEL:
		                	mMsgBox=new AlertDialog.Builder(mContext)
		                    .setView(textEntryView)
		                    .setMessage(msg)
		                    .setPositiveButton(button1, new DialogInterface.OnClickListener() {
		                    	public void onClick(DialogInterface dialog, int whichButton) {
		                    		Dlog.log(TAG, "button1 onClick OK - setPositiveButton");
		    						String input = userInput.getText().toString();
		    						if (input == null || input.trim().length() < 1)
		    							input = "";
		    						else
		    							input = input.trim();
		    						
		    						sendMessage(positiveButtonId, DialogInterface.BUTTON_POSITIVE,input,-1);
		                    	}
		                    })
			        		.setNegativeButton(button2, new DialogInterface.OnClickListener() {
			        			public void onClick(DialogInterface dialog, int whichButton) {
			        				Dlog.log(TAG, "button2 onClick Cancel - setNegativeButton");
			    					sendMessage(negativeButtonId, DialogInterface.BUTTON_NEGATIVE,mDefaultValue,-1);
			        			}
			        		})
			        		.setNeutralButton(button3, new DialogInterface.OnClickListener() {
			        			public void onClick(DialogInterface dialog, int whichButton) {
			        				Dlog.log(TAG, "button3 onClick Cancel - setNeutralButton");
									sendMessage(neutralButtonId, DialogInterface.BUTTON_NEUTRAL,mDefaultValue,-1);
			        			}
		                	})
		                    .create(); break;
		                case B6_VIEW_VIEWLATER:
		                	mMsgBox=new AlertDialog.Builder(mContext)
		                    .setView(textEntryView)
		                    .setMessage(msg)
		                    .setPositiveButton(button1, new DialogInterface.OnClickListener() {
		                    	public void onClick(DialogInterface dialog, int whichButton) {
		                    		Dlog.log(TAG, "button1 onClick OK - setPositiveButton");
		    						String input = userInput.getText().toString();
		    						if (input == null || input.trim().length() < 1)
		    							input = "";
		    						else
		    							input = input.trim();
		    						
		    						sendMessage(positiveButtonId, DialogInterface.BUTTON_POSITIVE,input,-1);
		                    	}
		                    })
			        		.setNegativeButton(button2, new DialogInterface.OnClickListener() {
			        			public void onClick(DialogInterface dialog, int whichButton) {
			        				Dlog.log(TAG, "button2 onClick Cancel - setNegativeButton");
			    					sendMessage(negativeButtonId, DialogInterface.BUTTON_NEGATIVE,mDefaultValue,-1);
			        			}
			        		})
		                    .create(); break;
		                // Falls back to a single positive button for any Type without its own
		                // case.
		                default: mMsgBox=new AlertDialog.Builder(mContext)
		                    .setView(textEntryView)
		                    .setMessage(msg)
		                    .setPositiveButton(button1, new DialogInterface.OnClickListener() {
		                    	public void onClick(DialogInterface dialog, int whichButton) {
		                    		Dlog.log(TAG, "button1 onClick OK - setPositiveButton");
		    						String input = userInput.getText().toString();
		    						if (input == null || input.trim().length() < 1)
		    							input = "";
		    						else
		    							input = input.trim();
		    						
		    						sendMessage(positiveButtonId, DialogInterface.BUTTON_POSITIVE,input,-1);
		                    	}
		                    })
		                    .create(); break;
		            }
            }
            
            // A null or blank title leaves the dialog untitled.
            if (mTitle!=null && mTitle.trim().length() > 0)
            	mMsgBox.setTitle(mTitle);

            // Some dialogs must not be closed by system keys
            mMsgBox.setOnKeyListener(new DialogInterface.OnKeyListener() {
            	@Override
            	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            		// Returning true consumes the key, so these keys cannot cancel the new-IM and
            		// incoming-call dialogs; for other ids and other keys, false lets default
            		// handling run.
            		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH
            				|| keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_POWER)
            		{
            			switch (getId())
            			{
            			case AppConst.AB_TITLE_ID_NEW_IM:
            			case AppConst.AB_TITLE_ID_IMCOMING_CALL:
            				return true;
            			default:
            				break;
            			}
            		}
            		return false;
            	}
            });
            
			// An AlertDialog also dismisses itself after any of its buttons, so for ids outside
			// the three listed this fires after every click as well; mMsgHasSend then drops it,
			// and only a close without a button reports termination.
			mMsgBox.setOnDismissListener(new DialogInterface.OnDismissListener() {
		        @Override
		        public void onDismiss(DialogInterface dialog) {
		        	switch (getId())
		        	{
		        	case AppConst.AB_TITLE_ID_RR:
		        	case AppConst.AB_TITLE_ID_NEW_IM:
		        	case AppConst.AB_TITLE_ID_IMCOMING_CALL:
		        		break;
		        	// The button slot carries DialogInterface.BUTTON_NEUTRAL and the response slot
		        	// AB_RESPONSE_TERMINATE, with its decimal string as the value, so receivers
		        	// tell this case apart by AB_RESPONSE.
		        	default:
		        		// Report the dialog as abandoned
		        		sendMessage(DialogInterface.BUTTON_NEUTRAL, AppConst.AB_RESPONSE_TERMINATE,
								AppConst.AB_RESPONSE_TERMINATE + "", -1);
		        		break;
		        	}
		        }
		    });
			
            return mMsgBox;
		}
		catch (Exception e)
		{
			// Any failure, such as a layout lacking an expected view, ends here and yields null.
			Dlog.log(TAG, "create Err-1 " + e);
		}
		
		return null;
		}
	
	public boolean isEditable(){
            return mEditable;
	}
	/**
	 * Read by the key and dismiss listeners to choose per-dialog behaviour.
	 */
	public int getId(){
            return mId;
	}
	/**
	 * Returns "" rather than null once create has run with a null default.
	 */
	public String getDefaultValue(){
            return mDefaultValue;
	}
	
	/**
	 * buttonResId is a string resource id for button clicks but the BUTTON_NEUTRAL constant for
	 * dismissal; pstnOption is -1 except from the PSTN OK button.
	 */
	private void sendMessage(int buttonResId, int response,String input, int pstnOption) {
		Dlog.log(TAG, "sendMessage(" + buttonResId + ", " + response + ", " + input + ") for " + getId() + ", pstnOption:" + pstnOption);
		
		// Later outcomes are logged and dropped, so the receiver sees at most one message per
		// create.
		if (mMsgHasSend)
		{
			Dlog.log(TAG, "Message already send " + getId() + " " + input);
			return;
		}
		mMsgHasSend=true;

		Bundle extras = new Bundle();
		extras.putInt("AB_ID", mId);
		extras.putString("AB_TITLE", mTitle);
		extras.putString("AB_MSG", mMsg);
		extras.putBundle("AB_EXTRAS", mExtras);
		extras.putInt("AB_BUTTON_ID", buttonResId);
		extras.putInt("AB_RESPONSE", response);
		extras.putString("AB_VALUE", input);
		extras.putInt("AB_PSTN", pstnOption);
		
		// The Message carries no what code; everything is in its data Bundle, delivered on the
		// handler's thread.
		Message msg=new Message();
		msg.setData(extras);
		
		mHandler.sendMessage(msg);
	}
}
