/*
 * Overlays a multiplication check: it shows two random operands and takes a two-digit answer from
 * tapped digit buttons, one digit per slot. When the answer is right, it removes itself from its
 * parent and notifies the callback. The close control removes the view without notifying. init
 * must run before buildProblem, because buildProblem writes into the operand views that init looks
 * up.
 */
package com.evlelor.fly.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evlelor.fly.R;

import java.util.Random;

public class ParentValidateView extends FrameLayout implements View.OnClickListener {


    /**
     * Stays null until setValidateCallBack is called; it is invoked only on a correct answer,
     * never when the view is closed.
     */
    private PassCallback callBack;

    //单个数字占位
    private TextView mResultFirst;
    private TextView mResultSecond;
    /**
     * The product is from 36 (6×6) to 81 (9×9), so it always has two digits.
     */
    private int mResult;
    private TextView mFirstOperandTv;
    private TextView mSecondOperandTv;

    public ParentValidateView(@NonNull Context context) {
        this(context, null);
    }

    public ParentValidateView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ParentValidateView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
        buildProblem();
    }

    private void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_parent_validate, this, true);
        mFirstOperandTv = view.findViewById(R.id.first_operand);
        mSecondOperandTv = view.findViewById(R.id.second_operand);
        mResultFirst = view.findViewById(R.id.tv_result_first);
        mResultSecond = view.findViewById(R.id.tv_result_second);
        GridLayout gridLayout = view.findViewById(R.id.grid_parent_validate);
        // Every grid child gets this listener; onClick then tells controls from digit keys.
        for (int i = 0; i < gridLayout.getChildCount(); i++) {
            gridLayout.getChildAt(i).setOnClickListener(this);
        }
        view.findViewById(R.id.fl_parent_validate_close).setOnClickListener(this);
        view.findViewById(R.id.fl_delete_number).setOnClickListener(this);
    }

    private void buildProblem() {
        Random random = new Random();
        // nextInt(4) gives 0 to 3, so each operand is 6 to 9. Example: 7 and 8 set mResult to 56.
        int operand1 = random.nextInt(4) + 6;
        int operand2 = random.nextInt(4) + 6;
        mResult = operand1 * operand2;
        mFirstOperandTv.setText(String.valueOf(operand1));
        mSecondOperandTv.setText(String.valueOf(operand2));
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Views with an id count as controls, and any other id is ignored. Only views without an
        // id are read as digit keys, so digit buttons must have no id.
        if (id != View.NO_ID) {
            if (id == R.id.fl_delete_number) {
                deleteNumber();
            } else if (id == R.id.fl_parent_validate_close) {
                ((ViewGroup) getParent()).removeView(this);
            }
        } else {
            if (view instanceof Button) {
                String digit = ((Button) view).getText().toString();
                if (TextUtils.isDigitsOnly(digit)) {
                    onNumberClick(digit);
                }
            }
        }
    }

    /**
     * Each tap fills the first empty slot. When both slots are full, the digit is dropped and the
     * current pair is checked again.
     */
    public void onNumberClick(String number) {
        String firstStr = mResultFirst.getText().toString();
        String secondStr = mResultSecond.getText().toString();
        String result = firstStr + secondStr;
        if (TextUtils.isEmpty(firstStr)) {
            mResultFirst.setText(number);
            result = number;
        } else if (TextUtils.isEmpty(secondStr)) {
            mResultSecond.setText(number);
            result = firstStr + number;
        }
        // Checked on every tap. One digit can never equal the two-digit product, so for 56 a match
        // comes only after 5 then 6; 5 then 7 needs a delete first.
        if (result.equals(String.valueOf(mResult))) {
            ((ViewGroup) getParent()).removeView(this);
            if (callBack != null) {
                callBack.validatePass();
            }
        }
    }

    /**
     * Works like backspace: the units slot is cleared before the tens slot.
     */
    public void deleteNumber() {
        String firstStr = mResultFirst.getText().toString();
        String secondStr = mResultSecond.getText().toString();
        if (!TextUtils.isEmpty(secondStr)) {
            mResultSecond.setText("");
        } else if (!TextUtils.isEmpty(firstStr)) {
            mResultFirst.setText("");
        }
    }

    public void setValidateCallBack(PassCallback callBack) {
        this.callBack = callBack;
    }


    public interface PassCallback {
        void validatePass();
    }
}
