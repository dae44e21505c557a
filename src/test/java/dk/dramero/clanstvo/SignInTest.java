package dk.dramero.clanstvo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: start signed out. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Test public void startsSignedOutAndAsksForBothFields() {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(find(app, "Prijavite se"));
        List<EditText> fields = views(app, EditText.class);
        assertEquals(2, fields.size());
        fields.get(0).setText("12 34 56 78");
        find(app, "Prijavi se").performClick();
        assertNotNull(find(app, "Unesite broj mobitela i datum rođenja."));
    }

    static TextView find(MainActivity activity, String text) {
        for (TextView view : views(activity, TextView.class)) if (view.getText().toString().equals(text)) return view;
        return null;
    }

    static <T extends View> List<T> views(MainActivity activity, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }
}
