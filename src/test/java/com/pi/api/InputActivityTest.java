/*
 * Checks the text entry screen the game opens. InputActivity.init is called from a plain host
 * activity, and the intent it starts is replayed into a real InputActivity. Each case confirms the
 * input type set from the requested type, that the listener reports the starting text and every
 * change, and that finishing reports the final text.
 */
package com.pi.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;

import com.pi.AppTestBase;
import com.pi.input.InputActivity;
import com.pi.util.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class InputActivityTest extends AppTestBase {

    /**
     * Listener calls in arrival order, each prefixed text or finish, so one list checks both
     * content and order.
     */
    private final List<String> events = new ArrayList<>();

    /** Opens the input screen as the game does and answers it. */
    private InputActivity open(String type, String text) {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        InputActivity.init(game, type, text, new InputActivity.InputListener() {
            @Override
            public void onGetText(String t) {
                events.add("text " + t);
            }

            @Override
            public void onFinish(String result, float x, float y) {
                events.add("finish " + result);
            }
        });
        // init starts the screen through startActivity; the shadow keeps the intent so the test
        // can build the activity from it.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(InputActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(InputActivity.class, intent).setup().get();
    }

    @Test
    public void textInputReportsTypingAndFinishesOnDone() {
        InputActivity input = open("text", "Hero");
        EditText et = input.findViewById(R.id.et);
        assertEquals("Hero", et.getText().toString());
        // Only the class bits are compared, so extra flags on text input are allowed.
        assertEquals(InputType.TYPE_CLASS_TEXT, et.getInputType() & InputType.TYPE_MASK_CLASS);
        et.setText("Heroine");
        // tv acts as the done control and must finish the screen with the edited text.
        input.findViewById(R.id.tv).performClick();
        assertTrue(input.isFinishing());
        assertEquals(List.of("text Hero", "text Heroine", "finish Heroine"), events);
    }

    @Test
    public void passwordInputHidesTextAndFinishesOnTapOutside() {
        InputActivity input = open("password", "");
        EditText et = input.findViewById(R.id.et);
        // The password type is compared whole, so no other flags may be set.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, et.getInputType());
        et.append("s3cret");
        // Tapping the outer view also finishes; the empty starting text is still reported as text
        // followed by nothing.
        input.findViewById(R.id.view).performClick();
        assertTrue(input.isFinishing());
        assertEquals(List.of("text ", "text s3cret", "finish s3cret"), events);
    }

    @Test
    public void numberInputTakesDigitsAndFinishesOnDone() {
        InputActivity input = open("number", "7");
        EditText et = input.findViewById(R.id.et);
        assertEquals(InputType.TYPE_CLASS_NUMBER, et.getInputType() & InputType.TYPE_MASK_CLASS);
        // append adds to the starting 7, so the next report is 75.
        et.append("5");
        input.findViewById(R.id.tv).performClick();
        assertTrue(input.isFinishing());
        assertEquals(List.of("text 7", "text 75", "finish 75"), events);
    }
}
