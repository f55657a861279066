/*
 * Checks the SaveInstanceState helper. saveFields copies a class's annotated, enabled fields into
 * a Bundle, keyed by the class name, a dot and the field name, and restoreFields copies them back
 * into another object. Screen has one field of each kind under test: an int, a String, a long
 * array, a Bundle array, a disabled field and an unannotated one.
 */
package com.pelvarel.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaveInstanceStateTest
{
    static class Screen
    {
        @SaveInstanceState int page;
        @SaveInstanceState String title;
        @SaveInstanceState long[] ids;
        @SaveInstanceState Bundle[] pages;
        /**
         * enabled = false keeps the field out even though it is annotated; the test expects no key
         * for it, and false after restore.
         */
        @SaveInstanceState(enabled = false) boolean skipped;
        int plain;
    }

    @Test
    public void savedFieldsComeBackAndOthersAreLeftOut()
    {
        Screen before = new Screen();
        before.page = 3;
        before.title = "Front page";
        before.ids = new long[] { 7, 9 };
        before.skipped = true;
        before.plain = 5;
        // The Bundle passed in is the one filled and returned.
        Bundle state = SaveInstanceState.InstanceStateHelper.saveFields(Screen.class, before, new Bundle());

        assertEquals(3, state.getInt(Screen.class.getName() + ".page"));
        assertFalse(state.containsKey(Screen.class.getName() + ".skipped"));
        assertFalse(state.containsKey(Screen.class.getName() + ".plain"));

        Screen after = new Screen();
        SaveInstanceState.InstanceStateHelper.restoreFields(Screen.class, after, state);
        assertEquals(3, after.page);
        assertEquals("Front page", after.title);
        assertArrayEquals(new long[] { 7, 9 }, after.ids);
        assertFalse(after.skipped);
        assertEquals(0, after.plain);
    }

    @Test
    public void aTypedParcelableArrayComesBackFromAParceledBundle()
    {
        Screen before = new Screen();
        before.pages = new Bundle[] { new Bundle() };
        before.pages[0].putInt("page", 2);
        Parcel parcel = Parcel.obtain();
        // A parcel round trip leaves the Bundle[] inside the Bundle as a Parcelable[], so this
        // test passes only if restore builds a Bundle[] for the field from it.
        parcel.writeBundle(SaveInstanceState.InstanceStateHelper.saveFields(Screen.class, before, new Bundle()));
        parcel.setDataPosition(0);
        Bundle state = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();

        Screen after = new Screen();
        SaveInstanceState.InstanceStateHelper.restoreFields(Screen.class, after, state);
        assertEquals(2, after.pages[0].getInt("page"));
    }

    @Test
    public void anObjectOfAnotherClassWritesNothing()
    {
        // A String is not a Screen, so nothing is written, and a null Bundle comes back as null.
        Bundle state = SaveInstanceState.InstanceStateHelper.saveFields(Screen.class, "not a screen", new Bundle());
        assertEquals(0, state.size());
        assertNull(SaveInstanceState.InstanceStateHelper.saveFields(Screen.class, new Screen(), null));
    }
}
