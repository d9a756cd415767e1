package com.welnora.minecloud.ui.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.ui.storage.doc.DocActivity;
import com.welnora.minecloud.ui.storage.tag.CreateTagActivity;
import com.welnora.minecloud.ui.storage.tag.TagActivity;
import com.welnora.minecloud.ui.storage.tag.TagListActivity;
import com.welnora.minecloud.ui.upload.selectfile.FileSelectActivity;

import org.junit.Test;

/** Tags from the home screen: tagging files, the files under a tag, the tag list and its management, tags for an upload. */
public class StorageTagsTest extends StorageHost {

    /** A file's menu tags it; the home screen then shows the tag, and the tag lists the file. */
    @Test
    public void tagFilesAndSeeTheFilesUnderATag() throws Exception {
        put("/mnt/sda1/docs/plan.txt");
        put("/mnt/sda1/docs/report.docx");
        home();
        tap("Documents");
        top(DocActivity.class);
        tap(inRow("plan.txt", R.id.ibtn_more));
        see("Tags");
        // the menu offers only what works on a box file here
        for (String none : new String[]{"Move", "Copy", "Restore", "Delete task", "Cancel task", "Clear record", "Retry", "Show file", "Delete from cloud"}) {
            assertTrue(none, findText(none) == null);
        }
        tap("Tags");
        top(CreateTagActivity.class);
        newTag("Work");
        tap(R.id.save_text_view);
        top(DocActivity.class);
        back();
        top(com.welnora.minecloud.ui.main.home.MainActivity.class);
        tap("Work");
        top(TagActivity.class);
        see("plan.txt");
        assertTrue(findText("report.docx") == null);
    }

    /** A file under a tag given a second tag there: the second tag shows among the related tags. */
    @Test
    public void aTagAddedUnderATagShowsAsRelated() throws Exception {
        put("/mnt/sda1/docs/plan.txt");
        tagOnBox("/mnt/sda1/docs/plan.txt", "Work");
        home();
        tap("Work");
        top(TagActivity.class);
        longTap("plan.txt");
        tap(R.id.root_layout);
        tap("Tags");
        top(CreateTagActivity.class);
        newTag("Trips");
        tap(R.id.save_text_view);
        top(TagActivity.class);
        see("Trips");
    }

    /** The tag list: a tag renamed, one merged into another, one deleted, saved to the box. */
    @Test
    public void renameMergeAndDeleteTags() throws Exception {
        put("/mnt/sda1/a.txt");
        put("/mnt/sda1/b.txt");
        put("/mnt/sda1/c.txt");
        put("/mnt/sda1/d.txt");
        tagOnBox("/mnt/sda1/a.txt", "Holiday");
        tagOnBox("/mnt/sda1/b.txt", "Beach");
        tagOnBox("/mnt/sda1/c.txt", "Junk");
        tagOnBox("/mnt/sda1/d.txt", "Work");
        home();
        tap("More");
        top(TagListActivity.class);
        see("Holiday");
        tap("Manage");
        tap("Holiday");
        type(R.id.dlg_edit_name, "Trips");
        tap(R.id.dlg_right_btn);
        see("Trips");
        tap("Beach");
        type(R.id.dlg_edit_name, "Work");
        tap(R.id.dlg_right_btn);
        tap("Merge");
        waitFor(() -> findText("Beach") == null);
        tap(inChip("Junk", android.R.id.closeButton));
        tap("Delete");
        waitFor(() -> findText("Junk") == null);
        tap("Save");
        waitFor(() -> boxTags().equals("Trips=1,Work=2"));
    }

    /** The view with this id in the tag chip that shows this name. */
    private static View inChip(String name, int id) {
        View v = findText(name);
        while (v.findViewById(id) == null) {
            v = (View) v.getParent();
        }
        return v.findViewById(id);
    }

    /** The box's tags and their file counts, by name: "A=1,B=2". */
    private String boxTags() {
        try {
            java.net.URLConnection c = new java.net.URL(box.baseUrl() + "/fdrawer?opt=listtag").openConnection();
            com.google.gson.JsonObject o = com.google.gson.JsonParser.parseReader(
                    new java.io.InputStreamReader(c.getInputStream(), "UTF-8")).getAsJsonObject();
            java.util.TreeMap<String, Integer> tags = new java.util.TreeMap<>();
            for (com.google.gson.JsonElement t : o.getAsJsonArray("taglist")) {
                tags.put(t.getAsJsonObject().get("name").getAsString(), t.getAsJsonObject().get("number").getAsInt());
            }
            return tags.toString().replaceAll("[{} ]", "");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The upload screen takes tags for the files it uploads: a tag of the box and a new one. */
    @Test
    public void tagsChosenForAnUpload() throws Exception {
        put("/mnt/sda1/a.txt");
        tagOnBox("/mnt/sda1/a.txt", "Family");
        home();
        tap(R.id.iv_tab_add);
        tap("Videos");
        top(FileSelectActivity.class);
        tap("Add tags");
        top(CreateTagActivity.class);
        tap("Family");
        // the chosen tag reads on its chip: its text and the chip's colour have a contrast of 4.5:1 or more
        TextView chosen = (TextView) find(find(R.id.create_tag_all_tags_view), "Family");
        View chip = (View) chosen.getParent();
        Bitmap drawn = Bitmap.createBitmap(chip.getWidth(), chip.getHeight(), Bitmap.Config.ARGB_8888);
        chip.draw(new Canvas(drawn));
        assertTrue(contrast(chosen.getCurrentTextColor(), drawn.getPixel(1, chip.getHeight() / 2)) >= 4.5);
        newTag("Summer");
        back();
        top(FileSelectActivity.class);
        see("2 tags");
    }

    /** Tags a box file as the box's own tools do (set-up). */
    private void tagOnBox(String path, String name) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(box.baseUrl()
                + "/fdrawer?opt=setpathtag&path=" + java.net.URLEncoder.encode(path, "UTF-8")).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(("{\"namelist\":[\"" + name + "\"]}").getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }

    /** Types a new tag's name into the tag input, as the user does, and confirms it. */
    private void newTag(String name) {
        EditText input = firstEditText(find(R.id.create_tags_view));
        input.setText(name);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(0);
    }

    private static EditText firstEditText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = firstEditText(((ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }
}
