/*
 * Tests QtAndroidEditTextController, the native text field bound to a started PokerActivity with
 * field id 9. The values the native side sets are checked on the EditText itself. Every text
 * change must be reported as onFieldTextChange with the id and the full current text.
 */
package com.bralevo.qtshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.text.method.PasswordTransformationMethod;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bralevo.Host;
import com.bralevo.PokerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The native text field: what the native side sets, and the text it hears back. */
@RunWith(RobolectricTestRunner.class)
public class QtAndroidEditTextControllerTest
{
    @Test
    public void showsWhatTheNativeSideSetsAndReportsEveryChange()
    {
        Host.prepare();
        PokerActivity activity = Host.start();
        QtAndroidEditTextController controller = new QtAndroidEditTextController(activity, 9);
        EditText field = controller.getEditText();

        controller.setTextFontSize(18);
        controller.setEnabled(false);
        controller.setHideCharacters(true);
        controller.setPlaceholderText("Nickname");
        controller.setTextColor("#FF0000");
        // The size is given in dp-like units: 18 becomes 18 times the display density in pixels.
        assertEquals(18 * activity.getResources().getDisplayMetrics().density, field.getTextSize(), 0.01f);
        assertFalse(field.isEnabled());
        assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals("Nickname", field.getHint().toString());
        assertEquals(Color.RED, field.getCurrentTextColor());

        // only characters the regex accepts get in
        controller.setFieldText("ab");
        // After the regex is set, each appended character is checked alone. "7" matches [0-9] and
        // is kept, "x" is dropped, leaving "ab7".
        controller.setInputValidatorRegex("[0-9]");
        field.getText().append("7");
        field.getText().append("x");
        assertEquals("ab7", field.getText().toString());
        // hiding the characters re-sets the (then empty) text too
        assertEquals(Arrays.asList("onFieldTextChange(9, )", "onFieldTextChange(9, ab)", "onFieldTextChange(9, ab7)"), Host.nativeCalls());

        // There is no screenshot while the view has no size; once laid out 120 pixels wide, the
        // bitmap has that width.
        assertNull(controller.getScreenshot());
        // Re-enabled so the field can take focus at the end.
        controller.setEnabled(true);
        activity.addContentView(field, new ViewGroup.LayoutParams(120, 40));
        field.setRight(120);
        field.setBottom(40);
        assertEquals(120, controller.getScreenshot().getWidth());
        controller.forceActiveFocus();
        assertTrue(field.isFocused());
    }
}
