/*
 * Checks that binder interfaces marshal calls through their Proxy and Stub classes the way they do
 * between two processes. Each stub is wrapped in an outer Binder that only forwards transactions
 * to it, so asInterface cannot find a local object and has to build a Proxy. Answers then travel
 * in reply parcels. Binder objects are expected back as the same instance; longs, strings, enums
 * and arrays are expected back by value. A second test writes the parcelable enums into one parcel
 * and reads them back through their CREATOR.
 */
package cn.norvavio.moffice.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import cn.norvavio.moffice.service.common.AppService;
import cn.norvavio.moffice.service.doc.GroupShapes;
import cn.norvavio.moffice.service.doc.Range;
import cn.norvavio.moffice.service.doc.Revision;
import cn.norvavio.moffice.service.doc.ShapeGroup;
import cn.norvavio.moffice.service.doc.ShapeItem;
import cn.norvavio.moffice.service.doc.ShapeRange;
import cn.norvavio.moffice.service.doc.WdKey;
import cn.norvavio.moffice.service.doc.WdRevisionType;
import cn.norvavio.moffice.service.doc.WdRevisionsMode;
import cn.norvavio.moffice.service.doc.oem.DocService;
import cn.norvavio.moffice.service.doc.revision.RevisionAuthor;
import cn.norvavio.moffice.service.pdf.oem.PdfService;
import cn.norvavio.moffice.service.ppt.oem.PptOem;
import cn.norvavio.moffice.service.spreadsheet.oem.SpreadsheetService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Calls cross the binder wire through Proxy and Stub, as they do between two processes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BinderWireTest {

    /** A binder of another process: it serves the stub's transactions but hands out no local object. */
    private static IBinder remote(final Binder stub) {
        // The anonymous Binder never calls attachInterface, so queryLocalInterface returns null on
        // it and asInterface falls through to creating a Proxy around it.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // The parcels are handed on unchanged, so the stub reads exactly what the proxy
                // wrote and fills the reply the proxy then reads.
                return stub.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void callsGoThroughProxyAndStubAndBack() throws Exception {
        // Every stub returned below is itself a binder; assertSame expects the proxy to resolve it
        // back to the very instance the stub handed out.
        final ShapeItem first = new ShapeItem.ShapeItemStub() { };
        final ShapeGroup group = new ShapeGroup.Stub() { };
        // A one-slot array lets the anonymous stub record the argument it received, which a plain
        // local int could not be assigned from inside the inner class.
        final int[] asked = new int[1];
        GroupShapes shapes = GroupShapes.Stub.asInterface(remote(new GroupShapes.Stub() {
            @Override public ShapeItem getFirstItem() { return first; }
            @Override public ShapeRange getItem(int index) { asked[0] = index; return null; }
            // 1L << 40 is 1,099,511,627,776, outside the int range, so the check fails if the
            // count is narrowed to an int anywhere between proxy and stub.
            @Override public long getCount() { return 1L << 40; }
            @Override public ShapeGroup getSubGroup(int index) { return group; }
            @Override public long getLength() { return 3; }
            // The Variant wraps an int array; the assertion below compares it element by element,
            // {7, 9}, after the round trip.
            @Override public Variant getValue() { return new Variant(new int[] {7, 9}); }
        }));
        // The name ends in "Proxy" only when asInterface took the remote path; had the stub come
        // back directly, every later assertion would test a plain method call.
        assertTrue(shapes.getClass().getName().endsWith("Proxy"));
        assertSame(first, shapes.getFirstItem());
        // getItem answers null, but asked[0] must still hold 4, which shows the argument was
        // written by the proxy and read by the stub.
        assertNull(shapes.getItem(4));
        assertEquals(4, asked[0]);
        assertEquals(1L << 40, shapes.getCount());
        assertSame(group, shapes.getSubGroup(0));
        assertArrayEquals(new int[] {7, 9}, (int[]) shapes.getValue().getValue());

        final Range range = new Range.RangeStub() { };
        final RevisionAuthor author = new RevisionAuthor.RevisionAuthorStub() { };
        // Revision and AppService name their stubs RevisionStub and AppServiceStub, but
        // asInterface is used the same way.
        Revision revision = Revision.RevisionStub.asInterface(remote(new Revision.RevisionStub() {
            @Override public void accept() { }
            @Override public RevisionAuthor getAuthor() { return author; }
            @Override public String getAuthorName() { return "ann"; }
            @Override public long getDate() { return 20240102L; }
            @Override public String getFormatDescription() { return null; }
            @Override public Range getFormatRange() { return null; }
            @Override public Range getRange() { return range; }
            @Override public long getTime() { return 5L; }
            @Override public String getText() { return "inserted"; }
            @Override public WdRevisionType getType() { return WdRevisionType.wdRevisionInsert; }
        }));
        assertSame(author, revision.getAuthor());
        assertSame(range, revision.getRange());
        // A null Range must come back as null, not as a proxy around an empty binder.
        assertNull(revision.getFormatRange());
        assertEquals(20240102L, revision.getDate());
        assertEquals("inserted", revision.getText());
        assertEquals(WdRevisionType.wdRevisionInsert, revision.getType());

        final DocService doc = new DocService.Stub() { };
        AppService app = AppService.AppServiceStub.asInterface(remote(new AppService.AppServiceStub() {
            @Override public PptOem getPptService() { return null; }
            @Override public SpreadsheetService getSpreadsheetService() { return null; }
            @Override public DocService getDocService() { return doc; }
            @Override public PdfService getPdfService() { return null; }
        }));
        // One answer is a stub and the other is null; both kinds must survive the reply parcel.
        assertSame(doc, app.getDocService());
        assertNull(app.getPdfService());
    }

    /**
     * All constants go into one parcel and are read back in the same order after a single rewind,
     * so each read only lines up if writeToParcel and createFromParcel agree on exactly how much
     * every constant takes.
     */
    private static <T extends Enum<T> & Parcelable> void roundTrip(T[] values, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        for (T value : values)
            value.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, and reads would start there without
        // this rewind.
        parcel.setDataPosition(0);
        for (T value : values)
            assertEquals(value, creator.createFromParcel(parcel));
        parcel.recycle();
    }

    @Test
    public void parcelableEnumsSurviveAParcelByOrdinal() {
        Parcel parcel = Parcel.obtain();
        // This pins the exact int wdKeyA puts on the wire, 10, so a change in the encoding fails
        // here even if a round trip would still match.
        WdKey.wdKeyA.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(10, parcel.readInt());
        parcel.recycle();

        // Every constant of each of the three enums goes through the round trip.
        roundTrip(WdKey.values(), WdKey.CREATOR);
        roundTrip(WdRevisionType.values(), WdRevisionType.CREATOR);
        roundTrip(WdRevisionsMode.values(), WdRevisionsMode.CREATOR);
    }
}
