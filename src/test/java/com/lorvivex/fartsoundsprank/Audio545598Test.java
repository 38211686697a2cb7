package com.lorvivex.fartsoundsprank;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio545598Test {
    @Test
    public void opensWithItsTitleAndOneRowPerSound() {
        Host.setUp();
        Audio545598 activity = Robolectric.buildActivity(Audio545598.class).setup().get();
        assertEquals("Fart Sounds 1", activity.getActionBar().getTitle().toString());
        ViewGroup rows = (ViewGroup) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0);
        assertEquals(3, rows.getChildCount());
        assertEquals("Short Fart", ((TextView) rows.getChildAt(0)).getText().toString());
        assertEquals("Squeaky Fart", ((TextView) rows.getChildAt(2)).getText().toString());
    }
}
