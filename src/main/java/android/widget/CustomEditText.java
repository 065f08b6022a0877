/*
 * Wraps an EditText so that keyboard actions, focus gain and touches are reported to an optional
 * Handler as messages whose what code is set in SetInputHandler. Each constructor calls
 * AttachFocusAlg, which keeps the context for InputMethodManager lookups and installs the
 * editor-action and focus listeners. Enter, Done or Next hides the keyboard and sends arg1 3 with
 * the current text as obj, while focus gain and each touch-down send arg1 0. A first tap on an
 * unfocused field hides the keyboard again on release.
 */
package android.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

public class CustomEditText extends EditText
{
	public CustomEditText(Context context) {
		super(context);
		
		AttachFocusAlg ( context );
	}
 
	public CustomEditText(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
		
		AttachFocusAlg ( context );
	}
 
	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		AttachFocusAlg ( context );
	}
	
	private Context curr_context;
	boolean is_first_selected = false;
	
	private int messageType = 0;
    private Handler inputHandler = null;
	
	/**
	 * Until this is called, inputHandler is null and every send is skipped; messageType becomes
	 * the what of each message.
	 */
	public void SetInputHandler(Handler inputHandler,int messageType){
		this.messageType = messageType;
		this.inputHandler = inputHandler;
	}
	
	void AttachFocusAlg(Context context){
		curr_context = context;
		setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
	            // The event is null for soft-keyboard actions, so only hardware Enter is matched
	            // by key code, on its key-down (the key-up comes here too).
	            if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN) || actionId==EditorInfo.IME_ACTION_DONE || actionId==EditorInfo.IME_ACTION_NEXT) 
	            {
	                InputMethodManager imm = (InputMethodManager) curr_context.getSystemService(Context.INPUT_METHOD_SERVICE);
	               	imm.hideSoftInputFromWindow(getWindowToken(), 0);
	               	if(inputHandler!=null)
	               		inputHandler.sendMessage(inputHandler.obtainMessage(messageType,3,0, textView.getText().toString()));
	            }
	            // Returning true for every action marks it handled, so the framework's own
	            // handling of Next or Done does not run.
	            return true;
	           }
	      });
		
	      setOnFocusChangeListener(new OnFocusChangeListener() {
	          @Override
	          public void onFocusChange(View v, boolean hasFocus) {
	              if (hasFocus) {
	            	  if(inputHandler!=null)
	            		  inputHandler.sendMessage(inputHandler.obtainMessage(messageType,0,0, 0));
	            	  // Puts the caret after the last character, e.g. text "abc" gives index 3.
	            	  setSelection(getText().length());
	              }
	          }
	      });		
	}
	
    public boolean onTouchEvent(MotionEvent event) 
    {
    	int action = event.getAction();
        if(action == MotionEvent.ACTION_DOWN)
        {
        	// True when the touch starts on an unfocused field; read on ACTION_UP below.
        	is_first_selected = !isFocused();
        	if(inputHandler!=null)
        		inputHandler.sendMessage(inputHandler.obtainMessage(messageType,0,0, 0));
        }
        boolean ret = super.onTouchEvent(event);
        // Runs after super.onTouchEvent has processed the release.
        if(action == MotionEvent.ACTION_UP && is_first_selected)
        {
           InputMethodManager imm = (InputMethodManager) curr_context.getSystemService(Context.INPUT_METHOD_SERVICE);
           imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
        return ret;
    }	
	
    public void setText(String text){
    	super.setText(text);
    	// Same caret-to-end rule as on focus gain, applied whenever this String overload replaces
    	// the text.
    	setSelection(getText().length());
    }
}
