/*
 * Collects a six-character code in six single-character boxes inflated from a layout and placed
 * inside this FrameLayout. Each box gets a DigitTextWatcher that keeps only the newest typed
 * character and moves focus forward. Each box also gets a key listener that clears the box or
 * steps back on delete. Once all six boxes hold one character, notifyIfComplete passes the joined
 * text to the listener set by setCallBack, and the keyboard is hidden by moving focus to the
 * center view.
 */
package com.welnora.minecloud.ui2.customview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.welnora.minecloud.R;
import com.welnora.minecloud.util.KeyboardUtils;

public class NumInputView extends FrameLayout {
    private Context context;
    private View centerView;
    EditText firstInput;
    EditText secondInput;
    EditText thirdInput;
    EditText fourthInput;
    EditText fifthInput;
    EditText sixthInput;
    /**
     * May stay null; notifyIfComplete then still reports completeness but calls nobody.
     */
    private TextCompleteListener callback;

    public interface TextCompleteListener {
        void onTextComplete(String text);
    }

    public NumInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public NumInputView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;
        // Inflated without a parent and attached with addView at the end of initViews.
        final View view = View.inflate(context, R.layout.view_num_input, null);

        centerView = view.findViewById(R.id.center_view);
        firstInput = (EditText) view.findViewById(R.id.edittext1);
        secondInput = (EditText) view.findViewById(R.id.edittext2);
        thirdInput = (EditText) view.findViewById(R.id.edittext3);
        fourthInput = (EditText) view.findViewById(R.id.edittext4);
        fifthInput = (EditText) view.findViewById(R.id.edittext5);
        sixthInput = (EditText) view.findViewById(R.id.edittext6);

        // Runs before any watcher is attached, so clearing here never reaches onCharChanged.
        clearInputs();
        
        firstInput.addTextChangedListener(new DigitTextWatcher() {
            @Override
            public void onCharChanged(String currChar, boolean changed) {
                // Replaces whatever the box held with just the new character; this setText
                // replaces at least one existing character, so before is not 0 and the watcher
                // does not call back again.
                firstInput.setText(currChar);
                // The row counts as complete only after a real change fills all six boxes;
                // otherwise, including retyping the same character, focus moves on, e.g. typing 7
                // over 7 in a full row just advances.
                if(changed && notifyIfComplete()){
                    dismissInput(firstInput);
                }else{
                    focusInput(secondInput);
                }
            }
        });

        secondInput.addTextChangedListener(new DigitTextWatcher() {
            @Override
            public void onCharChanged(String currChar, boolean changed) {
                secondInput.setText(currChar);
                if(changed && notifyIfComplete()){
                    dismissInput(secondInput);
                }else{
                    focusInput(thirdInput);
                }
            }
        });
        
        thirdInput.addTextChangedListener(new DigitTextWatcher() {
            @Override
            public void onCharChanged(String currChar, boolean changed) {
                thirdInput.setText(currChar);
                if(changed && notifyIfComplete()){
                    dismissInput(thirdInput);
                }else{
                    focusInput(fourthInput);
                }
            }
        });
        
        fourthInput.addTextChangedListener(new DigitTextWatcher() {
            @Override
            public void onCharChanged(String currChar, boolean changed) {
                fourthInput.setText(currChar);
                if (changed && notifyIfComplete()) {
                    dismissInput(fourthInput);
                } else {
                    focusInput(fifthInput);
                }
            }
        });
        
        fifthInput.addTextChangedListener(new DigitTextWatcher() {
            @Override
            public void onCharChanged(String currChar, boolean changed) {
                fifthInput.setText(currChar);
                if (changed && notifyIfComplete()) {
                    dismissInput(fifthInput);
                } else {
                    focusInput(sixthInput);
                }
            }
        });

        sixthInput.addTextChangedListener(new DigitTextWatcher() {
            @Override
            public void onCharChanged(String currChar, boolean changed) {
                sixthInput.setText(currChar);
                // The last box always hides the keyboard, even when other boxes are still empty,
                // and reports only on a real change.
                dismissInput(sixthInput);
                if(changed){
                	notifyIfComplete();
                }
            }
        });

        firstInput.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the down event counts, so a delete is handled once and its up event passes
                // through unconsumed.
                boolean isDeleteKey = isDeleteKey(keyCode, event);
                if(isDeleteKey){
                    // The first box has no previous box, so delete only clears it.
                    if(firstInput.getText().length() != 0){
                        firstInput.setText("");
                    }
                }
                return isDeleteKey;
            }
        });

        secondInput.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean isDeleteKey = isDeleteKey(keyCode, event);
                if(isDeleteKey){
                    // Delete in an empty box clears the previous one and moves there, so repeated
                    // deletes walk backward through the row.
                    if(secondInput.getText().length() == 0){
                        firstInput.setText("");
                        focusInput(firstInput);
                    }else{
                        secondInput.setText("");
                    }
                }
                return isDeleteKey;
            }
        });

        thirdInput.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean isDeleteKey = isDeleteKey(keyCode, event);
                if(isDeleteKey){
                    if(thirdInput.getText().length() == 0){
                        secondInput.setText("");
                        focusInput(secondInput);
                    }else{
                        thirdInput.setText("");
                    }
                }
                return isDeleteKey;
            }
        });
        
        fourthInput.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean isDeleteKey = isDeleteKey(keyCode, event);
                if(isDeleteKey){
                    if(fourthInput.getText().length() == 0){
                        thirdInput.setText("");
                        focusInput(thirdInput);
                    }else{
                        fourthInput.setText("");
                    }
                }
                return isDeleteKey;
            }
        });
        
        
        fifthInput.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean isDeleteKey = isDeleteKey(keyCode, event);
                if(isDeleteKey){
                    if(fifthInput.getText().length() == 0){
                    	fourthInput.setText("");
                        focusInput(fourthInput);
                    }else{
                        fifthInput.setText("");
                    }
                }
                return isDeleteKey;
            }
        });
        
        sixthInput.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean isDeleteKey = isDeleteKey(keyCode, event);
                if(isDeleteKey){
                    if(sixthInput.getText().length() == 0){
                    	fifthInput.setText("");
                        focusInput(fifthInput);
                    }else{
                        sixthInput.setText("");
                    }
                }
                return isDeleteKey;
            }
        });

        addView(view);
    }

    private void focusInput(final EditText input){
        if(input != null){
            KeyboardUtils.showKeyboard(input, getContext());
            input.requestFocus();
            // With the cursor at the end, the next typed character is appended, and the watcher
            // reads it at start and then keeps it alone.
            input.setSelection(input.length());
        }
    }

    private boolean isDeleteKey(int keyCode, KeyEvent event){
        boolean isDelete = false;
        // Without an event only the key code is checked; both backspace and forward delete count.
        if(event != null){
            if(event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DEL
                    || keyCode == KeyEvent.KEYCODE_FORWARD_DEL)){
                isDelete =  true;
            }
        }else{
            if(keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_FORWARD_DEL){
                isDelete =  true;
            }
        }
        return isDelete;
    }

    final void dismissInput(EditText input){
        if(input != null){
            input.setSelection(input.length());
            KeyboardUtils.hideKeyboardFor(input, getContext());
            // Focus moves to the center view so no box stays focused after the keyboard is hidden.
            centerView.requestFocus();
        }
    }

    final boolean notifyIfComplete(){
        // Each box must hold exactly one character; any empty box makes this false.
        boolean isTextComplete = firstInput.length() == 1 && secondInput.length() == 1
                && thirdInput.length() == 1 && fourthInput.length() == 1
                && fifthInput.length() == 1 && sixthInput.length() == 1;
        // Built even when incomplete, in which case it may be shorter than six characters.
        String result = getText();
        if(isTextComplete && callback != null){
            callback.onTextComplete(result);
        }
        return isTextComplete;
    }

    public void clearInputs(){
        firstInput.setText("");
        secondInput.setText("");
        thirdInput.setText("");
        fourthInput.setText("");
        fifthInput.setText("");
        sixthInput.setText("");
        // Also focuses the first box, which asks KeyboardUtils to show the keyboard.
        focusInput(firstInput);
    }
    
    /**
     * Focuses the first box without clearing any input.
     */
    public void getFocus(){
    	focusInput(firstInput);
    }

    public String getText(){
        // Empty boxes add nothing, e.g. boxes holding 1, 2, nothing and 4 give a three-character
        // string.
        return new StringBuilder()
                .append(firstInput.getText())
                .append(secondInput.getText())
                .append(thirdInput.getText())
                .append(fourthInput.getText())
                .append(fifthInput.getText())
                .append(sixthInput.getText())
                .toString();
    }

    public void setCallBack(TextCompleteListener callback) {
        this.callback = callback;
    }

    /**
     * Reports only single-character insertions; deletions, replacements of selected text and
     * multi-character pastes reach no callback.
     */
    abstract class DigitTextWatcher implements TextWatcher{

        private String lastText;
        public abstract void onCharChanged(String currChar, boolean changed);

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Whole text before the edit, compared with the inserted character to tell a real
            // change from retyping the same one.
            lastText = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // before 0 and count 1 mean exactly one character was inserted at start, so
            // charAt(start) is that character; e.g. typing 4 into a box holding 2 gives lastText
            // 2, curChar 4 and changed true.
            if (before == 0 && count == 1) {
                String curChar = String.valueOf(s.charAt(start));
                boolean changed = !curChar.equals(lastText);
                onCharChanged(curChar, changed);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
