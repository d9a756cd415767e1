package com.welnora.minecloud.ui.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welnora.minecloud.R;
import com.welnora.minecloud.ui.storage.album.activity.AlbumsActivity;

import org.junit.Test;

/** Jobs on the box's media from the home screen: the album, the gallery, videos, documents and music. */
public class StorageMediaTest extends StorageHost {

    private static final long DAY = 86400_000L;

    /** Photos grouped by day, each group named after the place it was taken. */
    @Test
    public void photosByDayWithPlaceNames() throws Exception {
        long now = System.currentTimeMillis();
        photo("/mnt/sda1/DCIM/louvre.jpg", 40, 30, now - 2 * DAY);
        photo("/mnt/sda1/DCIM/seine.jpg", 40, 30, now - 2 * DAY - 60_000L);
        photo("/mnt/sda1/DCIM/garden.jpg", 40, 30, now - 5 * DAY);
        box.setPlace("/mnt/sda1/DCIM/louvre.jpg", 48.8606, 2.3376);
        box.setPlace("/mnt/sda1/DCIM/seine.jpg", 48.8610, 2.3380);
        cloud.media().addPlace(48.8606, 2.3376, "Paris, France");
        home();
        tap("Photos");
        top(AlbumsActivity.class);
        see("Paris, France");
        see("3 photos");

        tap("Paris, France");
        waitFor(() -> screen() != null && "Paris, France".equals(
                this.<android.widget.TextView>find(R.id.title_text_view).getText().toString()));
        see("2 photos");
    }
}
