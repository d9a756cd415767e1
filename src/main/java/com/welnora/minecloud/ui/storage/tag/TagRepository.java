/*
 * Wraps the device's tag requests behind one callback interface per operation: listing, creating,
 * renaming, merging, deleting, setting tags on files or paths, and setting activity. Most methods
 * hand the response's list to onSuccess on a SUCCEED result, turning an absent or empty list into
 * null (with total 0 for tag lists); other codes go to onError with the device's code and message.
 * loadAllTags and loadFirstPage route their result through OffsetTagListCallback, which re-sorts
 * the tags with RxJava on a computation thread and delivers them on the Android main thread. The
 * class keeps no fields, and every delivery checks the callback for null.
 */
package com.welnora.minecloud.ui.storage.tag;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

import com.welnora.minecloud.device.protocol.ErrorCode;
import com.welnora.minecloud.device.protocol.fdrawer.DevDeleteTagRequest;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetTagFileListRequest;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetTagListRequest;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetTagListRequest.MyResponse.MyTagInfo;
import com.welnora.minecloud.device.protocol.fdrawer.DevMergeTagRequest;
import com.welnora.minecloud.device.protocol.fdrawer.DevNewTagRequest;
import com.welnora.minecloud.device.protocol.fdrawer.DevRenameTagRequest;
import com.welnora.minecloud.device.protocol.fdrawer.DevSetPathTagRequest;
import com.welnora.minecloud.device.protocol.fdrawer.DevSetTagActivityRequest;
import com.welnora.minecloud.device.protocol.fdrawer.DevSetTagRequest;
import com.welnora.minecloud.device.protocol.fdrawer.GetFileTagRequest;
import com.welnora.minecloud.device.protocol.fdrawer.GetRelTagRequest;
import com.welnora.stat.StatManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Has no instance fields, so each call's state lives only in the anonymous callbacks and
 * OffsetTagListCallback objects each method creates.
 */
public final class TagRepository
{
    // Shifts the reported total by an offset and, unless the mode is MODE_NONE, sorts the tags before passing them on.
    private final class OffsetTagListCallback
        implements TagListCallback
    {

        /**
         * May be null; both onError and onSuccess check it before use.
         */
        final TagListCallback delegate;
        /**
         * Subtracted from the server total before it is passed on; loadAllTags and loadFirstPage
         * both pass 0, so totals arrive unchanged.
         */
        final int offset;
        /**
         * One of the MODE_NONE and SORT_BY_ constants; both loaders in this class pass
         * SORT_BY_TIME_THEN_NUMBER, so their results are always sorted.
         */
        final int sortMode;

        /**
         * Errors are forwarded as they are, with no sorting or offset applied.
         */
        public void onError(int resultCode, String message)
        {
            if(delegate != null)
            {
                delegate.onError(resultCode, message);
            }
        }

        public void onSuccess(int total, List<MyTagInfo> tags)
        {
            // Only a non-zero total with a non-empty list counts as data; anything else, such as
            // total 5 with an empty list, is normalised to onSuccess(0, null).
            if(total != 0 && tags != null && !tags.isEmpty())
            {
                switch(sortMode)
                {
                // MODE_NONE forwards the device's order untouched.
                case MODE_NONE:
                    if(delegate != null)
                    {
                        delegate.onSuccess(total - offset, tags);
                    }
                    break;
                default:
                    // sortAndNotify throws if its total is 0, so offset must stay below total;
                    // with offset 0 the check above already guarantees a non-zero total.
                    sortAndNotify(delegate, total - offset, tags, sortMode);
                    break;
                }
                return;
            } else
            {
                if(delegate != null)
                {
                    delegate.onSuccess(0, (List<MyTagInfo>)null);
                }
                return;
            }
        }

        private OffsetTagListCallback(TagListCallback delegate, int offset, int sortMode)
        {

            this.delegate = delegate;
            this.offset = offset;
            this.sortMode = sortMode;
        }

    }

    /**
     * loadFirstPage writes its limit as the literal 50, so changing this constant alone does not
     * change that page size.
     */
    public static final int DEFAULT_PAGE_SIZE = 50;
    public static final int SMALL_PAGE_SIZE = 15;
    /**
     * Sort modes read by OffsetTagListCallback and the comparator in sortAndNotify; every SORT_BY_
     * mode orders descending, putting the larger number or later time first.
     */
    private static final int MODE_NONE = 0;
    private static final int SORT_BY_NUMBER = 1;
    private static final int SORT_BY_TIME = 2;
    private static final int SORT_BY_NUMBER_THEN_TIME = 3;
    private static final int SORT_BY_TIME_THEN_NUMBER = 4;

    /**
     * Emits the tags on the computation scheduler, collects them into one sorted list with the
     * comparator below, and calls back on the Android main thread with the total passed in, not
     * the list size.
     */
    private void sortAndNotify(final TagListCallback callback, final int total, final List<MyTagInfo> tags, final int sortMode)
    {
        // Callers must screen out empty results first: a null or empty list or a zero total throws
        // here synchronously instead of reaching the callback.
        if(total == 0 || tags == null || tags.isEmpty())
        {
            throw new RuntimeException();
        } else
        {
            Observable.from(tags).subscribeOn(Schedulers.computation()).observeOn(Schedulers.computation()).toSortedList(new Func2<MyTagInfo, MyTagInfo, Integer>() {
            	@Override
                public Integer call(MyTagInfo info, MyTagInfo info2) {
                    int compared;
                    Integer integer;
                    // A sortMode matching no case leaves this at 0, so every pair compares equal.
                    compared = 0;
                    integer = compared;
                    // Descending order: the second argument is compared against the first
                    switch (sortMode) {
                        case SORT_BY_NUMBER:
                            // The arguments are swapped to get descending order: numbers 3 and 8
                            // put the 8 first.
                            integer = Integer.valueOf(info2.number).compareTo(Integer.valueOf(info.number));
                            break;
                        case SORT_BY_TIME:
                            integer = Long.valueOf(info2.time).compareTo(Long.valueOf(info.time));
                            break;
                        case SORT_BY_NUMBER_THEN_TIME:
                            compared = Integer.valueOf(info2.number).compareTo(Integer.valueOf(info.number));
                            // Ties on number fall back to time: numbers 4 and 4 with times 10 and
                            // 20 put the time-20 tag first.
                            integer = compared != 0 ? Integer.valueOf(compared) : Long.valueOf(info2.time).compareTo(Long.valueOf(info.time));
                            break;
                        case SORT_BY_TIME_THEN_NUMBER:
                            compared = Long.valueOf(info2.time).compareTo(Long.valueOf(info.time));
                            // Example: equal times with numbers 2 and 7 give a time comparison of
                            // 0, so Integer 7 compared to 2 returns 1 when info holds 2, placing
                            // the number-7 tag first.
                            integer = compared != 0 ? Integer.valueOf(compared) : Integer.valueOf(info2.number).compareTo(Integer.valueOf(info.number));
                            break;
                    }
                    return integer;
                }
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<List<MyTagInfo>>() {
            	@Override
				public void call(List<MyTagInfo> list) {
	                if (callback != null) {
	                    callback.onSuccess(total, list);
	                }
				}
			});
        }
    }

    /**
     * Keeps tags whose activity is above 0 when active is true, or exactly 0 when it is false,
     * filtering on an io thread and calling back on the main thread; a null or empty list throws
     * at once.
     */
    private void filterByActivity(final TagListCallback callback, final List<MyTagInfo> tags, final boolean active)
    {
        if(tags == null || tags.isEmpty())
        {
            throw new RuntimeException();
        } else
        {
            // The filter walks a copy, so the caller's own list is never iterated on the io
            // thread.
            Observable.<List<MyTagInfo>>just(new ArrayList<MyTagInfo>(tags)).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).map(new Func1<List<MyTagInfo>, List<MyTagInfo>>() {
            	@Override
                public List<MyTagInfo> call(List<MyTagInfo> list) {
                    java.util.ArrayList<MyTagInfo> filtered = new ArrayList<MyTagInfo>();
                    MyTagInfo info;
                    for (Iterator<MyTagInfo> iterator = list.iterator(); iterator.hasNext();)
                    {
                        info = iterator.next();
                        // Example: activities 0, 3 and -1 give [3] when active and [0] when not; a
                        // negative activity matches neither.
                        if ((active && info.activity > 0) || (!active && info.activity == 0))
                            filtered.add(info);
                    }

                    return filtered;                }
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<List<MyTagInfo>>() {
            	@Override
            	public void call(List<MyTagInfo> list) {
	                if (callback != null) {
	                    // Here total is the filtered count, not a server total as in the other
	                    // TagListCallback producers.
	                    callback.onSuccess(list.size(), list);
	                }
				}
            });
        }
    }

    /**
     * Forwards every query argument to DevGetTagListRequest.getTags as given and maps the single
     * result onto the callback.
     */
    private void queryTagList(Integer offset, Integer limit, String sort, String order, Integer activity, Integer type, Long startTime, Long endTime, final TagListCallback callback)
    {
        DevGetTagListRequest.getTags(offset, limit, sort, order, activity, type, startTime, endTime, new DevGetTagListRequest.ResultCallback() {
        	@Override
            public void onResult(int resultCode, String message, DevGetTagListRequest.MyResponse response) {
            // A SUCCEED code with a null response fails this test and is reported through onError
            // carrying the success code.
            if ((resultCode == ErrorCode.SUCCEED.getCode()) && (response != null)) {
                if ((response.taglist != null) && (!response.taglist.isEmpty())) {
                    if (callback != null) {
                        callback.onSuccess(response.total, response.taglist);
                    }
                } else if (callback != null) {
                    // An empty list reports total 0, whatever response.total says.
                    callback.onSuccess(0, null);
                }
            } else if (callback != null) {
                callback.onError(resultCode, message);
            }
        }
            
        });
    }

    /**
     * setTags and setTagsWithFlag differ only in action, passing 0 or 1.
     */
    private void sendSetTags(List<String> fileIds, int tagId, final int action, final SetTagCallback callback)
    {
        // Uses the same mapping as queryTagList: data on success, null for an empty resultlist,
        // and onError otherwise, including SUCCEED with a null response.
        DevSetTagRequest.setTag(fileIds, tagId, action, new DevSetTagRequest.SetTagCallback() {
        	@Override
            public void onResult(int resultCode, String message, DevSetTagRequest.MyResponse response) {
                if (resultCode == ErrorCode.SUCCEED.getCode() && response != null) {
                    if (response.resultlist != null && !response.resultlist.isEmpty()) {
                        if (callback != null) {
                            callback.onSuccess(response.resultlist);
                        }
                    } else if (callback != null) {
                        callback.onSuccess((List) null);
                    }
                } else if (callback != null) {
                    callback.onError(resultCode, message);
                }
            }
        });
    }
    
    /**
     * Lists what is tagged with tagId; the response's albumlist reaches PathListCallback as
     * pathlist with response.total as total, or 0 and null when empty.
     */
    public void fetchTagFiles(int tagId, final PathListCallback callback)
    {
        DevGetTagFileListRequest.getTagFiles(tagId, new DevGetTagFileListRequest.ResultCallback() {
        	@Override
            public void onResult(int resultCode, String message, DevGetTagFileListRequest.MyResponse response) {
                if (resultCode == ErrorCode.SUCCEED.getCode() && response != null) {
                    if (response.albumlist != null && !response.albumlist.isEmpty()) {
                        if (callback != null) {
                            callback.onSuccess(response.total, response.albumlist);
                        }
                    } else if (callback != null) {
                        callback.onSuccess(0, (List) null);
                    }
                } else if (callback != null) {
                    callback.onError(resultCode, message);
                }
                
            }
        });
    }

    /**
     * Queries GetRelTagRequest for one tag id and passes the tags on in the device's order, unlike
     * loadAllTags and loadFirstPage, which sort locally.
     */
    public void fetchTagList(int tagId, final TagListCallback callback)
    {
        GetRelTagRequest.getRelTag(tagId, new GetRelTagRequest.GetRelTagCallback() {
        	@Override
            public void onResult(int resultCode, String message, DevGetTagListRequest.MyResponse response) {
                if(resultCode == ErrorCode.SUCCEED.getCode() && response != null)
                {
                    if(response.taglist != null && !response.taglist.isEmpty())
                    {
                        if(callback != null)
                        {
                            callback.onSuccess(response.total, response.taglist);
                        }
                    } else
                    if(callback != null)
                    {
                        callback.onSuccess(0, (List<MyTagInfo>)null);
                        return;
                    }
                    return;
                }
                if(callback != null)
                {
                    callback.onError(resultCode, message);
                    return;
                }
            }
        });
    }

    /**
     * Success is judged by the result code alone, since this callback carries no response.
     */
    public void setTagActivity(int tagId, final ActivityCallback callback)
    {
        DevSetTagActivityRequest.setTagActivity(tagId, new DevSetTagActivityRequest.SetTagActivityCallback() {
        	@Override
            public void onResult(int resultCode, String message) {
                if (resultCode == ErrorCode.SUCCEED.getCode()) {
                    if (callback != null) {
                        callback.onSuccess();
                        return;
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resultCode, message);
                        return;
                    }
                }
                
            }
        });
    }

    /**
     * Sends all ids in one request, handing the varargs array to DevDeleteTagRequest as it is.
     */
    public void deleteTags(final DeleteCallback callback, int... tagIds)
    {
        DevDeleteTagRequest.deleteTags(tagIds, new DevDeleteTagRequest.DeleteTagCallback() {
        	@Override
            public void onResult(int resultCode, String message, DevDeleteTagRequest.MyResponse response) {
                if(resultCode == ErrorCode.SUCCEED.getCode() && response != null)
                {
                    if(response.taglist != null && !response.taglist.isEmpty())
                    {
                        if(callback != null)
                        {
                            callback.onSuccess(response.taglist);
                            // The delete stat is reported after onSuccess returns and only when a
                            // callback was supplied; with a null callback nothing is recorded.
                            StatManager.reportEvent("report/fdrawer/tag/delete");
                            return;
                        }
                    } else
                    if(callback != null)
                    {
                        callback.onSuccess(null);
                        StatManager.reportEvent("report/fdrawer/tag/delete");
                        return;
                    }
                    return;
                }
                if(callback != null)
                {
                    callback.onError(resultCode, message);
                    return;
                }
            }
        });
    }

    public void loadAllTags(TagListCallback callback)
    {
        // 0x7fffffff is Integer.MAX_VALUE, so one request asks for every tag from offset 0 with
        // sort "ctime" and order "down"; the result is then sorted again locally by time, then
        // number, both descending.
        queryTagList(Integer.valueOf(0), Integer.valueOf(0x7fffffff), "ctime", "down", null, null, null, null, new OffsetTagListCallback(callback, 0, SORT_BY_TIME_THEN_NUMBER));
    }

    /**
     * Fetches the tags attached to one path through GetFileTagRequest and, like fetchTagList,
     * skips local sorting.
     */
    public void fetchTagListByPath(String path, final TagListCallback callback)
    {
        GetFileTagRequest.getFileTag(path, new GetFileTagRequest.GetFileTagCallback() {
        	@Override
            public void onResult(int resultCode, String message, DevGetTagListRequest.MyResponse response) {
                if(resultCode == ErrorCode.SUCCEED.getCode() && response != null)
                {
                    if(response.taglist != null && !response.taglist.isEmpty())
                    {
                        if(callback != null)
                        {
                            callback.onSuccess(response.total, response.taglist);
                        }
                    } else
                    if(callback != null)
                    {
                        callback.onSuccess(0, (List<MyTagInfo>)null);
                        return;
                    }
                    return;
                }
                if(callback != null)
                {
                    callback.onError(resultCode, message);
                    return;
                }
            }
        });
        
    }

    /**
     * Success is decided by the code alone, and response is read without a null check.
     */
    public void mergeTags(String name, java.util.List<Integer> tagIds, final MergeCallback callback)
    {
        DevMergeTagRequest.mergeTag(name, tagIds, new DevMergeTagRequest.MergeTagCallback() {
        	@Override
            public void onResult(int resultCode, String message, DevMergeTagRequest.MyResponse response) {
            if(resultCode == ErrorCode.SUCCEED.getCode())
            {
                // With a SUCCEED code, an absent or empty resultlist becomes onSuccess(null).
                if(response.resultlist!= null&& !response.resultlist.isEmpty())
                {
                    if(callback != null)
                    {
                        callback.onSuccess(response.resultlist);
                        return;
                    }
                } else
                if(callback != null)
                {
                    callback.onSuccess(null);
                    return;
                }
                return;
            }
            if(callback != null)
            {
                callback.onError(resultCode, message);
                return;
            }
        }
        });
    }

    /**
     * Sends one path with a list of tag strings; results map as in sendSetTags, with an empty list
     * becoming null and failures going to onError.
     */
    public void setPathTags(String path, java.util.List<String> tags, final SetPathCallback callback)
    {
        DevSetPathTagRequest.setPathTag(path, tags, new DevSetPathTagRequest.SetPathTagCallback() {
        	@Override
            public void onResult(int resultCode, String message, DevSetPathTagRequest.MyResponse response) {
                if(resultCode == ErrorCode.SUCCEED.getCode() && response != null)
                {
                    if(response.resultlist != null && !response.resultlist.isEmpty())
                    {
                        if(callback != null)
                        {
                            callback.onSuccess(response.resultlist);
                        }
                    } else
                    if(callback != null)
                    {
                        callback.onSuccess(null);
                        return;
                    }
                    return;
                }
                if(callback != null)
                {
                    callback.onError(resultCode, message);
                    return;
                }
            }

        });
    }

    public void setTags(java.util.List<String> fileIds, int tagId, SetTagCallback callback)
    {
        sendSetTags(fileIds, tagId, 0, callback);
    }

    /**
     * Unlike the other operations, success hands over the whole DevNewTagRequest.MyResponse, with
     * no check on its contents.
     */
    public void createTags(java.util.List<String> tagNames, final NewTagCallback callback)
    {
        DevNewTagRequest.newTag(tagNames, new DevNewTagRequest.NewTagCallback() {
        	@Override
            public void onResult(int resultCode, String message, DevNewTagRequest.MyResponse response) {
            // A SUCCEED code with a null response goes to onError; the new-tag stat is reported
            // only after a non-null callback's onSuccess.
            if (resultCode == ErrorCode.SUCCEED.getCode() && response != null)
            {
                if (callback != null)
                {
                    callback.onSuccess(response);
                    StatManager.reportEvent("report/fdrawer/tag/new");
                    return;
                }
            }
            else if (callback != null)
            {
                callback.onError(resultCode, message);
                return;
            }
        }
        });
    }

    public void renameTags(List<MyTagInfo> tags, final RenameCallback callback)
    {
        DevRenameTagRequest.renameTag(tags, new DevRenameTagRequest.RenameTagCallback() {
        	@Override
            public void onResult(int resultCode, String message, DevRenameTagRequest.MyResponse response) {
            // As in mergeTags, only the code is checked before response is read.
            if(resultCode == ErrorCode.SUCCEED.getCode())
            {
                if(response.resultlist != null && !response.resultlist.isEmpty())
                {
                    if(callback != null)
                    {
                        callback.onSuccess(response.resultlist);
                        // The rename stat is reported in both success branches, but only when a
                        // callback exists.
                        StatManager.reportEvent("report/fdrawer/tag/rename");
                        return;
                    }
                } else
                if(callback != null)
                {
                    callback.onSuccess(null);
                    StatManager.reportEvent("report/fdrawer/tag/rename");
                    return;
                }
                return;
            }
            if(callback != null)
            {
                callback.onError(resultCode, message);
                return;
            }
        }
        });
    }

    /**
     * Makes the same request as loadAllTags but limited to 50 tags from offset 0; the reported
     * total is response.total, not the number of tags returned.
     */
    public void loadFirstPage(TagListCallback callback)
    {
        queryTagList(Integer.valueOf(0), Integer.valueOf(50), "ctime", "down", null, null, null, null, new OffsetTagListCallback(callback, 0, SORT_BY_TIME_THEN_NUMBER));
    }

    public void setTagsWithFlag(java.util.List<String> fileIds, int tagId, SetTagCallback callback)
    {
        sendSetTags(fileIds, tagId, 1, callback);
    }

    /**
     * Producers in this class send total 0 with a null list for an empty result; total is
     * response.total except in filterByActivity, where it is the list size.
     */
    public static interface TagListCallback
    {

        void onError(int resultCode, String message);

        void onSuccess(int total, List<MyTagInfo> taglist);
    }

    /**
     * onSuccess gets 0 and null when the device returns no paths.
     */
    public static interface PathListCallback
    {

        void onError(int resultCode, String message);

        void onSuccess(int total, List<DevGetTagFileListRequest.MyResponse.MyPathInfo> pathlist);
    }

    /**
     * resultlist is null when the device returns an empty or missing list.
     */
    public static interface SetTagCallback
    {

        void onError(int resultCode, String message);

        void onSuccess(List<DevSetTagRequest.MyResponse.MyResult> resultlist);
    }

    public static interface SetPathCallback
    {

        void onError(int resultCode, String message);

        void onSuccess(List<DevSetPathTagRequest.MyResponse.MyResult> resultlist);
    }

    public static interface RenameCallback
    {

        void onError(int resultCode, String message);

        void onSuccess(List<DevRenameTagRequest.MyResponse.MyResult> resultlist);
    }

    /**
     * Receives the full response rather than a list, so no empty-to-null mapping applies.
     */
    public static interface NewTagCallback
    {

        void onError(int resultCode, String message);

        void onSuccess(com.welnora.minecloud.device.protocol.fdrawer.DevNewTagRequest.MyResponse response);
    }

    /**
     * delTaglist is null when the device returns no deleted-tag entries.
     */
    public static interface DeleteCallback
    {

        void onError(int resultCode, String message);

        void onSuccess(List<DevDeleteTagRequest.MyResponse.MyDelTagInfo> delTaglist);
    }

    /**
     * Carries no payload; setTagActivity reports only whether the result code was SUCCEED.
     */
    public static interface ActivityCallback
    {

        void onError(int resultCode, String message);

        void onSuccess();
    }

    public static interface MergeCallback
    {

        void onError(int resultCode, String message);

        void onSuccess(List<DevMergeTagRequest.MyResponse.MyResult> resultlist);
    }

}
